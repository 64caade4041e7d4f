import org.cyrelin.workflow.execution.TaskMonitor
import org.cyrelin.workflow.tasks.AbstractJavaTask

/**
 * Copies a text in upper case. The monitor sets the task's input and output as properties.
 */
class UpperCase extends AbstractJavaTask
{
    File[] text

    File[] upper

    @Override
    void execute(TaskMonitor taskMonitor)
    {
        upper[0].text = text[0].text.toUpperCase()
    }
}
