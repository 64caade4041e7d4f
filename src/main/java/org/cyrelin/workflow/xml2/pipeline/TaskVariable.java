package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.tasks.Descriptor;

/**
 * A named value of a pipeline task: an {@link Input}, an {@link Output} or an
 * {@link Argument}. It is bound to the entry of the same name in the task's
 * descriptor.
 * <p>
 * A variable either has its own value, given as the element's text, or takes its
 * value from elsewhere:
 * </p>
 * <ul>
 * <li>from a task this task depends on, named by the {@code dependency} attribute
 * (origin {@link VariableOrigin#DEPENDENCY DEPENDENCY});</li>
 * <li>from an enclosing task (origin {@link VariableOrigin#INHERITED INHERITED}).</li>
 * </ul>
 * <p>
 * In both cases {@code reference} names the variable in the source task, and defaults
 * to this variable's own name. The values actually obtained are the variable's
 * {@linkplain #getAcquiredDefinitions() acquired definitions}.
 * </p>
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TaskVariable
{
    /**
     * Whitespace in the attribute is collapsed. This name also binds the variable to the
     * descriptor entry of the same name.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String name;

    /**
     * Null means "not set"; getOrigin then works out the origin from the dependency.
     */
    @XmlAttribute
    protected VariableOrigin origin;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String dependency;

    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String reference;

    @XmlValue
    protected String value;

    /**
     * The definitions obtained from other tasks for a variable that does not
     * have its own value. Created on first use.
     */
    @XmlTransient
    protected List<AcquiredVariableDefinition> acquiredDefinitions;

    /**
     * JAXB needs a no-argument constructor to unmarshal the subclasses.
     */
    protected TaskVariable()
    {
    }

    /**
     * Create a variable with the given name.
     * @param name The name of the variable.
     */
    protected TaskVariable(String name)
    {
        this.name = name;
    }

    /**
     * Get the name of this variable.
     * @return The variable name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get which kind of task variable this is.
     * @return The variable's classification.
     */
    public abstract TaskVariableSet getClassification();

    /**
     * Get the descriptor this variable is bound to.
     * @return The descriptor, or {@code null} if none has been attached yet.
     */
    public abstract Descriptor getDescriptor();

    /**
     * Get where this variable takes its value from.
     * <p>
     * When no origin has been set, a variable naming a {@code dependency} comes from
     * that dependency and any other has its own value.
     * </p>
     * @return The origin of the variable's value. Never null.
     */
    public VariableOrigin getOrigin()
    {
        if (origin != null)
        {
            return origin;
        }
        // An origin that has been set always wins, even when a dependency is named. A non-blank
        // dependency gives DEPENDENCY, otherwise VALUE. INHERITED is only ever used when set
        // explicitly.
        return StringUtils.isNotBlank(dependency) ? VariableOrigin.DEPENDENCY : VariableOrigin.VALUE;
    }

    /**
     * Set where this variable takes its value from.
     * @param origin The origin. {@code null} returns to the default described in {@link #getOrigin()}.
     */
    public void setOrigin(VariableOrigin origin)
    {
        this.origin = origin;
    }

    /**
     * Get the name of the task this variable takes its value from.
     * @return The source task name, or {@code null} if not set.
     */
    public String getDependency()
    {
        return dependency;
    }

    /**
     * Set the name of the task this variable takes its value from.
     * @param dependency The source task name.
     */
    public void setDependency(String dependency)
    {
        // Blank names are stored as null. Values read from XML skip this setter, because JAXB
        // fills the fields directly, which is why getOrigin tests for blank rather than null.
        this.dependency = StringUtils.trimToNull(dependency);
    }

    /**
     * Get the name of the variable in the source task that this variable takes its
     * value from.
     * @return The referenced variable name, or {@code null} if not set (meaning the
     * same name as this variable).
     */
    public String getReference()
    {
        return reference;
    }

    /**
     * Set the name of the variable in the source task that this variable takes its
     * value from.
     * @param reference The referenced variable name.
     */
    public void setReference(String reference)
    {
        // Blank is stored as null, meaning "use this variable's own name" in the source task.
        this.reference = StringUtils.trimToNull(reference);
    }

    /**
     * Get the variable's own raw value.
     * @return The value, which may contain pipeline variables, or {@code null}
     * if the variable has no value of its own.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Set the variable's own raw value.
     * @param value The value.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Get the delimiter between the elements of a list value of this variable.
     * Only arguments have list values.
     * @return {@code null} in this class.
     */
    protected String getListDelimiter()
    {
        // Subclasses with list values override this. The result is passed to the definition made
        // from the variable's own value.
        return null;
    }

    /**
     * Get the value definitions this variable has.
     * <p>
     * A variable with its own value (origin {@code VALUE}) has exactly one definition
     * made from that value, or none if it has no value. For any other origin the list
     * holds the definitions obtained from the source task when the variables were
     * wired together; this list is the variable's own and can be added to.
     * </p>
     * @return The acquired definitions. Never null.
     */
    public List<AcquiredVariableDefinition> getAcquiredDefinitions()
    {
        // For VALUE a new list is built on every call. It is immutable, so adding to it throws
        // UnsupportedOperationException and nothing is kept.
        if (getOrigin() == VariableOrigin.VALUE)
        {
            if (value == null)
            {
                return Collections.emptyList();
            }
            return Collections.singletonList(new AcquiredVariableDefinition(value, getListDelimiter()));
        }

        // The stored list survives a change of origin back to VALUE. It is ignored while the
        // origin is VALUE and returned again if the origin changes once more.
        if (acquiredDefinitions == null)
        {
            acquiredDefinitions = new ArrayList<>();
        }
        return acquiredDefinitions;
    }

    /**
     * Gives the variable's name, which is how variables are referred to in messages.
     */
    @Override
    public String toString()
    {
        // This is null if no name has been set.
        return name;
    }
}
