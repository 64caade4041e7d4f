package org.cyrelin.workflow.assembly;

import java.io.Serializable;

/**
 * Used to hold an error in the configuration of some part of the pipeline
 * meta data tree.
 * <p>
 * Errors are caused by missing or incorrect values within the meta data. Errors must be directly
 * relatable to an exact location in the pipeline meta data, so they contain the error message and,
 * optionally, a variable name and specialisation ID used together to locate the point of
 * error in the meta data.
 * </p>
 */
public class MetaDataConfigurationError implements Serializable
{
    /**
     * Serial version UID. Here because:
     * <ul><li>This class implements {@link Serializable}</li>
     * <li>It's good practice to have one</li>
     * <li>Eclipse complains if there isn't one</li></ul>
     */
    private static final long serialVersionUID = -1783351927955151072L;

    /**
     * Null when the error is not tied to a particular variable.
     */
    private String variable;

    /**
     * Null means the error applies to the top level meta data.
     */
    private String specialisationIdentifier;

    private String message;

    /**
     * Constructor for generic warnings.
     * <p>
     * Message applies to an entire pipeline, not to a contained task or bookmark or anything else.
     * There will <em>not</em> be any specialisation identifier.
     * </p>
     * @param message A message describing the warning, without any location information.
     */
    public MetaDataConfigurationError(String message)
    {
        // Both shorter constructors chain to the three-argument one, which is the only place the
        // fields are set.
        this(null, null, message);
    }

    /**
     * Constructor for warnings related to a specific meta data variable.
     * <p>
     * There wil be no specialisation ID, so assumes this has occurred in the context
     * of the top-level meta data.
     * </p>
     * @param variable Variable name associated with the warning. Often <code>null</code> if
     *     not related directly to a variable.
     * @param message A message describing the warning, without any location information.
     */
    public MetaDataConfigurationError(String variable, String message)
    {
        this(variable, null, message);
    }

    /**
     * Constructor for warnings related to a specific meta data variable and specialisation set.
     * @param variable Variable name associated with the warning. Often <code>null</code> if
     *     not related directly to a variable.
     * @param specialisationIdentifier The ID of the specialisation this error occurs in,
     *     such as "01", which corresponds to a sample name. Can be <code>null</code>, in
     *     which case the error is assumed to be applicable to the top level meta data.
     * @param message A message describing the warning, without any location information.
     */
    public MetaDataConfigurationError(String variable, String specialisationIdentifier, String message)
    {
        this.variable = variable;
        this.specialisationIdentifier = specialisationIdentifier;
        this.message = message;
    }

    /**
     * Get the variable name that this exception is related to, if any.
     * @return The variable name related to this warning. Can be <code>null</code>.
     */
    public String getVariable()
    {
        return variable;
    }

    /**
     * Get the specialisation identifier that this exception belongs to, if any.
     * @return The specialisation identifier that this warning is related to. Can be <code>null</code>.
     */
    public String getSpecialisationIdentifier()
    {
        return specialisationIdentifier;
    }

    /**
     * Get the actual message contained in the warning, without any variable
     * or specialisation reference information.
     * @return The raw error message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get an error message describing the warning, including the variable and/or specialisation
     * identifiers that are referenced by the warning.
     * @return The full message including variable and specialisation references, if present.
     */
    @Override
    public String toString()
    {
        // The capacity of 80 is only a sizing hint; the builder grows as needed.
        StringBuilder text = new StringBuilder(80);

        // Output forms: variable "x", specialisation "01" and message "m" give "x [01]: m".
        // Specialisation alone gives "[01]: m", and neither gives just "m".
        if (variable != null)
            text.append(variable);

        if (specialisationIdentifier != null)
        {
            if (variable != null)
                text.append(' ');

            text.append('[').append(specialisationIdentifier).append(']');
        }

        // The colon separator is written only when there is a location prefix in front of it.
        if ((variable != null) || (specialisationIdentifier != null))
            text.append(": ");

        text.append(message);
        return text.toString();
    }
}
