package org.cyrelin.workflow.xml2.pipeline;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;

/**
 * An output of a pipeline task: the file or files a task writes.
 * <p>
 * The value is the destination path, or a pattern matched according to
 * {@code patternType}. A {@code final} output is a product of the pipeline,
 * so the task producing it is always considered for running.
 * </p>
 * <pre>
 * &lt;output name="bam" final="true"&gt;${outDir}/${sample}.bam&lt;/output&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "output")
public class Output extends TaskVariable
{
    @XmlAttribute
    protected FilenamePattern patternType;

    @XmlAttribute
    protected IORequired required;

    /**
     * The field cannot be named "final" because that is a Java keyword; the attribute name maps
     * it.
     */
    @XmlAttribute(name = "final")
    protected Boolean finalOutput;

    @XmlAttribute
    protected Boolean deleteIfEmpty;

    /**
     * Unlike the other flags, null here means true; see isDeleteOnFailure.
     */
    @XmlAttribute
    protected Boolean deleteOnFailure;

    /**
     * Null means "at least one", so it is kept boxed and returned as is.
     */
    @XmlAttribute
    protected Integer expectedNumber;

    /**
     * Not read from the XML. It is null until setDescriptor is called, and isRequired allows for
     * that.
     */
    @XmlTransient
    protected OutputDescriptor descriptor;

    /**
     * Set when another task's output has been wired to this one, so that the files
     * also belong to that other task.
     */
    @XmlTransient
    protected boolean inheritedFrom;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public Output()
    {
        super();
    }

    @Override
    public TaskVariableSet getClassification()
    {
        return TaskVariableSet.OUTPUT;
    }

    @Override
    public OutputDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Bind this output to its entry in the task descriptor.
     * @param descriptor The output descriptor.
     */
    public void setDescriptor(OutputDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Get the destination of this output: its own value or, for an output wired to
     * another task's output, the first value it acquired.
     * @return The destination path or pattern, or {@code null} if there is none.
     */
    public String getDestination()
    {
        // The destination comes from the acquired definitions, not from the element's own value.
        // Only the first one is used, and an empty list gives null.
        List<AcquiredVariableDefinition> definitions = getAcquiredDefinitions();
        return definitions.isEmpty() ? null : definitions.get(0).getValue();
    }

    /**
     * Get how the destination is matched against file names.
     * @return The pattern type; {@code EXACT} when unset.
     */
    public FilenamePattern getPatternType()
    {
        return patternType == null ? FilenamePattern.EXACT : patternType;
    }

    /**
     * Set how the destination is matched against file names.
     * @param patternType The pattern type. {@code null} means {@code EXACT}.
     */
    public void setPatternType(FilenamePattern patternType)
    {
        this.patternType = patternType;
    }

    /**
     * Get how strongly this output is required, as given in the pipeline.
     * @return The required level, or {@code null} if not given.
     */
    public IORequired getRequired()
    {
        return required;
    }

    /**
     * Test whether this output is required at least at the given level. The level
     * given in the pipeline wins; without one the descriptor's level is used, and
     * without a descriptor the output counts as {@code MUST}.
     * @param minimumRequired The level to test against.
     * @return {@code true} if the output is required at that level.
     */
    public boolean isRequired(IORequired minimumRequired)
    {
        // The pipeline's level is tested first so that it overrides the descriptor. Swapping these
        // branches would let the descriptor win.
        if (required != null)
        {
            return required.isRequired(minimumRequired);
        }
        if (descriptor != null)
        {
            return descriptor.isRequired(minimumRequired);
        }
        // An output with neither a level nor a descriptor is held to MUST.
        return IORequired.MUST.isRequired(minimumRequired);
    }

    /**
     * Test whether this output is a final product of the pipeline.
     * @return The flag; {@code false} when unset.
     */
    public boolean isFinal()
    {
        return finalOutput == null ? false : finalOutput.booleanValue();
    }

    /**
     * Test whether empty files of this output are deleted after the task succeeds.
     * @return The flag; {@code false} when unset.
     */
    public boolean isDeleteIfEmpty()
    {
        return deleteIfEmpty == null ? false : deleteIfEmpty.booleanValue();
    }

    /**
     * Test whether the files of this output are deleted if the task fails, so a
     * partly written file is not mistaken for a result.
     * @return The flag; {@code true} when unset.
     */
    public boolean isDeleteOnFailure()
    {
        // Unset means true, so a failed task's partial files are removed unless
        // deleteOnFailure="false" is given.
        return deleteOnFailure == null ? true : deleteOnFailure.booleanValue();
    }

    /**
     * Get the number of files expected for an output of several files.
     * @return The expected number, or {@code null} for "at least one".
     */
    public Integer getExpectedNumber()
    {
        return expectedNumber;
    }

    /**
     * Test whether another task's output has been wired to this one. Such files
     * are not deleted by this task's clean up.
     * @return {@code true} if this output is shared with another task.
     */
    public boolean hasBeenInheritedFrom()
    {
        return inheritedFrom;
    }

    /**
     * Record that another task's output has been wired to this one.
     */
    public void setInherited()
    {
        // This is one way: nothing here resets the flag.
        inheritedFrom = true;
    }
}
