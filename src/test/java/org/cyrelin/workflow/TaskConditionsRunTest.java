/*
 * Runs the local example with a pipeline whose task conditions read environment values passed to
 * PipelineRuns, then checks which result files were written. The first test covers the three
 * condition kinds: whenEqual, whenOn and whenDefined. It also checks that a task made optional
 * still runs when a task that runs needs it. The second test checks the same rule inside a
 * foreach, where a task marked runAlways depends on a task its condition makes optional.
 */
package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of the local example whose tasks have conditions: a task made optional is skipped
 * unless another task needs it, and one made required runs.
 */
public class TaskConditionsRunTest
{
    /**
     * split feeds count, which feeds top, while first and kept read split's words directly. The
     * conditions read T3_MODE and T3_FIRST through @{...}, which the tests supply in the run's
     * environment. ${inputFile} is not set here and is left to the example's metadata.xml.
     */
    private static final String PIPELINE =
          "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<pipeline xmlns='http://cancerresearchuk.org/workflow/pipeline'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://cancerresearchuk.org/workflow/pipeline"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd'>\n"
        + "<name>conditions</name>\n"
        + "<variables><results>results</results></variables>\n"
        + "<tasks>\n"
        + "<task name='split' type='splitWords'>"
        + "<inputs><input name='text'>${inputFile}</input></inputs>"
        + "<outputs><output name='words'>${results}/words.txt</output></outputs></task>\n"
        // Optional in quick mode, but needed by "top".
        + "<task name='count' type='countWords'><depends><task>split</task></depends>"
        + "<conditions><whenEqual taskBecomes='optional'><first>@{T3_MODE}</first><second>quick</second></whenEqual></conditions>"
        + "<inputs><input name='words' dependency='split'/></inputs>"
        + "<outputs><output name='counts'>${results}/counts.txt</output></outputs></task>\n"
        + "<task name='top' type='firstLines'><depends><task>count</task></depends>"
        + "<inputs><input name='input' dependency='count' reference='counts'/></inputs>"
        + "<outputs><output name='output'>${results}/top-words.txt</output></outputs>"
        + "<arguments><arg name='lines'>2</arg></arguments></task>\n"
        // Optional, as the switch is off, and needed by nothing.
        + "<task name='first' type='firstLines'><depends><task>split</task></depends>"
        + "<conditions><whenOn>@{T3_FIRST}</whenOn></conditions>"
        + "<inputs><input name='input' dependency='split' reference='words'/></inputs>"
        + "<outputs><output name='output'>${results}/first-words.txt</output></outputs>"
        + "<arguments><arg name='lines'>1</arg></arguments></task>\n"
        // Required, as the mode is defined.
        + "<task name='kept' type='firstLines'><depends><task>split</task></depends>"
        + "<conditions><whenDefined>@{T3_MODE}</whenDefined></conditions>"
        + "<inputs><input name='input' dependency='split' reference='words'/></inputs>"
        + "<outputs><output name='output'>${results}/kept.txt</output></outputs>"
        + "<arguments><arg name='lines'>1</arg></arguments></task>\n"
        + "</tasks>\n"
        + "</pipeline>\n";

    /** A loop whose run-always task depends on a task the switch makes optional. */
    private static final String LOOP =
          "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<pipeline xmlns='http://cancerresearchuk.org/workflow/pipeline'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://cancerresearchuk.org/workflow/pipeline"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd'>\n"
        + "<name>loop</name>\n"
        + "<variables><results>results</results></variables>\n"
        + "<tasks><foreach name='each' loopInput='text'>"
        + "<inputs><input name='text'>${name}.txt</input></inputs><subtasks>\n"
        + "<task name='split' type='splitWords'><conditions><whenOn>@{T3_FIRST}</whenOn></conditions>"
        + "<inputs><input name='text'>${name}.txt</input></inputs>"
        + "<outputs><output name='words'>${results}/words.txt</output></outputs></task>\n"
        + "<task name='count' type='countWords' runAlways='true'><depends><task>split</task></depends>"
        + "<inputs><input name='words' dependency='split'/></inputs>"
        + "<outputs><output name='counts'>${results}/counts.txt</output></outputs></task>\n"
        + "</subtasks><variables><var name='name' pattern='input'/></variables></foreach></tasks>\n"
        + "</pipeline>\n";

    /**
     * Each test gets a fresh folder, so the two runs never share a results directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void conditionsDecideWhichTasksRun() throws Exception
    {
        // Results are deleted so that the file checks below reflect only this run.
        File dir = PipelineRuns.copy("examples/local", tmp.newFolder());
        FileUtils.deleteDirectory(new File(dir, "results"));
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"), PIPELINE, StandardCharsets.UTF_8);

        Map<String, String> env = new HashMap<>();
        // "quick" matches the whenEqual on count, making it optional, and also makes T3_MODE
        // defined, which makes kept required.
        env.put("T3_MODE", "quick");
        // "no" leaves the whenOn switch off, so first becomes optional.
        env.put("T3_FIRST", "no");
        PipelineRuns.Result result = PipelineRuns.run(dir, env, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        File results = new File(dir, "results");
        // count was made optional but still ran, because top depends on it.
        assertTrue(result.toString(), new File(results, "counts.txt").exists());
        // The lines argument of top is 2, so two lines are expected.
        assertEquals(2, FileUtils.readLines(new File(results, "top-words.txt"), StandardCharsets.UTF_8).size());
        // first is optional and no task depends on it, so it is skipped.
        assertFalse(result.toString(), new File(results, "first-words.txt").exists());
        assertTrue(result.toString(), new File(results, "kept.txt").exists());
    }

    @Test
    public void runAlwaysTaskNeedsItsOptionalPrecedent() throws Exception
    {
        // A separate copy keeps this run apart from the first test.
        File dir = PipelineRuns.copy("examples/local", tmp.newFolder());
        FileUtils.deleteDirectory(new File(dir, "results"));
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"), LOOP, StandardCharsets.UTF_8);

        Map<String, String> env = new HashMap<>();
        // T3_MODE is not set here; only the switch is needed to make split optional.
        env.put("T3_FIRST", "no");
        PipelineRuns.Result result = PipelineRuns.run(dir, env, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // counts.txt can only be written from split's words, so its presence shows split ran
        // despite its condition.
        assertTrue(result.toString(), new File(dir, "results/counts.txt").exists());
    }
}
