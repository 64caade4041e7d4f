package org.cyrelin.workflow.lsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the LSF example (the local example's pipeline in mode lsf) through PipelineRunner, with
 * the stand-in LSF commands of stubs/bin on the PATH. The stand-ins keep each job's state in a
 * folder of the test, which tells what was submitted.
 */
public class LsfPipelineRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The copy of examples/lsf, the working directory of the runs. */
    private File lsf;

    /** The copy of examples/local, whose pipeline and tasks the LSF example uses. */
    private File local;

    /** The state of the stand-in LSF. */
    private File lsfState;

    /** The environment of the runs: the stand-in LSF's, and any settings a test adds. */
    private final Map<String, String> environment = new HashMap<>();

    @Before
    public void copyExamples() throws IOException
    {
        File examples = tmp.newFolder("examples");
        lsf = PipelineRuns.copy("examples/lsf", new File(examples, "lsf"));
        local = PipelineRuns.copy("examples/local", new File(examples, "local"));
        // Results left from an earlier run of either example would make its tasks up to date, so
        // nothing would be submitted.
        FileUtils.deleteDirectory(new File(lsf, "results"));
        FileUtils.deleteDirectory(new File(local, "results"));
        lsfState = new File(tmp.getRoot(), "lsf-state");
        // stubs/bin comes before the inherited PATH, so its bsub and bjobs are found before any
        // others on this machine.
        environment.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // The commands in stubs/bin keep their jobs under this folder. submittedJobs and jobValue
        // read them back from here.
        environment.put("LSF_STUB_DIR", lsfState.getPath());
    }

    private PipelineRuns.Result run(String... args) throws Exception
    {
        return PipelineRuns.run(lsf, environment, args);
    }

    /** Replaces text in a file of the copied examples. */
    private static void edit(File file, String text, String replacement) throws IOException
    {
        String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // String.replace does nothing when the text is absent, so this fails early if the example
        // no longer holds it.
        assertTrue(file + " has no " + text, content.contains(text));
        FileUtils.writeStringToFile(file, content.replace(text, replacement), StandardCharsets.UTF_8);
    }

    /**
     * Puts a pipeline of this test's resources in place of the copied local example's, with the
     * task definition it uses.
     */
    private void usePipeline(String pipeline, String task) throws IOException
    {
        // Resource names resolve against this class's package, and the task file keeps its
        // resource name under tasks/.
        try (InputStream pipelineIn = getClass().getResourceAsStream(pipeline);
             InputStream taskIn = getClass().getResourceAsStream(task))
        {
            FileUtils.copyInputStreamToFile(pipelineIn, new File(local, "pipeline.xml"));
            FileUtils.copyInputStreamToFile(taskIn, new File(local, "tasks/" + task));
        }
    }

    private String jobValue(int jobId, String name) throws IOException
    {
        // trim drops the line end around each stored value.
        return FileUtils.readFileToString(new File(lsfState, "jobs/" + jobId + "/" + name), StandardCharsets.UTF_8).trim();
    }

    /** The names of the jobs given to bsub, in the order of their ids (1, 2, ...). */
    private List<String> submittedJobs() throws IOException
    {
        List<String> names = new ArrayList<>();
        String[] ids = new File(lsfState, "jobs").list();
        // Job ids are taken to run from 1 up to the number of job folders, with no gaps. list
        // gives null when no job was ever submitted and the folder does not exist, so the result
        // is then empty.
        for (int id = 1; ids != null && id <= ids.length; id++)
        {
            names.add(jobValue(id, "job_name"));
        }
        return names;
    }

    /** The rows of the summary's table of jobs, by job name. */
    private Map<String, List<String>> summaryRows() throws IOException
    {
        List<String> lines = FileUtils.readLines(new File(lsf, "results/summary.txt"), StandardCharsets.UTF_8);
        List<String> columns = null;
        Map<String, List<String>> rows = new HashMap<>();
        for (String line : lines)
        {
            // Lines before the header, and lines with a different number of fields than the
            // header, are not rows. A second row with the same job name replaces the first.
            List<String> fields = Arrays.asList(line.split("\t"));
            if (columns != null && fields.size() == columns.size())
            {
                rows.put(fields.get(0), fields);
            }
            else if (line.startsWith("Job name\t"))
            {
                columns = fields;
                // The checks below read column 2 as the job id, column 3 as the status and column
                // 6 as the execution host.
                assertEquals("Job id", columns.get(2));
                assertEquals("Execution host", columns.get(6));
            }
        }
        return rows;
    }

    /**
     * Every command-line task of the example goes to LSF; the results are made and the summary
     * gives each job the id LSF gave it and the host bjobs reported.
     */
    @Test
    public void exampleRunsOnLsf() throws Exception
    {
        PipelineRuns.Result result = run("metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // The jobs are submitted in dependency order: split, then count, then top.
        assertEquals(Arrays.asList("split", "count", "top"), submittedJobs());

        List<String> counts = FileUtils.readLines(new File(lsf, "results/counts.txt"), StandardCharsets.UTF_8);
        assertEquals(counts.subList(0, 5), FileUtils.readLines(new File(lsf, "results/top-words.txt"), StandardCharsets.UTF_8));

        Map<String, List<String>> rows = summaryRows();
        assertEquals(3, rows.size());
        for (int id = 1; id <= 3; id++)
        {
            List<String> row = rows.get(jobValue(id, "job_name"));
            // The LSF ids are 1, 2 and 3 in submission order, and the summary must show the same
            // ones.
            assertEquals(row.toString(), String.valueOf(id), row.get(2));
            assertEquals(row.toString(), "succeeded", row.get(3));
            assertEquals(row.toString(), jobValue(id, "exec_host"), row.get(6));
        }
        assertTrue(FileUtils.readFileToString(new File(lsf, "results/jobs/split.1.out"), StandardCharsets.UTF_8)
                   .contains("Successfully completed."));
    }

    /**
     * A job that exits with a non-zero code fails its task, with that exit code; the pipeline
     * fails and the task that depends on it is not submitted.
     */
    @Test
    public void failingJobFailsItsTask() throws Exception
    {
        // The sort still runs and only then does the job end with code 3, so the failure comes
        // from the exit code alone.
        edit(new File(local, "tasks/count-words.xml"), "sort -k1,1nr -k2,2 &gt; ${counts}",
             "sort -k1,1nr -k2,2 &gt; ${counts}; exit 3");

        PipelineRuns.Result result = run("metadata.xml");

        assertNotEquals(result.toString(), 0, result.exitCode);
        // top depends on count, so it is never submitted.
        assertEquals(Arrays.asList("split", "count"), submittedJobs());
        assertEquals("failed", summaryRows().get("count").get(3));
        assertTrue(result.toString(), result.output.contains("Exit code = 3."));
        assertFalse(new File(lsf, "results/counts.txt").exists());
    }

    /**
     * A task's resources give its job's memory, processors and wall time (the wall time only
     * when wall times are limited); a task without resources gets 512 MB, one processor and no
     * wall time.
     */
    @Test
    public void resourcesGiveJobDirectives() throws Exception
    {
        edit(new File(local, "pipeline.xml"), "<task name=\"split\" type=\"splitWords\">",
             "<task name=\"split\" type=\"splitWords\"><resources memory=\"256\" processors=\"2\" wallTime=\"5400\"/>");
        // Without this setting no -W line is written, even for a task with a wall time.
        environment.put("WORKFLOW_LSF_LIMITEDWALLTIME", "true");

        PipelineRuns.Result result = run("metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        String split = jobValue(1, "script");
        // 256 MB is 256 * 1024 = 262144 KB, and 5400 s is 90 minutes, written as 01:30.
        assertTrue(split, split.contains("#BSUB -M 262144\n#BSUB -n 2\n"));
        assertTrue(split, split.contains("#BSUB -W 01:30\n"));
        String count = jobValue(2, "script");
        // The default 512 MB is 512 * 1024 = 524288 KB.
        assertTrue(count, count.contains("#BSUB -M 524288\n#BSUB -n 1\n"));
        assertFalse(count, count.contains("#BSUB -W"));
    }

    /**
     * An external Java task that runs out of heap is submitted again with twice the memory,
     * from the pipeline's default resources of 128 MB up to their maximum of 1024 MB, until it
     * has enough; with its maximum at its start it fails after one submission.
     */
    @Test
    public void outOfMemoryJobIsGivenMoreMemory() throws Exception
    {
        usePipeline("allocate-pipeline.xml", "allocate.xml");
        // A maximum of 128 equals the default of 128, so the first out-of-memory failure cannot be
        // answered with more memory.
        edit(new File(local, "pipeline.xml"), "maximumMemory=\"1024\"", "maximumMemory=\"128\"");

        PipelineRuns.Result result = run("metadata.xml");

        assertNotEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.toString(), result.output.contains("java.lang.OutOfMemoryError"));
        assertTrue(result.toString(), result.output.contains("No more memory can be given to this task."));
        assertEquals(1, submittedJobs().size());

        edit(new File(local, "pipeline.xml"), "maximumMemory=\"128\"", "maximumMemory=\"1024\"");

        // lsfState is kept between the two runs, so job ids continue. This run's three submissions
        // are jobs 2 to 4.
        result = run("metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // Jobs 2 to 4: the JVM's 64 MB is reserved beside the heap, and taken out of memory
        // that has been increased.
        assertEquals(4, submittedJobs().size());
        // Job 2 gets a 128 MB heap plus 64 MB, which is 192 MB = 196608 KB. Job 3 doubles that to
        // 256 MB and leaves 256 - 64 = 192 MB of heap. Job 4 doubles again to 512 MB with 448 MB
        // of heap. Only job 4 can hold the 300 MB.
        assertTrue(jobValue(2, "script").contains("#BSUB -M 196608\n"));
        assertTrue(jobValue(2, "script").contains("-Xmx128m "));
        assertTrue(jobValue(3, "script").contains("#BSUB -M 262144\n"));
        assertTrue(jobValue(3, "script").contains("-Xmx192m "));
        assertTrue(jobValue(4, "script").contains("#BSUB -M 524288\n"));
        assertTrue(jobValue(4, "script").contains("-Xmx448m "));
        assertEquals("done 300", FileUtils.readFileToString(new File(lsf, "results/done.txt"), StandardCharsets.UTF_8).trim());
    }

    /**
     * With --lsf-maximum-submissions 1 (the meta data allows 2), three tasks that could run at
     * once run one after the other: each writes when it started and ended, and no two of those
     * spans overlap.
     */
    @Test
    public void maximumSubmissionsHolds() throws Exception
    {
        usePipeline("parallel-pipeline.xml", "stamp.xml");

        // The command-line option lowers the limit of 2 set in the meta data to 1.
        PipelineRuns.Result result = run("--lsf-maximum-submissions", "1", "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals(3, submittedJobs().size());

        List<long[]> spans = new ArrayList<>();
        for (String name : Arrays.asList("first", "second", "third"))
        {
            List<String> stamps = FileUtils.readLines(new File(lsf, "results/" + name + ".txt"), StandardCharsets.UTF_8);
            spans.add(new long[] { Long.parseLong(stamps.get(0)), Long.parseLong(stamps.get(1)) });
        }
        // The spans are read by task name, so they are sorted by start time before neighbours are
        // compared.
        spans.sort((a, b) -> Long.compare(a[0], b[0]));
        for (int i = 1; i < spans.size(); i++)
        {
            // The comparison is strict: a start equal to the previous end counts as an overlap.
            assertTrue("Job " + i + " started before the one before it ended.", spans.get(i)[0] > spans.get(i - 1)[1]);
        }
    }

    /**
     * A task marked quick both in the pipeline and on its program runs on this machine; one
     * marked quick only in the pipeline still goes to LSF.
     */
    @Test
    public void quickTaskRunsHere() throws Exception
    {
        // split is marked quick both in the pipeline and on its program, so it runs here.
        edit(new File(local, "pipeline.xml"), "<task name=\"split\" type=\"splitWords\">",
             "<task name=\"split\" type=\"splitWords\" quick=\"true\">");
        edit(new File(local, "tasks/split-words.xml"), "<program type=\"commandLine\">",
             "<program type=\"commandLine\" quick=\"true\">");
        // count is marked quick only in the pipeline, so it still goes to LSF.
        edit(new File(local, "pipeline.xml"), "<task name=\"count\" type=\"countWords\">",
             "<task name=\"count\" type=\"countWords\" quick=\"true\">");

        PipelineRuns.Result result = run("metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // split is missing from this list, yet words.txt is written and its summary row still says
        // succeeded.
        assertEquals(Arrays.asList("count", "top"), submittedJobs());
        assertTrue(new File(lsf, "results/words.txt").length() > 0);
        assertEquals("succeeded", summaryRows().get("split").get(3));
    }
}
