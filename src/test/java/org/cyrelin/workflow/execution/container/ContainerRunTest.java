package org.cyrelin.workflow.execution.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the container example (examples/containers): one task in a Docker container and one in a
 * Singularity container, with the engines' stand-ins in stubs/bin. The tasks read and write their
 * files only by the paths the containers see, so the results come back only if the paths were
 * remapped and mounted.
 */
public class ContainerRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PipelineRuns.Result runExample(File dir) throws IOException, InterruptedException
    {
        return runExample(dir, null);
    }

    private static PipelineRuns.Result runExample(File dir, Map<String, String> environment)
        throws IOException, InterruptedException
    {
        // getAbsolutePath resolves stubs/bin against the test's working directory, not the copied
        // example, so the run is given full paths to the programs.
        return PipelineRuns.run(dir, environment,
                "--docker", new File("stubs/bin/docker").getAbsolutePath(),
                "--singularity", new File("stubs/bin/singularity").getAbsolutePath(),
                "metadata.xml");
    }

    /**
     * The Docker task upper-cases the input through /work, the Singularity task numbers its
     * lines through /results; the final output is both, and the programs' versions are listed.
     */
    @Test
    public void dockerAndSingularityTasksRunThroughMappedPaths() throws Exception
    {
        File dir = PipelineRuns.copy("examples/containers", tmp.newFolder());

        PipelineRuns.Result result = runExample(dir);

        assertEquals(result.toString(), 0, result.exitCode);
        List<String> expected = new ArrayList<>();
        for (String line : FileUtils.readLines(new File(dir, "input.txt"), StandardCharsets.UTF_8))
        {
            // Each input line is upper-cased and numbered, right-aligned in three columns. A first
            // line "abc" becomes "  1: ABC".
            expected.add(String.format("%3d: %s", expected.size() + 1, line.toUpperCase(Locale.ROOT)));
        }
        assertEquals(expected, FileUtils.readLines(new File(dir, "results/numbered.txt"), StandardCharsets.UTF_8));
        // The command lines in the output show a quoted host path mounted with -v for Docker and
        // with --bind for Singularity.
        assertTrue(result.output, result.output.contains("run --rm -t --attach stdout --attach stderr -v \""));
        assertTrue(result.output, result.output.contains("exec --bind \""));
    }

    /** The first line of the summary about the job "number": its failure, if it failed. */
    private static String numberSummary(File dir) throws IOException
    {
        for (String line : FileUtils.readLines(new File(dir, "results/summary.txt"), StandardCharsets.UTF_8))
        {
            // The tab keeps other jobs whose names start with "number" from matching.
            if (line.startsWith("number\t"))
            {
                return line;
            }
        }
        // This is null when there is no row, and the assertTrue that follows then throws
        // NullPointerException.
        return null;
    }

    /**
     * The Singularity image is checked before its task runs: a missing one fails the task with the
     * code's message, and the task's output is never made. In mode lsf (with the stand-in LSF)
     * the task is not submitted, and the failure and the summary read as in local mode.
     */
    @Test
    public void missingSingularityImageFailsTheTask() throws Exception
    {
        File dir = PipelineRuns.copy("examples/containers", tmp.newFolder());
        // forceDelete throws if the image is already absent, so the copied example must contain
        // it.
        FileUtils.forceDelete(new File(dir, "images/text-tools.sif"));

        PipelineRuns.Result result = runExample(dir);

        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.output, result.output.contains(
                "MissingContainerException: SINGULARITY container images/text-tools.sif does not exist."));
        assertFalse(new File(dir, "results/numbered.txt").exists());
        String localSummary = numberSummary(dir);
        assertTrue(localSummary, localSummary.contains("MissingContainerException"));

        // The results are cleared so that the second run's summary is read, not the first's.
        FileUtils.deleteDirectory(new File(dir, "results"));
        String metaData = FileUtils.readFileToString(new File(dir, "metadata.xml"), StandardCharsets.UTF_8);
        // String.replace leaves the text unchanged when a marker is missing. Both markers must
        // appear in metadata.xml, or the second run stays local.
        FileUtils.writeStringToFile(new File(dir, "metadata.xml"), metaData.replace("<mode>local</mode>", "<mode>lsf</mode>")
                .replace("</taskDirectories>", "</taskDirectories><executionConfiguration><execution mode=\"lsf\">"
                         + "<pollingInterval>1</pollingInterval></execution></executionConfiguration>"), StandardCharsets.UTF_8);
        Map<String, String> lsf = new HashMap<>();
        // stubs/bin comes first on PATH, so its commands are found before any installed ones.
        lsf.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        lsf.put("LSF_STUB_DIR", tmp.newFolder("lsf-state").getPath());

        result = runExample(dir, lsf);

        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.output, result.output.contains(
                "MissingContainerException: SINGULARITY container images/text-tools.sif does not exist."));
        // Only one job is recorded, the Docker task's. The Singularity task failed before it was
        // submitted.
        assertEquals(1, new File(lsf.get("LSF_STUB_DIR"), "jobs").list().length);
        // The summary row must equal the local run's exactly.
        assertEquals(localSummary, numberSummary(dir));
    }

    /**
     * A program that exists only at a path inside the Docker container (/work is the working
     * directory there) has its version taken, so the version command ran in the container.
     */
    @Test
    public void versionsAreTakenInsideTheContainer() throws Exception
    {
        File dir = PipelineRuns.copy("examples/containers", tmp.newFolder());
        File program = new File(dir, "tools/count-words");
        FileUtils.writeStringToFile(program, "#!/bin/sh\necho \"count-words 1.4\"\n", StandardCharsets.US_ASCII);
        // The version command cannot run unless the file is executable, so this is asserted first.
        assertTrue(program.setExecutable(true));
        File descriptor = new File(dir, "tasks/upper-case.xml");
        String text = FileUtils.readFileToString(descriptor, StandardCharsets.UTF_8);
        // line="1" and group="1" take "1.4" from the script's only line, "count-words 1.4".
        FileUtils.writeStringToFile(descriptor, text.replace("</versions>",
                "<program name=\"count-words\"><executable>/work/tools/count-words --version</executable>"
                + "<extraction line=\"1\" group=\"1\">count-words (\\S+)</extraction></program></versions>"),
                StandardCharsets.UTF_8);

        PipelineRuns.Result result = runExample(dir);

        assertEquals(result.toString(), 0, result.exitCode);
        String versions = FileUtils.readFileToString(new File(dir, "results/versions.txt"), StandardCharsets.UTF_8);
        // MULTILINE lets ^ and $ match at every line, and " +" allows any number of spaces after
        // the colon.
        assertTrue(versions, Pattern.compile("^count-words: +1\\.4$", Pattern.MULTILINE).matcher(versions).find());
        assertTrue(versions, Pattern.compile("^nl: +\\S+$", Pattern.MULTILINE).matcher(versions).find());
    }
}
