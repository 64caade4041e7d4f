package org.cyrelin.workflow.assembly;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the problems found while loading and checking pipeline meta data.
 * <p>
 * Each problem is held as a {@link MetaDataConfigurationError}, which may name the variable and
 * the specialisation it was found in. Checking goes on after a problem so that all of them are
 * reported together; the exception is thrown at the end if it holds any errors.
 * </p>
 */
public class MetaDataException extends Exception
{
    private static final long serialVersionUID = -1267093862716930511L;

    /**
     * Starts empty and is never replaced, so getErrors never returns null and a new exception
     * reports 0 errors.
     */
    private List<MetaDataConfigurationError> errors = new ArrayList<>();

    /**
     * Creates an exception holding no errors yet.
     */
    public MetaDataException()
    {
        super();
    }

    /**
     * Adds an error about a variable of the top level meta data.
     * @param variable The variable name. Can be <code>null</code>.
     * @param message The error message.
     */
    public void addVariable(String variable, String message)
    {
        errors.add(new MetaDataConfigurationError(variable, message));
    }

    /**
     * Adds an error about a variable of a specialisation.
     * @param variable The variable name. Can be <code>null</code>.
     * @param specialisationIdentifier The identifier of the specialisation, or <code>null</code>
     * for the top level meta data.
     * @param message The error message.
     */
    public void addVariable(String variable, String specialisationIdentifier, String message)
    {
        errors.add(new MetaDataConfigurationError(variable, specialisationIdentifier, message));
    }

    /**
     * Adds an error that is not about any one variable.
     * @param specialisationIdentifier The identifier of the specialisation, or <code>null</code>
     * for the top level meta data.
     * @param message The error message.
     */
    public void addError(String specialisationIdentifier, String message)
    {
        errors.add(new MetaDataConfigurationError(null, specialisationIdentifier, message));
    }

    /**
     * Tells whether any errors have been added.
     * @return True if there is at least one error.
     */
    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }

    /**
     * Get the errors found so far.
     * @return The live list of errors, never null.
     */
    public List<MetaDataConfigurationError> getErrors()
    {
        // Returned as is, so anything a caller adds or removes through this list changes what
        // hasErrors and getMessage see.
        return errors;
    }

    /**
     * Get a message listing every error, one to a line.
     * @return The message.
     */
    @Override
    public String getMessage()
    {
        // About 80 characters for the header and for each error; with 3 errors that reserves 320.
        // The builder grows if this is too small.
        StringBuilder text = new StringBuilder(80 * (errors.size() + 1));
        // Wording follows the count: 1 gives "There is 1 error", while 0 or 2 give "There are 0
        // errors" or "There are 2 errors".
        text.append("There ").append(errors.size() == 1 ? "is 1 error" : "are " + errors.size() + " errors")
            .append(" in the meta data.");

        for (MetaDataConfigurationError error : errors)
        {
            // Each error goes on its own line, in the order added, using the error's toString.
            text.append(System.lineSeparator()).append(error);
        }
        return text.toString();
    }
}
