package org.cyrelin.workflow;

import static org.cyrelin.workflow.LocalExampleFiles.copyExample;
import static org.cyrelin.workflow.LocalExampleFiles.read;
import static org.cyrelin.workflow.LocalExampleFiles.replace;
import static org.cyrelin.workflow.LocalExampleFiles.startedTasks;
import static org.cyrelin.workflow.LocalExampleFiles.summaryRow;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the local example through {@link PipelineRunner}, and checks when a second run reruns
 * tasks and when it leaves them be.
 */
public class LocalPipelineRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheExampleToItsOutputsAndWritesSummaryAndLog() throws Exception
    {
        // Each test copies the example into its own temporary folder, so runs never share results
        // or logs.
        File dir = copyExample(tmp.newFolder());

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);

        File results = new File(dir, "results");
        List<String> words = new ArrayList<String>();
        // Splitting on runs of non-letters gives an empty first token when the text starts with
        // one, so empty tokens are dropped. Case is lowered in Locale.ROOT so the result does not
        // depend on the default locale.
        for (String word : read(new File(dir, "input.txt")).split("[^A-Za-z]+"))
        {
            if (!word.isEmpty())
            {
                words.add(word.toLowerCase(Locale.ROOT));
            }
        }
        assertEquals(words, lines(new File(results, "words.txt")));
        // Lines are compared after lines() collapses whitespace, so only the count, one space and
        // the word matter, in this order.
        assertEquals(Arrays.asList("7 the", "4 dog", "4 fox", "3 a", "2 and"), lines(new File(results, "top-words.txt")));
        assertEquals(15, lines(new File(results, "counts.txt")).size());
        for (String name : results.list())
        {
            // No file ending ".pipetemp" may remain in the results folder after a successful run.
            assertFalse("Working file left: " + name, name.endsWith(".pipetemp"));
        }
        // The pipeline's clean-up (successOnly) removes the temporary directory after success.
        assertFalse(new File(results, "temp").exists());

        // Each job's standard output and error go to files in the job output directory.
        List<String> jobFiles = Arrays.asList(new File(results, "jobs").list());
        for (String task : new String[] { "split", "count", "top" })
        {
            // The names are task, a run of digits, then ".out" or ".error". The dots are escaped,
            // so "split.1.out" matches but "split1out" does not.
            assertTrue(jobFiles.toString(), jobFiles.stream().anyMatch(f -> f.matches(task + "\\.\\d+\\.out")));
            assertTrue(jobFiles.toString(), jobFiles.stream().anyMatch(f -> f.matches(task + "\\.\\d+\\.error")));
        }

        File summary = new File(results, "summary.txt");
        String summaryText = read(summary);
        // The summary must start with exactly these two lines, with "\n" line endings.
        assertTrue(summaryText, summaryText.startsWith("Pipeline wordCount succeeded.\n3 jobs ran: 3 succeeded, 0 failed.\n"));

        File log = new File(results, "workflow.log");
        List<String> logLines = lines(log);
        // The leading space makes the match fall after whatever starts each log line.
        assertThat(logLines.get(0), containsString(" Pipeline wordCount starting."));
        assertThat(logLines.get(logLines.size() - 1), containsString(" Pipeline wordCount succeeded."));
        // startedTasks gives the tasks in the order they started.
        assertEquals(Arrays.asList("split", "count", "top"), startedTasks(log));

        for (String task : new String[] { "split", "count", "top" })
        {
            // Only columns 1 to 4 of the summary row are checked: the task name, a numeric job id,
            // the state and "1".
            String[] row = summaryRow(summary, task);
            assertNotNull(summaryText, row);
            assertEquals(task, row[1]);
            assertTrue(row[2], row[2].matches("\\d+"));
            assertEquals("succeeded", row[3]);
            assertEquals("1", row[4]);
            // The log gives the same job id as the summary.
            assertThat(read(log), containsString(" Task " + task + " (job id " + row[2] + ") succeeded."));
        }
    }

    /**
     * A task runs when its outputs are missing or a newerThan relation of its pipeline finds an
     * output older than an input; a newer input alone does not make it run. A task whose
     * outputs or inputs are present does not run the tasks before it.
     */
    @Test
    public void secondRunsRerunOnlyTasksWithMissingOrOutdatedOutputs() throws Exception
    {
        File dir = copyExample(tmp.newFolder());
        File results = new File(dir, "results");
        File words = new File(results, "words.txt");
        File counts = new File(results, "counts.txt");
        File top = new File(results, "top-words.txt");
        File summary = new File(results, "summary.txt");

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");
        assertEquals(result.toString(), 0, result.exitCode);

        // Everything present, but the input of "top" newer than its output: no relation, no rerun.
        long past = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;
        // "count" is written one minute after "split" and "top". This makes the input of "top"
        // newer than its output, while "count" stays newer than its own input.
        assertTrue(words.setLastModified(past) && top.setLastModified(past) && counts.setLastModified(past + 60_000L));

        result = PipelineRuns.run(dir, "metadata.xml");
        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals(Collections.emptyList(), startedTasks(new File(results, "workflow.log")));
        assertTrue(read(summary), read(summary).startsWith("Pipeline wordCount succeeded.\n0 jobs ran:"));
        // Unchanged times show that no task rewrote its file.
        assertEquals(past, words.lastModified());
        assertEquals(past + 60_000L, counts.lastModified());
        assertEquals(past, top.lastModified());

        // The same files, with "top" saying its output must be newer than its input.
        replace(new File(dir, "pipeline.xml"), "<arguments>",
                "<relations><newerThan><output>output</output><input>input</input></newerThan></relations><arguments>");

        result = PipelineRuns.run(dir, "metadata.xml");
        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals(Arrays.asList("top"), startedTasks(new File(results, "workflow.log")));
        assertEquals(past, words.lastModified());
        assertEquals(past + 60_000L, counts.lastModified());
        // Only "top" was rewritten, so now it alone is later than "counts".
        assertTrue(top.lastModified() > past + 60_000L);

        // Missing outputs: "top" has neither output nor input, so "count" runs; "count" has its
        // input, so "split" does not.
        assertTrue(counts.delete() && top.delete());

        result = PipelineRuns.run(dir, "metadata.xml");
        assertEquals(result.toString(), 0, result.exitCode);
        assertEquals(Arrays.asList("count", "top"), startedTasks(new File(results, "workflow.log")));
        // "words.txt" keeps its old time, so "split" did not run.
        assertEquals(past, words.lastModified());
        assertTrue(counts.exists() && top.exists());
        assertNotNull(summaryRow(summary, "count"));
        assertNull(summaryRow(summary, "split"));
    }

    /**
     * Each line is trimmed and runs of whitespace become one space, so column padding does not
     * matter. Trailing empty lines are dropped by split. An empty file gives one empty string.
     */
    private static List<String> lines(File file) throws Exception
    {
        List<String> lines = new ArrayList<String>();
        for (String line : read(file).split("\n"))
        {
            lines.add(line.trim().replaceAll("\\s+", " "));
        }
        return lines;
    }
}
