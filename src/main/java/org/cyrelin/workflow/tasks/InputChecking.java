package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.IncorrectInputsException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * Implemented by a {@link JavaTask} that judges its own inputs, in place of the checks its task
 * monitor would otherwise make.
 */
public interface InputChecking
{
    /**
     * Tells whether the inputs of the task are all present and correct.
     * @param taskMonitor The monitor of the task, holding its input files.
     * @param minimumRequired The least required inputs that are checked.
     * @return True if the inputs are correct.
     */
    boolean inputsCorrect(TaskMonitor taskMonitor, IORequired minimumRequired);

    /**
     * Records every input that is missing or incorrect.
     * @param taskMonitor The monitor of the task, holding its input files.
     * @param minimumRequired The least required inputs that are checked.
     * @param exception The exception to add the missing or incorrect inputs to.
     */
    void getIncorrectInputs(TaskMonitor taskMonitor, IORequired minimumRequired,
                            IncorrectInputsException exception);
}
