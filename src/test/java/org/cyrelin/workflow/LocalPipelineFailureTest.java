/*
 * Runs the local word-count example twice before any test, each time in its own process, with the
 * "count" task's command replaced by one that writes its output and then exits with status 3. The
 * tests then check the exit status, log, summary, job files and scratch files that each run
 * leaves. The two runs are made once in runTheFailingPipeline and held in static fields that every
 * test but the last reads: the first is a plain run, the second passes --never-delete, so a test
 * can set what one run removed against what the other kept. The attempts test builds its own copy
 * in a per-test folder and runs it once.
 */
package org.cyrelin.workflow;

import static org.cyrelin.workflow.LocalExampleFiles.copyExample;
import static org.cyrelin.workflow.LocalExampleFiles.insertAfter;
import static org.cyrelin.workflow.LocalExampleFiles.read;
import static org.cyrelin.workflow.LocalExampleFiles.replace;
import static org.cyrelin.workflow.LocalExampleFiles.setExecutable;
import static org.cyrelin.workflow.LocalExampleFiles.startedTasks;
import static org.cyrelin.workflow.LocalExampleFiles.summaryRow;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the local example with its task "count" failing: once as it is, once with
 * {@code --never-delete}. The tasks and the pipeline also have clean-ups, some for success
 * only, of files made beforehand.
 */
public class LocalPipelineFailureTest
{
    /**
     * Class-level folder, so the two failing copies made once in runTheFailingPipeline stay in
     * place for every test that reads them.
     */
    @ClassRule
    public static TemporaryFolder classTmp = new TemporaryFolder();

    /**
     * Per-test folder, used only by attemptsRunAFailedTaskAgain, which needs a copy of its own.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Six empty files made in results before each run; the patterns added in failingExample match
     * two by split-*.tmp, one each by count-any.tmp and count-success.tmp, and two by
     * pipeline-*.tmp.
     */
    private static final String[] SCRATCH_FILES = {
        "split-1.tmp", "split-2.tmp", "count-any.tmp", "count-success.tmp", "pipeline-1.tmp", "pipeline-2.tmp" };

    /**
     * Copy and result of the plain failing run.
     */
    private static File failed;
    private static PipelineRuns.Result failedRun;
    /**
     * Copy and result of the same failing example run with --never-delete.
     */
    private static File kept;
    private static PipelineRuns.Result keptRun;

    @BeforeClass
    public static void runTheFailingPipeline() throws Exception
    {
        // Each copy is fully edited and seeded with scratch files before its run starts; the two
        // copies sit in separate folders, so neither run sees the other's files.
        failed = failingExample(classTmp.newFolder());
        failedRun = PipelineRuns.run(failed, "metadata.xml");

        kept = failingExample(classTmp.newFolder());
        // --never-delete goes before the meta-data file name on the command line.
        keptRun = PipelineRuns.run(kept, "--never-delete", "metadata.xml");
    }

    /**
     * The example with "count" writing its output and then failing, and with clean-ups: "split"
     * (which succeeds) removes split-*.tmp, "count" removes count-any.tmp always and
     * count-success.tmp (successOnly unset, so on success only), the pipeline removes
     * pipeline-*.tmp always.
     */
    private static File failingExample(File dir) throws IOException
    {
        // The example is copied first so that the edits below have files to work on.
        copyExample(dir);
        // The command is XML-escaped because it goes into count-words.xml: it sorts the words into
        // ${counts}, prints "broken" to standard error, then exits with 3, the code the log and
        // summary are checked for.
        setExecutable(dir, "count-words.xml", "sort ${words} &gt; ${counts}; echo broken &gt;&amp;2; exit 3");

        File pipeline = new File(dir, "pipeline.xml");
        // The regular expression finds the "words" output and the closing outputs tag of the split
        // task, whatever the output's value and the whitespace between them, and puts split's
        // clean-up right after them.
        insertAfter(pipeline, "<output name=\"words\">[^<]*</output>\\s*</outputs>",
                    "<cleanup><remove>${results}/split-*.tmp</remove></cleanup>");
        insertAfter(pipeline, "<output name=\"counts\">[^<]*</output>\\s*</outputs>",
                    "<cleanup><remove successOnly=\"false\">${results}/count-any.tmp</remove>"
                    + "<remove>${results}/count-success.tmp</remove></cleanup>");
        // Adds the pipeline's always-run remove inside its existing last clean-up, which closes
        // just before the closing pipeline tag.
        replace(pipeline, "</cleanup>\\s*</pipeline>",
                "<remove successOnly=\"false\">${results}/pipeline-*.tmp</remove></cleanup></pipeline>");

        File results = new File(dir, "results");
        // The scratch files are made after the edits and before the run, so every clean-up has
        // something to remove when the pipeline starts.
        for (String name : SCRATCH_FILES)
        {
            FileUtils.touch(new File(results, name));
        }
        return dir;
    }

    @Test
    public void failingTaskFailsThePipelineAndItsDependantDoesNotRun() throws Exception
    {
        // The result's toString carries everything the program printed, so a failed check shows
        // the run's own output.
        assertEquals(failedRun.toString(), 1, failedRun.exitCode);
        assertThat(failedRun.output, containsString("Pipeline wordCount failed."));

        File results = new File(failed, "results");
        // words.txt is there because split succeeded; "top" depends on count's output and never
        // ran, so it has neither a final nor a working file.
        assertTrue(new File(results, "words.txt").exists());
        assertFalse(new File(results, "top-words.txt").exists());
        assertFalse(new File(results, "top-words.txt.pipetemp").exists());

        File log = new File(results, "workflow.log");
        assertEquals(Arrays.asList("split", "count"), startedTasks(log));
        assertThat(read(log), containsString("Reason: ProcessFailureException: Task count failed. Exit code = 3"));

        File summary = new File(results, "summary.txt");
        // The summary's whole text is the message, so a mismatch shows what was written.
        assertTrue(read(summary), read(summary).startsWith("Pipeline wordCount failed.\n"));
        assertThat(read(summary), containsString("\ncount\tProcessFailureException: Task count failed. Exit code = 3"));
        // The process's error output is shown under its failure.
        assertThat(read(summary), containsString(".error.\n\tbroken\n"));
        // Index 3 of a summary row is the job's status.
        assertEquals("failed", summaryRow(summary, "count")[3]);
        assertEquals("succeeded", summaryRow(summary, "split")[3]);

        // The error output of the process is in its error file.
        File[] errorFiles = new File(results, "jobs").listFiles((d, name) -> name.matches("count\\.\\d+\\.error"));
        assertEquals(1, errorFiles.length);
        // trim drops the newline that echo adds after "broken".
        assertEquals("broken", read(errorFiles[0]).trim());
    }

    @Test
    public void outputsOfTheFailedTaskAreRemovedUnlessNeverDelete() throws Exception
    {
        // The process wrote its output (under the working name) before failing.
        File results = new File(failed, "results");
        // sort wrote counts.txt.pipetemp before the exit, so its absence in the plain run shows
        // the failed task's output was removed.
        assertFalse(new File(results, "counts.txt.pipetemp").exists());
        assertFalse(new File(results, "counts.txt").exists());

        assertEquals(keptRun.toString(), 1, keptRun.exitCode);
        File keptResults = new File(kept, "results");
        File working = new File(keptResults, "counts.txt.pipetemp");
        assertTrue(working.exists());
        // sort keeps every line, so the kept working file having as many lines as words.txt shows
        // it holds the command's full output.
        assertEquals(read(new File(keptResults, "words.txt")).split("\n").length, read(working).split("\n").length);
        assertFalse(new File(keptResults, "counts.txt").exists());
        // The shell scripts of the tasks that ran are kept too.
        assertEquals(2, new File(keptResults, "temp").list((d, name) -> name.startsWith("pipelineshell_")).length);
    }

    @Test
    public void cleanUpsMarkedSuccessOnlyRunOnlyForSuccessAndNoneWithNeverDelete() throws Exception
    {
        File results = new File(failed, "results");
        // Plain run: split succeeded, so its clean-up removed split-*.tmp; count failed, so
        // count-any.tmp (successOnly false) went but count-success.tmp stayed; pipeline-*.tmp went
        // because that remove has successOnly false.
        assertFalse(new File(results, "split-1.tmp").exists());
        assertFalse(new File(results, "split-2.tmp").exists());
        assertFalse(new File(results, "count-any.tmp").exists());
        assertTrue(new File(results, "count-success.tmp").exists());
        assertFalse(new File(results, "pipeline-1.tmp").exists());
        assertFalse(new File(results, "pipeline-2.tmp").exists());
        // The pipeline's successOnly clean-up of the temporary directory; the scripts in it are gone.
        File temp = new File(results, "temp");
        // The pipeline failed, so its success-only removal of the temporary directory did not run;
        // the directory is left, but empty.
        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);

        // With --never-delete no clean-up ran at all, so all six scratch files remain.
        for (String name : SCRATCH_FILES)
        {
            assertTrue(name, new File(kept, "results/" + name).exists());
        }
    }

    /**
     * "count" fails on its first attempt and has three; "top" always fails and has two.
     */
    @Test
    public void attemptsRunAFailedTaskAgain() throws Exception
    {
        File dir = copyExample(tmp.newFolder());
        // Each attempt appends "run" to ${counts}.runs and goes on to count only when that file
        // has two lines or more: attempt 1 leaves one line, so the test fails, && stops and the
        // exit is non-zero; attempt 2 leaves two lines and the count runs.
        setExecutable(dir, "count-words.xml",
                      "echo run &gt;&gt; ${counts}.runs; test $(wc -l &lt; ${counts}.runs) -ge 2"
                      + " &amp;&amp; sort ${words} | uniq -c | sort -k1,1nr -k2,2 &gt; ${counts}");
        // "top" records each attempt and always exits with 1.
        setExecutable(dir, "first-lines.xml", "echo run &gt;&gt; ${output}.runs; exit 1");
        File pipeline = new File(dir, "pipeline.xml");
        // Three attempts are allowed, but count succeeds on its second, so the third is never
        // used.
        replace(pipeline, "<task name=\"count\" type=\"countWords\">", "<task name=\"count\" type=\"countWords\" attempts=\"3\">");
        replace(pipeline, "<task name=\"top\" type=\"firstLines\">", "<task name=\"top\" type=\"firstLines\" attempts=\"2\">");

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 1, result.exitCode);
        File results = new File(dir, "results");
        // ${counts} is expanded to the working name, hence the .pipetemp.runs file; two lines mean
        // exactly two attempts.
        assertEquals("run\nrun\n", read(new File(results, "counts.txt.pipetemp.runs")));
        assertTrue(new File(results, "counts.txt").exists());
        // top used both of its two attempts and then failed, which fails the whole run.
        assertEquals("run\nrun\n", read(new File(results, "top-words.txt.pipetemp.runs")));

        File summary = new File(results, "summary.txt");
        String[] count = summaryRow(summary, "count");
        assertEquals("succeeded", count[3]);
        // Index 4 of a summary row is the number of attempts made.
        assertEquals("2", count[4]);
        String[] top = summaryRow(summary, "top");
        assertEquals("failed", top[3]);
        assertEquals("2", top[4]);
    }
}
