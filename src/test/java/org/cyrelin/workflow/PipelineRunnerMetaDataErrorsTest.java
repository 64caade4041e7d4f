/*
 * Edits the local example's metadata.xml in a fresh copy to make it wrong, runs the program on it
 * in its own process, and checks exit status 1, the messages printed, and that no results
 * directory was made. One case repeats variables and expects one message for each repeated name in
 * the same output. The other adds an element the document does not allow and expects an
 * invalid-document message that names the element.
 */
package org.cyrelin.workflow;

import static org.cyrelin.workflow.LocalExampleFiles.copyExample;
import static org.cyrelin.workflow.LocalExampleFiles.replace;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A meta-data file with errors: every error is reported, nothing runs and the exit status is 1.
 */
public class PipelineRunnerMetaDataErrorsTest
{
    /**
     * A fresh folder for each test, so each edit starts from an unchanged copy.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void structuralErrorsAreAllReportedAndNothingRuns() throws Exception
    {
        File dir = copyExample(tmp.newFolder());
        File metaData = new File(dir, "metadata.xml");
        // Repeats inputFile among the top-level variables.
        replace(metaData, "<inputFile>input.txt</inputFile>", "<inputFile>input.txt</inputFile><inputFile>other.txt</inputFile>");
        // Repeats maxCpuResources among the local mode's variables; the example's mode is local.
        replace(metaData, "<maxCpuResources>2</maxCpuResources>", "<maxCpuResources>2</maxCpuResources><maxCpuResources>1</maxCpuResources>");

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 1, result.exitCode);
        assertThat(result.output, containsString("The meta-data file metadata.xml has errors:"));
        assertThat(result.output, containsString("Variable \"inputFile\" has been declared in the top level meta data more than once."));
        // Both messages appear in one output, so reporting does not stop at the first error.
        assertThat(result.output, containsString("There is more than one variable \"maxCpuResources\" in the configuration for mode \"local\"."));
        // No results directory means no task and no log writing began.
        assertFalse(new File(dir, "results").exists());
    }

    @Test
    public void invalidDocumentIsReportedAndNothingRuns() throws Exception
    {
        File dir = copyExample(tmp.newFolder());
        // An element the document does not allow, placed just after mode.
        replace(new File(dir, "metadata.xml"), "<mode>local</mode>", "<mode>local</mode><unknown/>");

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");

        assertEquals(result.toString(), 1, result.exitCode);
        assertThat(result.output, containsString("The meta-data file metadata.xml is not valid: "));
        // The validation message names the element that is not allowed.
        assertThat(result.output, containsString("unknown"));
        assertFalse(new File(dir, "results").exists());
    }
}
