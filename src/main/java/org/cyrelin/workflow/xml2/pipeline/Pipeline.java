/*
 * Root JAXB binding for a pipeline configuration document, with child element order fixed by
 * propOrder. Holds the pipeline's name and settings, its variable sources, its task tree and its
 * clean-up steps. It also holds warning and informational messages, which are not bound to XML.
 * Most collection and sub-object getters create an empty value on first call and return that live
 * object, so callers add to what they get back. Tasks are kept in a Subtasks wrapper, and lookups
 * by name search its task list.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyrelin.workflow.assembly.PipelineConfigurationError;
import org.w3c.dom.Element;

/**
 * XML configuration for a pipeline and its tasks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "description", "namingService", "defaultJobName", "metaDataValidator", "metaDataStructure",
    "minimumTaskThreads", "defaultResources", "containers", "variables", "externalVariables", "extraVariables",
    "tasks", "cleanUps" })
@XmlRootElement(name = "pipeline")
public class Pipeline implements TaskContainer
{       
    // Marked required, so schema-driven validation of the document expects a name element; the
    // field itself may still be null.
    @XmlElement(required = true)
    protected String name;
    
    @XmlElement
    protected String description;
    
    @XmlElement
    protected ClassOrBeanName namingService;
    
    @XmlElement
    protected String defaultJobName;
    
    @XmlElement
    protected ClassOrBeanName metaDataValidator;

    @XmlElement
    protected MetaDataValidationSet metaDataStructure;
    
    @XmlElement
    @Deprecated
    protected Integer minimumTaskThreads;

    @XmlElement
    protected Resources defaultResources;
    
    @XmlElementWrapper(name = "containers")
    @XmlElement(name = "container")
    protected List<Container> containers;
    
    // Created at construction, so the variable accessors below delegate to it without a null
    // check, unless a null is assigned to it later.
    @XmlElement
    protected Variables variables = new Variables();
    
    @XmlElementWrapper(name = "externalVariables")
    @XmlElement(name = "properties")
    protected List<ExternalVariables> externalVariables;
    
    @XmlElement(name = "extraVariables")
    protected ExtraVariables extraVariables;

    // Required in the document. getSubtasks still creates an empty Subtasks if it was never set.
    @XmlElement(name = "tasks", required = true)
    protected Subtasks tasks;

    @XmlElementWrapper(name = "cleanup")
    @XmlElement(name = "remove")
    protected List<CleanUp> cleanUps;
    
    /**
     * Warnings from the configuration - idiosyncracies in the configuration that are not strictly errors.
     */
    @XmlTransient
    protected List<PipelineConfigurationError> warnings;
    
    /**
     * Informational errors from the configuration - idiosyncracies in the configuration that are not strictly errors or
     * warnings.
     */
    @XmlTransient
    protected List<PipelineConfigurationError> informational;


    @Override
    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public String getDescription() { return description; }
    public void setDescription(String value) { description = value; }

    // The Subtasks created here is stored, so tasks added through it or through getTasks persist
    // in this pipeline.
    public Subtasks getSubtasks() {
        if (tasks == null) {
        	tasks = new Subtasks();
        }
        return tasks;
    }

    @Override
    public List<Task> getTasks() {
        return getSubtasks().getTasks();
    }

    @Override
    public Task getTask(String name) {
        // This is a linear scan, and the first task with a matching name wins when names repeat. A
        // null name throws NullPointerException before any comparison.
        for (Task t : getTasks()) {
            if (name.equals(t.getName())) return t;
        }
        // A name with no match is an error here rather than a null result, so callers must know
        // the name exists or catch this exception.
        throw new NoSuchElementException("There is no task called \"" + name + "\" in pipeline " + this.name);
    }

    @Override
    public List<CleanUp> getCleanUps() {
        if (cleanUps == null) {
            cleanUps = new ArrayList<>();
        }
        return cleanUps;
    }
    
	/**
	 * If this is set, it names a class that implements the NamingService interface.
	 * @return Class name, or {@code null} if this feature has not been specified.
	 */
	public ClassOrBeanName getNamingService() { return namingService; }

	public void setNamingService(ClassOrBeanName namingService) {
		this.namingService = namingService;
	}
    
    // Builds the ClassOrBeanName from the name and its source type in one call.
    public void setNamingService(String classOrBeanName, ObjectSource type) {
        this.namingService = new ClassOrBeanName(classOrBeanName, type);
    }

	public String getDefaultJobName() {
		return defaultJobName;
	}

	public void setDefaultJobName(String defaultJobName) {
		this.defaultJobName = defaultJobName;
	}

	public ClassOrBeanName getMetaDataValidator() {
		return metaDataValidator;
	}

	public void setMetaDataValidator(ClassOrBeanName validator) {
	    metaDataValidator = validator;
	}
    // Builds the ClassOrBeanName from the name and its source type, mirroring the naming service
    // setter.
    public void setMetaDataValidator(String classOrBeanName, ObjectSource type) {
        this.metaDataValidator = new ClassOrBeanName(classOrBeanName, type);
    }

	public MetaDataValidationSet getMetaDataStructure() {
		return metaDataStructure;
	}
	public void setMetaDataStructure(MetaDataValidationSet metaDataStructure) {
	    this.metaDataStructure = metaDataStructure;
	}

	// Returns the live list, created empty on first call, so added containers are kept.
	public List<Container> getContainers() {
        if (containers == null) {
            containers = new ArrayList<>();
        }
        return containers;
    }
	
	// Each variable is exposed as a DOM Element, as held by the Variables object.
	public List<Element> getVariables() { return variables.getVars(); }
    public String getVariable(String var) { return variables.get(var); }
    public boolean hasProperVariable(String var) { return variables.hasProperVariable(var); }
    public void setVariable(String var, String value) { this.variables.setVariable(var, value); }
    public void setTransientVariable(String var, String value) { this.variables.setTransientVariable(var, value); }
	
    public List<ExternalVariables> getExternalVariables() {
        if (externalVariables == null) {
            externalVariables = new ArrayList<>();
        }
        return externalVariables;
    }
    // A null path is ignored. The mandatory flag is passed on as given, including null.
    public void addExternalVariables(String path, Boolean mandatory) {
        if (path != null)
        {
            getExternalVariables().add(new ExternalVariables(path, mandatory));
        }
    } 
    
    // Created on first call and stored, like the other lazy getters.
    public ExtraVariables getExtraVariables() {
        if (extraVariables == null) {
            extraVariables = new ExtraVariables();
        }
        return extraVariables;
    }

    @Deprecated
    public Integer getMinimumTaskThreads() {
        return minimumTaskThreads;
    }

    @Deprecated
    public void setMinimumTaskThreads(Integer minimumTaskThreads) {
        this.minimumTaskThreads = minimumTaskThreads;
    }
    
    // The Resources created when none was configured is stored, so later changes to it persist.
    public Resources getDefaultResources() {
        if (defaultResources == null) {
            defaultResources = new Resources();
        }
        return defaultResources;
    }
	
	@Override
	public String toString() {
        // Only the name is included, keeping the text short whatever the size of the task tree.
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        return builder.toString();
	}

	/**
	 * @return the warnings
	 */
	public List<PipelineConfigurationError> getWarnings() {
	    if (warnings == null)
	    {
	        warnings = new ArrayList<>();
	    }
		return warnings;
	}

	/**
	 * @param warnings the warnings to set
	 */
	public void setWarnings(Collection<PipelineConfigurationError> warnings) {
		// The collection is copied into a new list, so later changes to the argument do not reach
		// this pipeline. A null argument throws NullPointerException from the ArrayList
		// constructor.
		this.warnings = new ArrayList<>(warnings);
	}

    /**
     * @return the informational
     */
    public List<PipelineConfigurationError> getInformational() {
        if (informational == null)
        {
            informational = new ArrayList<>();
        }
        return informational;
    }

    /**
     * @param messages the informational messages to set
     */
    public void setInformational(Collection<PipelineConfigurationError> messages) {
        // The collection is copied as in setWarnings, and a null argument likewise throws
        // NullPointerException.
        this.informational = new ArrayList<>(messages);
    }
}
