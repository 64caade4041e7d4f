package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Class that details how information is extracted from a program's output.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "programVersionExtraction")
public class ProgramVersionExtraction extends RegularExpressionExtraction
{
	/**
	 * The line number of the first line used. The rest of the lines
	 * up to and including the line that contains the version
	 * will also be considered. The default is 1, but that can be
	 * modified here. If very detailed handling is needed, then
	 * this class could be subclassed to modify or provide extra
	 * functionality.
	 */
	@XmlAttribute
	protected Integer line;

	/**
	 * Default constructor.
	 */
	public ProgramVersionExtraction()
	{
		// Empty, but needed for JAXB.
	}

	/**
	 * Constructor with pattern setting.
	 * @param pattern
	 * The pattern used to extract the version from
	 * the program's output.
	 */
	public ProgramVersionExtraction(String pattern)
	{
		super(pattern);
	}

	/**
	 * Gets the line number of the program that is parsed for
	 * the version of the program.
	 * @return
	 * The line number. Defaults to 1.
	 */
	public int getLine()
	{
		// Lines are numbered from 1, so an unset value points at the first line of output.
		return line == null ? 1 : line.intValue();
	}

	/**
	 * Sets the line number of the program that is parsed for
	 * the version of the program.
	 * @param line
	 * The line number, which mustn't be less than 1.
	 * If a null value is passed in, the default of 1 will
	 * be applied.
	 */
	public void setLine(Integer line)
	{
		// Null is allowed and restores the default of 1; zero or negative values throw.
		if (line != null && line.intValue() < 1)
			throw new IllegalArgumentException("line must be >= 1");
		this.line = line;
	}

}
