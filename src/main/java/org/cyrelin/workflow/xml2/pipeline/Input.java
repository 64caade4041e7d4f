package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;

/**
 * An input of a pipeline task: the file or files a task reads.
 * <p>
 * The value is a path, or a pattern matched according to {@code patternType}
 * ({@code exact}, the default, {@code wildcard} or {@code regex}). Several
 * {@code input} elements may share a name; their files are gathered together.
 * </p>
 * <pre>
 * &lt;input name="reads" patternType="wildcard" ordered="true"&gt;${dataDir}/*.fq.gz&lt;/input&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "input")
public class Input extends TaskVariable
{
    /**
     * Boxed so that an attribute left out of the XML stays null; getPatternType then gives EXACT.
     */
    @XmlAttribute
    protected FilenamePattern patternType;

    /**
     * Boxed like the other flags: null means the attribute was not given, and each getter supplies
     * the default.
     */
    @XmlAttribute
    protected Boolean ordered;

    @XmlAttribute
    protected Boolean temporary;

    /**
     * Null means 1, through getMinimumNumber. Zero or a negative number given in the XML is not
     * rejected here.
     */
    @XmlAttribute
    protected Integer minimumNumber;

    @XmlAttribute
    protected Boolean anyFileOk;

    @XmlAttribute
    protected IORequired required;

    /**
     * Not read from the XML. It stays null until setDescriptor binds this input to its task
     * descriptor.
     */
    @XmlTransient
    protected InputDescriptor descriptor;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public Input()
    {
        super();
    }

    @Override
    public TaskVariableSet getClassification()
    {
        return TaskVariableSet.INPUT;
    }

    @Override
    public InputDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Bind this input to its entry in the task descriptor.
     * @param descriptor The input descriptor.
     */
    public void setDescriptor(InputDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Get how the input's value is matched against file names.
     * @return The pattern type; {@code EXACT} when unset.
     */
    public FilenamePattern getPatternType()
    {
        return patternType == null ? FilenamePattern.EXACT : patternType;
    }

    /**
     * Set how the input's value is matched against file names.
     * @param patternType The pattern type. {@code null} means {@code EXACT}.
     */
    public void setPatternType(FilenamePattern patternType)
    {
        this.patternType = patternType;
    }

    /**
     * Test whether the files of this input are sorted by name, comparing numbers
     * in the names numerically.
     * @return The flag; {@code false} when unset.
     */
    public boolean isOrdered()
    {
        return ordered == null ? false : ordered.booleanValue();
    }

    /**
     * Set whether the files of this input are sorted by name.
     * @param ordered The flag.
     */
    public void setOrdered(boolean ordered)
    {
        // This autoboxes, so after any call the field is no longer null. The "unset" state cannot
        // be restored through this setter.
        this.ordered = ordered;
    }

    /**
     * Test whether the files of this input are temporary, to be deleted once the
     * task has succeeded.
     * @return The flag; {@code false} when unset.
     */
    public boolean isTemporary()
    {
        return temporary == null ? false : temporary.booleanValue();
    }

    /**
     * Get the smallest number of files an input taking several files must have.
     * @return The minimum number of files; 1 when unset.
     */
    public int getMinimumNumber()
    {
        // Only an absent attribute becomes 1. An explicit value is returned as given, without a
        // range check.
        return minimumNumber == null ? 1 : minimumNumber.intValue();
    }

    /**
     * Test whether an input taking a single file may use any one of several
     * matching files.
     * @return The flag; {@code false} when unset.
     */
    public boolean isAnyFileOk()
    {
        return anyFileOk == null ? false : anyFileOk.booleanValue();
    }

    /**
     * Get how strongly this input is required, as given in the pipeline. This is
     * used for an input that its task descriptor does not declare.
     * @return The required level, or {@code null} if not given.
     */
    public IORequired getRequired()
    {
        // Unlike Output.isRequired, this has no fallback to the descriptor or to MUST. Null is
        // passed on to the caller.
        return required;
    }
}
