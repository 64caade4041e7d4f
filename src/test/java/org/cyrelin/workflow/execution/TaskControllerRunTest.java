package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.cyrelin.workflow.PipelineRuns;
import org.cyrelin.workflow.tasks.AbstractTaskController;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run whose tasks name their controllers by class and by bean; the bean is one of the user's,
 * from the workflow-user.xml of the test class path.
 */
public class TaskControllerRunTest
{
    /** A controller that never lets its task run. */
    public static class Skip extends AbstractTaskController
    {
        @Override
        public boolean beforeExecution(TaskMonitor taskMonitor)
        {
            // Returning false is what stops the task, so a task controlled by this class writes no
            // result file.
            return false;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void controllersNamedByClassAndBeanDecide() throws Exception
    {
        File dir = PipelineRuns.copy("src/test/resources/org/cyrelin/workflow/execution/controllers", tmp.newFolder());

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // File.list gives no fixed order, hence the sort. Only the task without a controller
        // writes a file, and the stopped tasks still leave the exit code at 0.
        String[] written = new File(dir, "results").list((d, name) -> name.endsWith(".txt"));
        Arrays.sort(written);
        assertArrayEquals(result.toString(), new String[] { "uncontrolled.txt" }, written);
    }
}
