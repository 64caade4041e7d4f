package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * This is a general class for information extracted using
 * a regular expression.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "regularExpressionExtraction")
public class RegularExpressionExtraction
{
	/**
	 * The regex group to be extracted. This defaults to zero.
	 */
	@XmlAttribute
	protected Integer group;
	
	/**
	 * Whether to do a case sensitive match when looking for
	 * an application version. The default is false.
	 */
	@XmlAttribute
	protected Boolean caseSensitive;
	
	/**
	 * A regular expression used to extract the version from
	 * the program's output.
	 */
	@XmlValue
	protected String pattern;

	/**
	 * Default constructor. The pattern will be uninitialised.
	 */
	public RegularExpressionExtraction()
	{
		// Empty, but needed for JAXB.
	}

	/**
	 * Constructor with pattern setting.
	 * @param pattern
	 * The pattern used to extract the version from
	 * the program's output.
	 */
	public RegularExpressionExtraction(String pattern)
	{
		// No validation is done here; the pattern may be null and is not compiled at this point.
		this.pattern = pattern;
	}

	/**
	 * Gets the regex matching group that matches the program version.
	 * The default is zero, which matches the entire string.
	 * @return
	 * The group that will be matched by the expression.
	 */
	public int getGroup()
	{
		return group == null ? 0 : group.intValue();
	}

	/**
	 * Sets the regex matching group that matches the program version.
	 * @param group
	 * The group to set. The default of zero is used if this is null,
	 * or if not set.
	 */
	public void setGroup(Integer group)
	{
		// Group 0 is the whole match. Negative values are rejected, but an upper bound cannot be
		// checked until the pattern is compiled.
		if (group != null && group.intValue() < 0)
			throw new IllegalArgumentException("group must be >= 0");
		this.group = group;
	}

	/**
	 * Gets whether the regular expression matching for the task program
	 * version is case sensitive or not.
	 * @return
	 * Boolean(true) if the matching is case sensitive, Boolean(false)
	 * if not. The default is false - the match is case insensitive.
	 */
	public boolean isCaseSensitive()
	{
		// Defaults to case-insensitive matching, which is the opposite of ImplicitOutput's
		// default.
		return caseSensitive == null ? false : caseSensitive.booleanValue();
	}

	/**
	 * Sets whether the regular expression matching for the task program
	 * version is case sensitive or not.
	 * @param caseSensitive
	 * The value to set. If set to null, the default of false is applied.
	 */
	public void setCaseSensitive(Boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Gets the regex expression used to extract a version
	 * string for the task program.
	 * @return
	 * The regex pattern used to get the version.
	 */
	public String getPattern()
	{
		return pattern;
	}

	/**
	 * Sets the regex pattern used to detect the task
	 * program version, or an example of the version
	 * output.
	 * @param pattern
	 * The expression to set.
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

}
