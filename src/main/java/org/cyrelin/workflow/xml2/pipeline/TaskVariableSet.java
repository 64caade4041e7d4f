package org.cyrelin.workflow.xml2.pipeline;

/**
 * The kinds of variable a pipeline task declares: its inputs, its outputs
 * and its arguments.
 *
 * @see TaskVariable#getClassification()
 * @see Task#getVariables(TaskVariableSet)
 */
public enum TaskVariableSet
{
    /**
     * values() and the ordinals follow this order: inputs, outputs, arguments.
     */
    INPUT,
    OUTPUT,
    ARGUMENT
}
