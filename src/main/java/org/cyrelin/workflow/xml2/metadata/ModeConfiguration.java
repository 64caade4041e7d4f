package org.cyrelin.workflow.xml2.metadata;

/**
 * Read access to the settings the meta data gives for one execution mode, such as "lsf" or
 * "local".
 *
 * @see ModeSpecific
 */
public interface ModeConfiguration
{
    /**
     * Gets the value of a setting.
     *
     * @param name The name of the setting.
     * @return The value, or null if the setting is not given.
     */
    String get(String name);
}
