package org.cyrelin.workflow.xml2.tasks;

/**
 * Adds only file-separator handling to Descriptor; implementations return the default when the
 * stored value is null.
 */
public interface MultiFileDescriptor extends Descriptor
{
	/**
	 * Default for both the file separator and the flag separator in ImplicitOutput: a single
	 * space.
	 */
	public static final String DEFAULT_FILE_SEPARATOR = " ";
	
    /**
     * Gets the delimiter used to separate filenames for output. By default this is
     * a space, and is only used only for a FILE_SET descriptor.
     * @return
     * The delimiter.
     */
    public String getFileSeparator();

    /**
     * Sets the delimiter used to separate filenames for output. By default this is
     * a space, and is only used only for a FILE_SET descriptor.
     * @param value
     * The delimiter. If called with null, the default will be used.
     */
    public void setFileSeparator(String value);

	
}
