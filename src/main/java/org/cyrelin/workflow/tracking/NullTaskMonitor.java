package org.cyrelin.workflow.tracking;

import org.cyrelin.workflow.execution.TaskMonitor;

/**
 * A task monitor that never runs anything. It only carries a task and a pipeline
 * configuration, for example so that the versions of the software running the pipeline
 * itself can be expanded in the same way as those of real tasks.
 * <p>
 * It is created directly rather than by the application context, so it has no task
 * controller, and it leaves the configuration it is given unchanged.
 * </p>
 */
public class NullTaskMonitor extends TaskMonitor
{
    /**
     * Constructor.
     */
    public NullTaskMonitor()
    {
    }

    /**
     * Does nothing: there is no controller to create and no variables are set on the
     * configuration.
     */
    @Override
    protected void configure()
    {
    }

    /**
     * Does nothing: there are no inputs or outputs to prepare.
     */
    @Override
    protected void prepare()
    {
    }

    /**
     * Nothing is run, so nothing can fail.
     *
     * @return SUCCESS.
     */
    @Override
    protected TestForSuccessResult testForSuccess()
    {
        // Returned unconditionally: run does nothing, so there is no output or exit state to
        // examine, and callers handling this like a real monitor see a success.
        return TestForSuccessResult.SUCCESS;
    }

    /**
     * Does nothing.
     */
    @Override
    public void run()
    {
    }
}
