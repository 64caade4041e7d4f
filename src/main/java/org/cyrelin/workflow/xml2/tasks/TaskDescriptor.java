package org.cyrelin.workflow.xml2.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * TaskDescriptor class presents simply as a collection of various
 * task characteristic descriptors. This class knows nothing about
 * the task, or the pipeline, it's just a holder for a number of
 * properties which can be easily read into the relevant objects
 * elsewhere making use of the descriptor.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	name = "taskDescriptor",
	propOrder = {
		"name",
		"description",
		"program",
	    "inputs",
	    "outputs",
	    "implicitOutputs",
	    "arguments",
	    "versions"
	}
)
@XmlRootElement(name = "task")
public class TaskDescriptor
{
	/**
	 * The name of the task.
	 */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;
	
    /**
     * A short description of the task.
     */
    protected String description;
   
    /**
     * Program information.
     */
    @XmlElement(required = true)
    protected Program program;
    
    /**
     * Contains the list of all inputs declared for the task.
     */
    @XmlElementWrapper(name = "inputs")
    @XmlElement(name = "input")
    protected List<InputDescriptor> inputs;
    
    /**
     * Contains the list of all outputs declared for the task.
     */
    @XmlElementWrapper(name = "outputs")
    @XmlElement(name = "output")
    protected List<OutputDescriptor> outputs;
    
    /**
     * Contains the list of all implicit outputs declared for the task.
     */
    @XmlElementWrapper(name = "implicitOutputs")
    @XmlElement(name = "implied")
    protected List<ImplicitOutput> implicitOutputs;
    
    /**
     * Contains the list of all arguments declared for the task.
     */
    @XmlElementWrapper(name = "arguments")
    @XmlElement(name = "arg")
    protected List<ArgumentDescriptor> arguments;
    
    /**
     * Contains the list of all program versions for the task.
     */
    @XmlElementWrapper(name = "versions")
    @XmlElements({
    	// Each element name selects the ProgramVersion subclass JAXB creates, so renaming an
    	// element changes which XML is accepted.
    	@XmlElement(name = "program", type=ExternalProgramVersion.class),
    	@XmlElement(name = "expression", type=ExpressionVersion.class),
	    @XmlElement(name = "rscript", type=RScriptVersion.class),
	    @XmlElement(name = "java", type=JarVersion.class),
	    @XmlElement(name = "file", type=FileVersion.class)
    })
    protected List<ProgramVersion> versions;
    
 	//--------------------------------------------------
    // Runtime members, not part of the parsed data.
    
    /**
     * If this taskDescriptor object describes a varyingTask, then this
     * map contains the subtasks that it can instantiate.
     */
    @XmlTransient
    protected Map<String, TaskDescriptor> subtasks;
    //--------------------------------------------------
    
    /**
     * Default no-op constructor.
     */
    public TaskDescriptor()
    {
    }
    
    /**
     * Constructor with setting of name (which must not be blank). The program
     * is created with no type set.
     * @param name
     * The task name to set. Must not be empty or null.
     */
    public TaskDescriptor(String name)
    {
    	setName(name);
    	// The Program made by the no-argument constructor has a null type. isLogged and toString
    	// handle this, but getType returns null until a type is set.
    	program = new Program();
    }

    /**
     * Constructor with setting of name (which must not be blank), and specifying the
     * task program type.
     * @param name
     * The task name to set. Must not be empty or null.
     * @param programType
     * The type of task program.
     */
    public TaskDescriptor(String name, ProgramType programType)
    {
    	setName(name);
    	program = new Program(programType);
    }

     /**
      * Gets the name of the task.
 	 * @return
 	 * The task name.
 	 */
 	public String getName()
 	{
 		return name;
 	}

 	/**
 	 * Sets the name of the task.
 	 * @param value
 	 * The name to set.
 	 */
 	public void setName(String value)
 	{
 		// Unlike ImplicitOutput, the name is rejected when blank but is stored untrimmed.
 		if (StringUtils.isBlank(value))
 			throw new IllegalArgumentException("Task descriptor name cannot be empty.");
 		this.name = value;
 	}

 	/**
 	 * Gets a short description of the task.
 	 * @return
 	 * The task description.
 	 */
 	public String getDescription()
	{
		return description;
	}

 	/**
 	 * Sets a short description of the task.
 	 * @param value
 	 * The task description to set.
 	 */
	public void setDescription(String value)
	{
		this.description = value;
	}
	
	/**
	 * Gets the program information object for the task.
	 * @return
	 * The info object.
	 */
	public Program getProgram()
	{
		return program;
	}

	/**
	 * Sets the program description.
	 * @param value
	 * The program description to set.
	 */
	public void setProgram(Program value)
	{
		if (value == null)
			throw new IllegalArgumentException("A task descriptor's program block cannot be set to null.");
		program = value;
	}

	/**
	 * Gets the list of inputs of the task.
	 * @return
	 * The task inputs. If the inputs haven't been created yet, then a new list is
	 * created. The order of the list is the same as the order in the file.
	 */
	public List<InputDescriptor> getInputs()
	{
		// Created lazily, because JAXB leaves the field null when the wrapper element is absent.
		// Callers may add to the returned list directly.
		if (inputs == null)
			inputs = new ArrayList<>();
		return inputs;
	}
	
	/**
	 * Gets a task input descriptor of a particular name.
	 * @param name
	 * The name of the required input. May be null or empty, in which case
	 * this method always returns null.
	 * @return
	 * The task input, or null if an input with that name doesn't exist.
	 */
	public InputDescriptor getInput(String name)
	{
		if (inputs == null || StringUtils.isEmpty(name))
			return null;

		// On duplicate names, the first one in declaration order wins.
		return inputs.stream()
			.filter((i) -> name.equals(i.getName()))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Gets the list of outputs of the task.
	 * @return
	 * The task outputs. If the outputs haven't been created yet, then a new list is
	 * created.
	 */
	public List<OutputDescriptor> getOutputs()
	{
		if (outputs == null)
			outputs = new ArrayList<>();
		return outputs;
	}
	
	/**
	 * Gets a task output descriptor of a particular name.
	 * @param name
	 * The name of the required output. May be null or empty, in which case
	 * this method always returns null.
	 * @return
	 * The task output, or null if an output with that name doesn't exist.
	 */
	public OutputDescriptor getOutput(String name)
	{
		// Does not create the list, so a lookup never allocates; an absent list gives null.
		if (outputs == null || StringUtils.isEmpty(name))
			return null;

		return outputs.stream()
			.filter((o) -> name.equals(o.getName()))
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Gets the list of implicit outputs of the task.
	 * @return
	 * The task's implicit outputs. If the list hasn't been created yet, then an
	 * empty list is created.
	 */
	public List<ImplicitOutput> getImplicitOutputs()
	{
		if (implicitOutputs == null)
			implicitOutputs = new ArrayList<>();
		return implicitOutputs;
	}
	
	/**
	 * Gets the task's implicit outputs, by name.
	 * @param name
	 * The name of the implicit output.
	 * @return
	 * The named implicit output, or null if none match.
	 */
	public ImplicitOutput getImplicitOutput(String name)
	{
		if (implicitOutputs == null || StringUtils.isEmpty(name))
			return null;
		
		return implicitOutputs.stream()
			.filter((io) -> name.equals(io.getName()))
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Gets a list of all task implicit outputs that refer to a particular
	 * explicit output. As there may be a number of these, this is returned
	 * as a list.
	 * @param outputName
	 * The name of the task output that all returned implicit outputs are
	 * based on. May be null or empty, in which case an empty list is returned.
	 * @return
	 * The list of task implicit outputs that relate to an explicit output
	 * with the specified name.
	 */
	public List<ImplicitOutput> getImplicitOutputsFor(String outputName)
	{
		if (implicitOutputs == null || StringUtils.isEmpty(outputName))
			return Collections.emptyList();
		
		// Names are matched exactly, case sensitive, against the stored trimmed output name. The
		// result is a new list, so changing it does not alter the descriptor.
		return implicitOutputs.stream()
			.filter((io) -> outputName.equals(io.getOutputName()))
			.collect(Collectors.toList());
	}

	/**
	 * Gets the task's list of arguments.
	 * @return
	 * The task's arguments. If the list hasn't been created yet, then an
	 * empty list is created.
	 */
	public List<ArgumentDescriptor> getArguments()
	{
		if (arguments == null)
			arguments = new ArrayList<>();
		return arguments;
	}
	
	/**
	 * Gets the task's arguments, by name.
	 * @param name
	 * The name of the argument.
	 * @return
	 * The named argument, or null if none match.
	 */
	public ArgumentDescriptor getArgument(String name)
	{
		if (arguments == null || StringUtils.isEmpty(name))
			return null;

		return arguments.stream()
			.filter((a) -> name.equals(a.getName()))
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Gets the list of program versions that the task uses.
	 * @return
	 * The list of program versions. If the list has not yet been
	 * created, then an empty list is created.
	 */
	public List<ProgramVersion> getVersions()
	{
		if (versions == null)
			versions = new ArrayList<>();
		return versions;
	}
	
	public boolean isLogged()
    {
    	// A null program, possible after JAXB unmarshalling if the element is missing, is treated
    	// as not logged.
    	return program == null ? false : program.isLogged();
	}
	
	/**
     * Returns a string representation of the task descriptor.
     * @return
     * A string representation of the task descriptor.
     */
	@Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        builder.append("program", program);
        
        return builder.toString();
    }
}
