package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A pipeline variable set from a column of the table a {@link TableLoop} reads
 * ({@code <var name="sample" columnName="Sample" fallbackValue="unknown"/>}).
 * <p>
 * The column is found by its header name when the table has a header row, otherwise
 * (or if the name is not found) by its number, counting from 1. A missing or empty
 * cell is an error if {@code failIfMissing} is set, which is the default for a variable
 * without a fallback value; otherwise the fallback value is used, and without one the
 * variable is left unset.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableVariable")
public class TableVariable
{
    /**
     * The name is required in the XML and has its whitespace collapsed, as task names do.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;

    @XmlAttribute
    protected String columnName;

    @XmlAttribute
    protected Integer columnNumber;

    /**
     * The flag is boxed so that an unset value can be told apart, letting the default follow
     * fallbackValue.
     */
    @XmlAttribute
    protected Boolean failIfMissing;

    @XmlAttribute
    protected String fallbackValue;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public TableVariable()
    {
    }

    /**
     * Get the name of the pipeline variable to set.
     * @return The variable name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the header name of the column.
     * @return The column name, or {@code null} if not given.
     */
    public String getColumnName()
    {
        return columnName;
    }

    /**
     * Get the number of the column, counting from 1.
     * @return The column number, or {@code null} if not given.
     */
    public Integer getColumnNumber()
    {
        return columnNumber;
    }

    /**
     * Test whether a missing or empty value is an error.
     * @return The flag. When unset, a variable with a fallback value does not fail
     * and one without does.
     */
    public boolean isFailIfMissing()
    {
        // The default tests only whether fallbackValue is null. An empty fallbackValue="" still
        // counts as a fallback and makes the default false.
        return failIfMissing == null ? fallbackValue == null : failIfMissing.booleanValue();
    }

    /**
     * Get the value to use when the cell is missing or empty.
     * @return The fallback value, or {@code null} to leave the variable unset.
     */
    public String getFallbackValue()
    {
        return fallbackValue;
    }
}
