package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class to get version information from a Java jar file.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jarVersion")
public class JarVersion extends ProgramVersion
{
	/**
	 * Kept separate from the jar name passed to the superclass. Null or empty means nothing extra
	 * is added to the classpath.
	 */
	@XmlElement(name = "classpath")
	protected String classpath;
	
	/**
	 * Default constructor. The newly created JarVersion doesn't have any classpath.
	 */
	public JarVersion()
	{
		// Empty.
	}
	
	/**
	 * Constructor specifying the jar file.
	 * @param name
	 * The name (or path) of the jar file. Will be embedded in the classpath, though
	 * with any wildcards.
	 */
	public JarVersion(String name)
	{
		// Leaves classpath null, which means no extra classpath entries.
		super(name);
	}

	/**
	 * Constructor specifying the jar file and the rest of the classpath.
	 * @param name
	 * The name (or path) of the jar file. Will be embedded in the classpath, though
	 * with any wildcards.
	 * @param classpath
	 * The rest of the classpath.
	 */
	public JarVersion(String name, String classpath)
	{
		super(name);
		setClasspath(classpath);
	}

	/**
	 * Gets the rest of the classpath, apart from the jar file.
	 * @return
	 * The rest of the classpath.
	 */
	public String getClasspath()
	{
		return classpath;
	}

	/**
	 * Sets the rest of the classpath. The jar file itself is embedded within the classpath,
	 * with any wildcards added. This property can be used to add containing directories of
	 * wildcards into the classpath.
	 * @param classpath
	 * The rest of the classpath. If this is an empty string/null then it won't be added
	 * to the classpath used.
	 */
	public void setClasspath(String classpath)
	{
		this.classpath = classpath;
	}

}
