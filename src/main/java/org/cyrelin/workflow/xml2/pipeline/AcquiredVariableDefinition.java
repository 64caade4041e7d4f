package org.cyrelin.workflow.xml2.pipeline;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One value definition a task variable has acquired: its own value, or a value
 * obtained from a task it depends on or from a parent task.
 * <p>
 * The value is the raw text, which may still contain pipeline variables. For an
 * argument each definition contributes one (possibly list) value, and the list
 * delimiter says how such a list value is split.
 * </p>
 * @see TaskVariable#getAcquiredDefinitions()
 */
public class AcquiredVariableDefinition
{
    /**
     * Both fields are final, so a definition cannot change once it has been acquired.
     */
    private final String value;

    private final String listDelimiter;

    /**
     * Create a new definition.
     * @param value The raw value.
     * @param listDelimiter The delimiter between the elements of a list value,
     * or {@code null} if the value is not split.
     */
    public AcquiredVariableDefinition(String value, String listDelimiter)
    {
        // No checks are made; a null value or delimiter is stored as given.
        this.value = value;
        this.listDelimiter = listDelimiter;
    }

    /**
     * Get the raw value of this definition.
     * @return The value, which may contain pipeline variables.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Get the delimiter between the elements of a list value.
     * @return The delimiter, which may contain pipeline variables, or {@code null}
     * for inputs and outputs.
     */
    public String getListDelimiter()
    {
        return listDelimiter;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("value", value);
        // Shown only when set, so input and output definitions, which have none, print just their
        // value.
        if (listDelimiter != null) builder.append("listDelimiter", listDelimiter);
        return builder.toString();
    }
}
