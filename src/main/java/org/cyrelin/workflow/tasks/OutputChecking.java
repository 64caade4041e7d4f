package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.IncorrectOutputsException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * Implemented by a {@link JavaTask} that judges its own outputs, in place of the checks its task
 * monitor would otherwise make.
 */
public interface OutputChecking
{
    /**
     * Tells whether the outputs of the task are all present and correct.
     * @param taskMonitor The monitor of the task, holding its output files.
     * @param minimumRequired The least required outputs that are checked.
     * @return True if the outputs are correct.
     */
    boolean outputsCorrect(TaskMonitor taskMonitor, IORequired minimumRequired);

    /**
     * Records every output that is missing or incorrect.
     * @param taskMonitor The monitor of the task, holding its output files.
     * @param minimumRequired The least required outputs that are checked.
     * @param exception The exception to add the missing or incorrect outputs to.
     */
    void getIncorrectOutputs(TaskMonitor taskMonitor, IORequired minimumRequired,
                             IncorrectOutputsException exception);
}
