package org.cyrelin.workflow.xml2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * mapped caches the proper variables from getVars() plus transient ones that have no element. It
 * is built once, so edits made directly on the element list afterwards are not reflected in it.
 */
@XmlTransient
public abstract class Variables
{
    protected transient Map<String,String> mapped;

    protected Variables()
    {
    }

    /**
     * Get the XML element source that can instantiate new elements.
     * This is used to create new task variables, if needed.
     *
     * @return The element source, or possibly null if an error occurred
     * @see #getVars()
     */
    protected abstract Document getElementSource();

    /**
     * Gets the task or pipeline variables.
     * This method must return a mutable XML Element list.
     *
     * @return The list of variable elements, never null.
     */
    public abstract List<Element> getVars();

    /**
     * Get a flag indicating whether the <code>variables</code>
     * element has been created.
     * This can be used to determine whether a call to {@link #getVars()}
     * will create the <code>variables</code> element.
     *
     * @return True if <code>variables</code> is non-null, false otherwise.
     */
    protected abstract boolean varsCreated();

    /**
     * Lazily builds the name to value map from the variable elements.
     */
    private void initMapped()
    {
        // Built only once. varsCreated() is checked first so that a read does not create the
        // variables element. With two variable elements of the same name, the first one wins.
        if (mapped == null)
        {
            if (varsCreated())
            {
                mapped = getVars().stream()
                    .collect(Collectors.toMap(Node::getNodeName, Node::getTextContent,
                                              (first, later) -> first));
            }
            else
            {
                mapped = new HashMap<>();
            }
        }
    }

    /**
     * Gets an unmodifiable map representation of the tasks variables.
     * The map cannot be changed directly. To remove a task variable, call the
     * {@linkplain #setVariable(String, String) setter} with a null value.
     *
     * @return A non-null, unmodifiable map.
     */
    public Map<String,String> getMapped()
    {
        initMapped();
        // A read-only view, not a copy, so later changes made through the setters show through it.
        return Collections.unmodifiableMap(mapped);
    }

    /**
     * Gets the value of the variable with the given name.
     *
     * @param name The name of the task variable to get.
     * @return The value of the variable, if it is configured, otherwise null.
     */
    public String get(String name)
    {
        initMapped();
        return mapped.get(name);
    }

    /**
     * Sets the value of the variable with the given name.
     * If a variable with that name has not been configured, it will be
     * created and have the given value.
     * <p>
     * Added as a proper variable. Transient variables should be
     * added with {@link #setTransientVariable(String, String)}.
     *
     * @param name The name of the variable to set, not null.
     * @param value The value of the variable.
     *
     * @throws IllegalArgumentException if name is null.
     */
    @Deprecated
    public void setVar(String name, String value)
    {
        setVariable(name, value);
    }

    /**
     * Sets the value of the variable with the given name.
     * If a variable with that name has not been configured, it will be
     * created and have the given value.
     * <p>
     * Added as a proper variable. Transient variables should be
     * added with {@link #setTransientVariable(String, String)}.
     *
     * @param name The name of the variable to set, not null.
     * @param value The value of the variable.
     *
     * @throws IllegalArgumentException if name is null.
     * @throws IllegalStateException if the DocumentFactory could not be
     * instantiated and the variables have not been created.
     *
     * @see #getElementSource()
     */
    public Variables setVariable(String name, String value)
    {
        if (name == null)
        {
            throw new IllegalArgumentException(
                    "variable name cannot be null");
        }

        if (!varsCreated() && value == null)
        {
            // Don't go creating an empty variables tag; it will be rendered as
            // an empty tag when serialised and that's not exactly elegant.
            return this;
        }

        // mapped must exist before the branches below update it.
        initMapped();

        Iterator<Element> iter = getVars().iterator();
        while (iter.hasNext())
        {
            Element e = iter.next();

            // Only the first element with this name is changed or removed; any later duplicates
            // stay.
            if (name.equals(e.getNodeName()))
            {
                if (value == null)
                {
                    // Removing the element.
                    iter.remove();
                    // This also drops any transient value held under the same name.
                    mapped.remove(name);
                }
                else
                {
                    e.setTextContent(value);
                    mapped.put(name, value);
                }

                return this;
            }
        }

        // A null value with no matching element changes nothing, so a transient variable of that
        // name stays in mapped.
        if (value != null)
        {
            if (getElementSource() == null)
            {
                throw new IllegalStateException(
                        "There was an error while instantiating " +
                                "the XML DocumentFactory. " +
                                "New variables cannot be added.");
            }

            Element e = getElementSource().createElement(name);
            e.setTextContent(value);

            getVars().add(e);
            mapped.put(name, value);
        }

        return this;
    }

    /**
     * Sets a variable that will remain transient.
     * A transient variable will not be serialised to the task XML
     * definition. If a variable has already been set as a proper
     * variable, then that will not be affected by this call.
     * The purpose of this method is to indicate to dependent
     * definitions that the task has set an additional transient variable.
     * <p>
     * If this method is used while setting a variable that already
     * exists as a proper variable then a warning will be logged.
     * <p>
     * Setting a null value removes the transient variable, restoring
     * the value of the proper variable if there is one.
     *
     * @param var The variable name.
     * @param value The variable value.
     * @see #setVariable(String, String)
     */
    public Variables setTransientVariable(String var, String value)
    {
        // Transient values live only in mapped; the element list is never touched here.
        Element proper = getProperVariable(var);

        if (proper != null)
        {
            Logger logger = LoggerFactory.getLogger(getClass());
            // Logged whenever a proper variable exists, including when the value is null.
            logger.warn(
                    "Setting transient variable '{}' hides the proper " +
                            "variable of the same name.", var);
        }

        initMapped();

        if (value == null)
        {
            if (proper == null)
            {
                mapped.remove(var);
            }
            else
            {
                // Removing a transient value restores the proper element's text. For example, with
                // proper a=1 and then transient a=2, setting null gives a=1 again.
                mapped.put(var, proper.getTextContent());
            }
        }
        else
        {
            mapped.put(var, value);
        }

        return this;
    }

    /**
     * Checks if a variable exists as a proper variable.
     *
     * @param var The variable to check.
     * @return True if the variable exists as a proper variable,
     * false otherwise.
     */
    public boolean hasProperVariable(String var)
    {
        // An empty name gives false. Checking varsCreated() keeps the query from creating the
        // variables element.
        if (!StringUtils.isEmpty(var) && varsCreated())
        {
            return getVars().stream()
                    .anyMatch(e -> var.equals(e.getNodeName()));
        }

        return false;
    }

    /**
     * An internal method to get a proper variable element by
     * its name.
     *
     * @param var The variable name.
     * @return The element for the variable node, or null if there is none.
     */
    protected Element getProperVariable(String var)
    {
        if (!StringUtils.isEmpty(var) && varsCreated())
        {
            // With duplicate names, the first element wins.
            return getVars().stream()
                    .filter(e -> var.equals(e.getNodeName()))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    @Override
    public String toString()
    {
        ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        // varsCreated() is checked first so that this does not create the variables element.
        if (varsCreated())
        {
            for (Element e : getVars())
            {
                b.append(e.getNodeName(), e.getTextContent());
            }
        }

        return b.toString();
    }
}
