/*
 * Drives a small creator end to end: it loads a samples meta-data file, copies its "samples"
 * specialisation set into a new meta data for pipeline "new.xml", compresses the shared variables
 * and writes the result. The test then reads that file back through the program's own loader. It
 * also checks that the mode and cluster options given on the command line survive the round trip.
 */
package org.cyrelin.workflow.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.cyrelin.workflow.assembly.MetaDataLoader;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A meta-data file made by a small creator, read back by the program's loader.
 */
public class AbstractMetaFileCreatorTest
{
    /**
     * Takes the specialisation set "samples" from a meta-data file and writes a new meta-data
     * file for the pipeline "new.xml" with it; the arguments are the two files.
     */
    static class SamplesMetaFileCreator extends AbstractMetaFileCreator
    {
        @Override
        protected int doRun(CommandLine commandLine) throws Throwable
        {
            // The arguments left after the options are the file to read first and the file to
            // write second; with fewer than two, the indexing here throws.
            String[] files = commandLine.getArgs();
            MetaData samples = appContext.getBean(MetaDataLoader.class).loadMetaData(new File(files[0]));
            SpecialisationSet set = samples.getSpecialisationSet("samples");

            metaData.setPipeline("new.xml");
            metaData.getSpecialisationSets().add(set);
            // This runs after the set has been added to the meta data, and names both variables.
            // In the written file, "genome", which is equal in both specialisations, is lifted
            // out, while "sample" stays in each one.
            compressSpecialisationVariables(set, "sample", "genome");

            // Try-with-resources closes the stream before doRun returns 0, so the file is complete
            // when the test loads it.
            try (OutputStream out = new FileOutputStream(files[1]))
            {
                write(out);
            }
            return 0;
        }

        @Override
        public void printUsage(PrintWriter pw)
        {
            pw.println("SamplesMetaFileCreator [<options>] <samples meta data> <new meta data>");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesMetaDataTheLoaderReads() throws Exception
    {
        File made = new File(tmp.getRoot(), "made.xml");

        // -m, -q and --max-jobs come back as the mode, the lsf queue and the lsf job limit
        // asserted below; the last two arguments are the two files.
        int status = new SamplesMetaFileCreator().run(new String[] {
            "-m", "lsf", "-q", "short", "--max-jobs", "7",
            "src/test/resources/org/cyrelin/workflow/tools/samples-meta.xml", made.getPath() });

        assertEquals(0, status);
        MetaData metaData;
        // The loader comes from a startup context of its own, closed once the file is read.
        try (ConfigurableApplicationContext context = ApplicationContextFactory.createStartupApplicationContext())
        {
            metaData = context.getBean(MetaDataLoader.class).loadMetaData(made);
        }
        assertEquals("new.xml", metaData.getPipeline());
        assertEquals("lsf", metaData.getMode());
        assertEquals(Arrays.asList("${install}/tasks", AbstractMetaFileCreator.WORKFLOW_TOOLS_TASK_DIRECTORY),
                     metaData.getTaskDirectories());
        assertEquals("short", metaData.getModeConfiguration("lsf").get(AbstractMetaFileCreator.CLUSTER_MODE_QUEUE));
        assertEquals("7", metaData.getModeConfiguration("lsf").get(AbstractMetaFileCreator.CLUSTER_MODE_MAX_JOBS));
        assertEquals("4", metaData.getModeConfiguration("local").get(AbstractMetaFileCreator.LOCAL_MODE_CPUS));

        // The genome, the same in every specialisation, moves up to the meta data.
        assertEquals("hg38", metaData.getVariable("genome"));
        assertNull(metaData.getVariable("sample"));
        SpecialisationSet samples = metaData.getSpecialisationSet("samples");
        assertEquals(2, samples.getSpecialisations().size());
        assertEquals("B", samples.getSpecialisations().get(1).getVariable("sample"));
        assertNull(samples.getSpecialisations().get(1).getVariable("genome"));
    }
}
