/*
 * Runs a two-task pipeline in local mode and checks three meta data settings from what the run
 * leaves behind. The test copies the example, writes a task and a pipeline, and edits the meta
 * data before the run. The pipeline runs the stamp task twice, into a.txt and b.txt. Afterwards
 * the test checks the recorded times, the summary's elapsed times and the job output directory.
 */
package org.cyrelin.workflow.local;

import static org.cyrelin.workflow.LocalExampleFiles.copyExample;
import static org.cyrelin.workflow.LocalExampleFiles.read;
import static org.cyrelin.workflow.LocalExampleFiles.replace;
import static org.cyrelin.workflow.LocalExampleFiles.summaryRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings of the local mode in the meta data: maxCpuResources, jobDelay and
 * outputDirectory.
 */
public class LocalTaskRunnerSettingsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two independent tasks, each a process of one second, with one processor, a delay of two
     * seconds after each process and the output and error files of the processes in a
     * directory of their own.
     */
    @Test
    public void processesShareTheProcessorsAndAreFollowedByTheDelay() throws Exception
    {
        File dir = copyExample(tmp.newFolder());
        // The command writes a time before and after a one-second sleep, so each output file holds
        // one process's span; the redirects are escaped as &gt; to stay valid XML.
        FileUtils.writeStringToFile(new File(dir, "tasks/stamp.xml"),
            "<task xmlns=\"http://cancerresearchuk.org/workflow/task\"\n"
            + "      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "      xsi:schemaLocation=\"http://cancerresearchuk.org/workflow/task http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/task-1.8.xsd\">\n"
            + "    <name>stamp</name>\n"
            + "    <program type=\"commandLine\">\n"
            + "        <executable>date +%s%N &gt; ${times}; sleep 1; date +%s%N &gt;&gt; ${times}</executable>\n"
            + "    </program>\n"
            + "    <outputs><output name=\"times\"/></outputs>\n"
            + "</task>\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "stamps.xml"),
            "<pipeline xmlns=\"http://cancerresearchuk.org/workflow/pipeline\"\n"
            + "          xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "          xsi:schemaLocation=\"http://cancerresearchuk.org/workflow/pipeline http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd\">\n"
            + "    <name>stamps</name>\n"
            + "    <tasks>\n"
            + "        <task name=\"a\" type=\"stamp\"><outputs><output name=\"times\">a.txt</output></outputs></task>\n"
            + "        <task name=\"b\" type=\"stamp\"><outputs><output name=\"times\">b.txt</output></outputs></task>\n"
            + "    </tasks>\n"
            + "</pipeline>\n", StandardCharsets.UTF_8);
        File metaData = new File(dir, "metadata.xml");
        replace(metaData, "<pipeline>pipeline.xml</pipeline>", "<pipeline>stamps.xml</pipeline>");
        // The three settings go in place of the example's limit of 2, so one processor means the
        // two independent tasks cannot run together.
        replace(metaData, "<maxCpuResources>2</maxCpuResources>",
                "<maxCpuResources>1</maxCpuResources><jobDelay>2</jobDelay><outputDirectory>results/local-jobs</outputDirectory>");

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);

        // maxCpuResources: the processes did not run at the same time.
        long[] a = times(new File(dir, "a.txt"));
        long[] b = times(new File(dir, "b.txt"));
        // Two spans are apart when one ends at or before the other starts; for example, 100-200
        // and 200-300 pass because equal ends are allowed.
        assertTrue(a[0] + "-" + a[1] + " and " + b[0] + "-" + b[1] + " overlap", a[1] <= b[0] || b[1] <= a[0]);

        // jobDelay: a job ends two seconds after its process.
        File summary = new File(dir, "results/summary.txt");
        for (String job : new String[] { "a", "b" })
        {
            String elapsed = summaryRow(summary, job)[5];
            // The string comparison works because the field is zero-padded hh:mm:ss; one second of
            // process plus two of delay gives at least 00:00:03.
            assertTrue(job + " took " + elapsed, elapsed.compareTo("00:00:03") >= 0);
        }

        // outputDirectory: instead of the meta data's job output directory.
        String[] jobFiles = new File(dir, "results/local-jobs").list();
        // Two jobs, each with an output and an error file, give the four files expected.
        assertEquals(String.join(" ", jobFiles), 4, jobFiles.length);
        // The default job directory must not appear once outputDirectory is set.
        assertFalse(new File(dir, "results/jobs").exists());
    }

    private static long[] times(File file) throws Exception
    {
        // The trim drops the trailing newline, so a correct file splits into exactly two lines.
        String[] lines = read(file).trim().split("\n");
        assertEquals(2, lines.length);
        return new long[] { Long.parseLong(lines[0]), Long.parseLong(lines[1]) };
    }
}
