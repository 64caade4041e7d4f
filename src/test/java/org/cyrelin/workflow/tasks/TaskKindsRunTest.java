package org.cyrelin.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs pipelines with Java, Groovy, external Java, looping and inner pipeline tasks and reads
 * what the tasks made.
 */
public class TaskKindsRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The example runs the tools' mkdir (a Java task), a Groovy script in a loop over files, the
     * tools' link in a loop over a table's rows, a loop over the meta data's specialisations, and
     * an inner pipeline, under a condition, that runs the tools' checksums as an external Java
     * program.
     */
    @Test
    public void exampleRunsEveryKind() throws Exception
    {
        File dir = PipelineRuns.copy("examples/kinds", tmp.newFolder());

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        File results = new File(dir, "results");
        for (String text : new String[] { "fox", "tyger" })
        {
            String original = read(new File(dir, "texts/" + text + ".txt"));
            assertEquals(original.toUpperCase(), read(new File(results, "upper/" + text + ".txt")));
        }

        // isSameFile checks that the link task's outputs resolve to the upper-case files
        // themselves, not to copies with equal content.
        assertTrue(Files.isSameFile(new File(results, "first.txt").toPath(), new File(results, "upper/fox.txt").toPath()));
        assertTrue(Files.isSameFile(new File(results, "third.txt").toPath(), new File(results, "upper/tyger.txt").toPath()));
        assertFalse("The table's filter leaves out the second row.", new File(results, "second.txt").exists());

        assertEquals("Hello\n", read(new File(results, "greeting-english.txt")));
        assertEquals("Bonjour\n", read(new File(results, "greeting-french.txt")));

        // The format is md5sum's: 32 hex digits, two spaces, then the file name, with fox before
        // tyger.
        assertEquals(md5(new File(results, "upper/fox.txt")) + "  fox.txt\n"
                     + md5(new File(results, "upper/tyger.txt")) + "  tyger.txt\n",
                     read(new File(results, "upper.md5")));
    }

    /**
     * Loops limited by a variable, with extra loop variables, a table with its own separator, a
     * blank row, a column number and an excluding filter; and the memory variables of an external
     * Java program.
     */
    @Test
    public void loopOptionsAndJavaMemory() throws Exception
    {
        File dir = PipelineRuns.copy("src/test/resources/org/cyrelin/workflow/tasks/loops", tmp.newFolder());

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        Set<String> expected = new TreeSet<>(Arrays.asList(
                "limited-1-11.txt", "limited-2-22.txt", "row-1-one-r1.txt", "row-3-three-r3.txt", "memory.txt"));
        // Only .txt files are compared, so other files in results do not count.
        Set<String> written = new TreeSet<>(Arrays.asList(new File(dir, "results").list((d, name) -> name.endsWith(".txt"))));
        assertEquals(result.toString(), expected, written);
        // 524288 is the 512 MB heap in KB (512 * 1024).
        assertEquals("-Xms512m -Xmx512m 524288 512 1\n", read(new File(dir, "results/memory.txt")));
    }

    /**
     * A second filter on the same column applies its own value: the rows with id 2 and id 3 are
     * both left out.
     */
    @Test
    public void twoFiltersOnOneColumnBothApply() throws Exception
    {
        File dir = PipelineRuns.copy("src/test/resources/org/cyrelin/workflow/tasks/loops", tmp.newFolder());
        File pipeline = new File(dir, "pipeline.xml");
        // The second filter goes inside the existing filters element. It also targets column 1 and
        // excludes the value 3.
        FileUtils.writeStringToFile(pipeline, read(pipeline).replace("</filters>",
                "<filter columnNumber=\"1\" exclude=\"true\">3</filter></filters>"), StandardCharsets.UTF_8);

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        assertTrue(result.toString(), new File(dir, "results/row-1-one-r1.txt").exists());
        assertFalse(result.toString(), new File(dir, "results/row-3-three-r3.txt").exists());
    }

    @Test
    public void loopWithNoIterationsFailsWhenAsked() throws Exception
    {
        File dir = PipelineRuns.copy("src/test/resources/org/cyrelin/workflow/tasks/loops", tmp.newFolder());

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata-no-iterations.xml");

        // A loop with no iterations fails its task, and the run exits with code 1.
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.output.contains("Task none failed: The loop has no iterations."));
    }

    /**
     * A Groovy script missing from every task directory, the last of them a folder, is reported
     * as not found.
     */
    @Test
    public void missingGroovyScriptIsReported() throws Exception
    {
        File dir = PipelineRuns.copy("examples/kinds", tmp.newFolder());
        new File(dir, "tasks/UpperCase.groovy").delete();
        File metaData = new File(dir, "metadata.xml");
        // Every tasks entry is removed and one is added at the end, so every other directory is
        // searched before tasks.
        String text = read(metaData).replace("<directory>tasks</directory>", "")
                .replace("</taskDirectories>", "<directory>tasks</directory></taskDirectories>");
        FileUtils.writeStringToFile(metaData, text, StandardCharsets.UTF_8);

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.output.contains("Cannot locate the Groovy script UpperCase.groovy"));
    }

    private static String read(File file) throws Exception
    {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static String md5(File file) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // Signum 1 keeps a digest whose first bit is set from turning negative. %032x pads with
        // zeros, so a digest starting with byte 0x0f prints as "0f…".
        return String.format("%032x", new BigInteger(1, digest));
    }
}
