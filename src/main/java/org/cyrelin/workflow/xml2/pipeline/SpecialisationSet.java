package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.SpecialisationSetTaskMonitorDelegate;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskMonitorDelegate;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * A task that runs its subtasks once for each active specialisation of a
 * specialisation set in the meta data.
 * <p>
 * The set is the one with the identifier {@code setIdentifier} at the current level
 * of the meta data, or the single set without an identifier if none is given. In each
 * iteration the specialisation is in force and, if {@code variableName} is given, that
 * variable holds the specialisation's identifier.
 * </p>
 * <pre>
 * &lt;specialisationSet name="perLane" setIdentifier="lanes" variableName="lane"&gt;
 *   &lt;subtasks&gt;...&lt;/subtasks&gt;
 * &lt;/specialisationSet&gt;
 * </pre>
 * <p>
 * Each output of this task is produced once for each active specialisation.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialisationSet")
public class SpecialisationSet extends LoopingTask
{
    /**
     * The identifier is collapsed. Null selects the specialisation set that has no identifier.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String setIdentifier;

    /**
     * Null means no variable is set to the specialisation's identifier.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String variableName;

    /**
     * Create a new, empty specialisation set task.
     */
    public SpecialisationSet()
    {
        super();
    }

    /**
     * Specialisation set tasks always run unless explicitly configured otherwise;
     * their subtasks decide for themselves whether they have work to do.
     * @return The configured run always flag, or {@code true} if it is unset.
     */
    @Override
    public boolean isRunAlways()
    {
        // Here an unset runAlways means true. An explicit runAlways="false" is still honoured.
        return runAlways == null ? true : runAlways.booleanValue();
    }

    /**
     * Get the identifier of the meta data specialisation set to loop over.
     * @return The set identifier, or {@code null} for the set without an identifier.
     */
    public String getSetIdentifier()
    {
        return setIdentifier;
    }

    /**
     * Get the name of the variable that holds the current specialisation's identifier.
     * @return The variable name, or {@code null} if no variable is set.
     */
    public String getVariableName()
    {
        return variableName;
    }

    @Override
    public boolean isTypeRequired()
    {
        // No program type attribute is needed, because makeDefaultTaskDescriptor supplies an
        // inbuilt one.
        return false;
    }

    /**
     * Default task descriptors for specialisation sets use the inbuilt program type.
     */
    @Override
    public TaskDescriptor makeDefaultTaskDescriptor()
    {
        // A task named "perLane" gets the descriptor "perLaneDefaultDescriptor". A null name gives
        // "nullDefaultDescriptor" through string concatenation.
        return new TaskDescriptor(name + "DefaultDescriptor", ProgramType.INBUILT);
    }

    /**
     * The outputs of this task are produced once per active specialisation, so they
     * are checked by a delegate that expects that many files.
     * @return A newly allocated {@link SpecialisationSetTaskMonitorDelegate}.
     */
    @Override
    public TaskMonitorDelegate createTaskMonitorDelegate(TaskMonitor monitor) throws ExecutionException
    {
        // A new delegate is made on every call, so no delegate state is shared between monitors.
        return new SpecialisationSetTaskMonitorDelegate(monitor);
    }
}
