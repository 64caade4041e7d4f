package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Class that describes a task program. This contains details
 * of how the program will be run.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	name = "program",
	propOrder = {
		"type",
		"shell",
		"executable"
	}
)
public class Program
{
	/**
	 * The program to execute. The interpretation depends on the value of 'type'.
	 */
    @XmlElement
    protected String executable;
    
    /**
	 * The detailed type of program to execute. There is a range of
	 * values representing different implementations.
	 */
    @XmlAttribute(name = "type", required = true)
    protected ProgramType type;
    
    /**
     * The shell type to use for a command line program.
     */
    @XmlAttribute
    protected Shell shell;

    /**
     * Whether the application returns quickly.
     * Large-scale applications don't normally return control to the calling
     * program until their job has finished. Smaller-scale ones do. If
     * this is true, the task program returns control quickly.
     * If false (or not set), it doesn't.
     */
    @XmlAttribute
    protected Boolean quick;

    /**
     * The mandatory success exit code for the task program. Any other
     * exit code indicates a failure.
     */
    @XmlAttribute
    protected Integer successExitCode;
    
    /**
     * If set, then this gives the explicit logging flag for the task.
     * Tasks that have external programs will by default (that is,
     * if this is set to null) be logged whereas the Java generic task
     * class does not.
     */
    @XmlAttribute
    protected Boolean log;
    
    /**
     * Default constructor, needed for JAXB.
     */
    public Program()
    {
    }
    
    public Program(ProgramType type)
    {
    	// Delegates with nulls, so shell, quick and executable fall back to their getter defaults.
    	// A null type still throws.
    	this(type, null, null, null);
    }
    
    public Program(ProgramType type, String executable)
    {
    	this(type, executable, null, null);
    }

    public Program(ProgramType type, String executable, Shell shell)
    {
    	this(type, executable, shell, null);
    }

    public Program(ProgramType type, String executable, Shell shell, Boolean quick)
    {
    	// setType runs first, so a null type fails before any other field is assigned.
    	setType(type);
    	setExecutable(executable);
    	setShell(shell);
    	setQuick(quick);
    }
    
    /**
     * Gets the program to execute.
     * @return
     * The name of the program to execute.
     */
    public String getExecutable()
	{
		return executable;
	}

    /**
     * Sets the program to execute.
     * @param value
     * The name of the program to execute.
     */
	public void setExecutable(String value)
	{
		executable = value;
	}

	/**
	 * Gets the detailed program type for the program.
	 * @return
	 * The program type.
	 */
	public ProgramType getType()
	{
		return type;
	}

	/**
	 * Sets the program type.
	 * @param value
	 * The program type to set.
	 */
	public void setType(ProgramType value)
	{
		if (value == null)
			throw new IllegalArgumentException("program type cannot be set to null.");
		type = value;
	}

	/**
     * Gets the shell to use for a command line program. This is only used
     * if the type is ProgramType.COMMAND_LINE.
	 * @return
	 * The shell program to use, or Shell.STANDARD if no shell has been set.
	 */
	public Shell getShell()
	{
		return shell == null ? Shell.STANDARD : shell;
	}

	/**
     * Sets the shell to use for a command line program. This is only used
     * if the type is ProgramType.COMMAND_LINE.
     * @param shell
     * The shell to set.
	 */
	public void setShell(Shell shell)
	{
		this.shell = shell;
	}

	/**
     * Gets whether the program returns quickly. A 'quick' program returns
     * control to the calling program as soon as it has started.
	 * @return
	 * Whether the program runs quickly.
	 */
	public boolean isQuick()
	{
		return quick == null ? false : quick.booleanValue();
	}

	/**
     * Sets whether the program returns quickly. A 'quick' program returns
     * control to the calling program as soon as it has started.
	 * @param quick
	 * Whether the job is quick. If set to null, then the value will be removed
	 * (and thus return to the default).
	 */
	public void setQuick(Boolean quick)
	{
		this.quick = quick;
	}

	/**
	 * Gets the exit code that corresponds to the task
	 * satisfactorily completing.
	 * @return
	 * The exit code from the task application. Defaults to zero.
	 */
	public int getSuccessExitCode()
	{
		return successExitCode == null ? 0 : successExitCode.intValue();
	}

	/**
	 * Sets the success exit code for the task program.
	 * @param successExitCode
	 * The exit code used by the task. If set to null, then it will return to the default value
	 * of zero.
	 */
	public void setSuccessExitCode(Integer successExitCode)
	{
		this.successExitCode = successExitCode;
	}

	/**
	 * Gets whether the task should be logged.
	 * @return
	 * If the task's log flag has been explicitly set then this value is returned.
	 * If no log flag is set directly, then the default based on the task program
	 * type is used.
     * Supervisors will not create a log file for tasks that return false.
	 */
	public boolean isLogged()
    {
    	// An explicit log setting always wins over the type-based default.
    	if (log != null) return log.booleanValue();
    	
    	// Type can still be null for an instance built with the no-argument constructor (as used
    	// by JAXB or by TaskDescriptor(String)), so it is guarded here even though setType forbids
    	// null.
    	if (type != null)
    	{
    		switch (type)
    		{
	    		// Only COMMAND_LINE and EXTERNAL_JAVA log by default; every other type, and a null
	    		// type, gives false.
	    		case COMMAND_LINE :
	    		case EXTERNAL_JAVA :
	    			return true;
    			default :
    				break;
    		}
    	}
    	
    	return false;
	}

	/**
	 * Sets whether the task should be logged.
     * @param value
     * Boolean(true) for logged, Boolean(false) for not logged, or null to
     * revert to the default based on the task program type.
	 */
	public void setLogged(Boolean value)
	{
		this.log = value;
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("type", type);
		
		if (type != null)
		{
			switch (type)
			{
				case COMMAND_LINE :
					// Wrapped in quotes so that spaces in the command are visible; a null
					// executable prints as "null" inside the quotes.
					builder.append("executable", '"' + executable + '"');
					break;
					
				case INBUILT :
					if (StringUtils.isNotEmpty(executable))
						builder.append("class", executable);
					break;
					
				case JAVA_CLASS :
					builder.append("class", executable);
					break;
		
				default :
					// Nothing to show.
					break;
			}
		}
		
		return builder.toString();
	}
}
