/*
 * Writes its own meta data and pipeline into a temporary copy of examples/local and runs the
 * pipeline three times in that same directory through PipelineRuns. Each run is checked by its
 * exit code, and the later runs by what they print. The first run checks the files each
 * specialisation writes. The second run reuses those files to check that nothing runs again. The
 * third run edits the pipeline to check how a set identifier that cannot be found is reported.
 */
package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of the local example's task over the specialisations of the meta data: each active
 * specialisation runs the subtasks with its own variables in force, on its own copy of the
 * configuration, so one specialisation's values never reach another. The loop's own output is
 * one file for each active specialisation, so a second run finds it up to date.
 */
public class SpecialisationSetRunTest
{
    /**
     * The top-level lines is 3: alpha overrides it with 1, beta has no variables and keeps 3, and
     * gamma would use 2 but is inactive. So the expected outputs are ALPHA_TOP with one line,
     * BETA_TOP with three, and nothing for gamma.
     */
    private static final String META_DATA =
          "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<metadata xmlns='http://cancerresearchuk.org/workflow/meta'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://cancerresearchuk.org/workflow/meta"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/metadata-1.8.xsd'>\n"
        + "<mode>local</mode><pipeline>pipeline.xml</pipeline><tempDirectory>results/temp</tempDirectory>\n"
        + "<taskDirectories><directory>tasks</directory></taskDirectories>\n"
        + "<variables><inputFile>input.txt</inputFile><lines>3</lines></variables>\n"
        + "<specialisationSet>\n"
        + "<specialisation identifier='alpha'><variables><lines>1</lines></variables></specialisation>\n"
        + "<specialisation identifier='beta'/>\n"
        + "<specialisation identifier='gamma' active='false'><variables><lines>2</lines></variables></specialisation>\n"
        + "</specialisationSet>\n"
        + "</metadata>\n";

    /**
     * The subtask and the loop name the same path, so the loop's output is exactly the file each
     * specialisation writes. The tag is built from the loop variable sample; the assertions expect
     * "alpha top" to become ALPHA_TOP.
     */
    private static final String PIPELINE =
          "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<pipeline xmlns='http://cancerresearchuk.org/workflow/pipeline'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://cancerresearchuk.org/workflow/pipeline"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd'>\n"
        + "<name>perSample</name>\n"
        + "<variables><results>results</results></variables>\n"
        + "<tasks>\n"
        + "<specialisationSet name='samples' variableName='sample'>"
        + "<outputs><output name='tops'>${results}/${tag}.txt</output></outputs><subtasks>\n"
        + "<task name='top' type='firstLines'>"
        + "<inputs><input name='input'>${inputFile}</input></inputs>"
        + "<outputs><output name='output'>${results}/${tag}.txt</output></outputs>"
        + "<arguments><arg name='lines'>${lines}</arg></arguments></task>\n"
        + "</subtasks>"
        + "<extraLoopVariables><fileSystemFriendly name='tag' case='toUpper'>${sample} top</fileSystemFriendly>"
        + "</extraLoopVariables>"
        + "</specialisationSet>\n"
        + "</tasks>\n"
        + "</pipeline>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachSpecialisationRunsWithItsOwnVariables() throws Exception
    {
        // Results are cleared so that the listing below can only show files made by this run, and
        // the first run starts with nothing up to date.
        File dir = PipelineRuns.copy("examples/local", tmp.newFolder());
        FileUtils.deleteDirectory(new File(dir, "results"));
        FileUtils.writeStringToFile(new File(dir, "metadata.xml"), META_DATA, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"), PIPELINE, StandardCharsets.UTF_8);

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        File results = new File(dir, "results");
        // Only .txt files are kept, so anything else under results, such as the temp directory the
        // meta data names, is not compared.
        String[] made = results.list((d, name) -> name.endsWith(".txt"));
        // File.list gives no fixed order, so the names are sorted before comparing them with the
        // sorted expected list.
        Arrays.sort(made);
        assertEquals(result.toString(), Arrays.asList("ALPHA_TOP.txt", "BETA_TOP.txt"), Arrays.asList(made));
        assertEquals(1, FileUtils.readLines(new File(results, "ALPHA_TOP.txt"), StandardCharsets.UTF_8).size());
        assertEquals(3, FileUtils.readLines(new File(results, "BETA_TOP.txt"), StandardCharsets.UTF_8).size());
        assertFalse(new File(results, "GAMMA_TOP.txt").exists());

        // Same directory, unchanged inputs, and the outputs of the first run are still in place.
        result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 0, result.exitCode);
        // The test takes the absence of "head -n" from the printed output to mean that no subtask
        // command was run a second time.
        assertFalse(result.toString(), result.output.contains("head -n"));

        // The reason a loop task cannot be prepared is printed with the failure that wraps it.
        String pipeline = FileUtils.readFileToString(new File(dir, "pipeline.xml"), StandardCharsets.UTF_8);
        // The only change is the set identifier; the quoted name is still found once, so replace
        // alters just that attribute.
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"),
            pipeline.replace("name='samples'", "name='samples' setIdentifier='unknown'"), StandardCharsets.UTF_8);

        result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 1, result.exitCode);
        // The message quotes the identifier that was given, which shows the underlying reason
        // reached the output.
        assertTrue(result.toString(), result.output.contains("with the identifier \"unknown\"."));
    }
}
