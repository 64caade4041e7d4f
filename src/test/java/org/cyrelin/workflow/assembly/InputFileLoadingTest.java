/*
 * Tests loading and validation through the same three steps PipelineRunner uses, and checks the
 * errors each step reports. Every test writes its files into a temporary folder. The metaData and
 * pipeline helpers write metadata.xml and pipeline.xml there, both passing through write. load
 * then reads metadata.xml and follows it to the task directory and pipeline.xml. pipelineErrors
 * wraps load for tests that expect the pipeline to be rejected. The two Spring contexts and the
 * list of loaded-pipeline events are static and shared by all tests. The events list is cleared
 * before each test, and load leaves its configuration in an instance field so tests can check it
 * afterwards.
 */
package org.cyrelin.workflow.assembly;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.PipelineRunner;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.pipeline.AcquiredVariableDefinition;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.hamcrest.Matcher;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.xml.sax.SAXParseException;

/**
 * Loads meta data, task definitions and pipelines the way PipelineRunner does: the meta data
 * with the start-up context's MetaDataLoader, then the task definitions and the pipeline with
 * the TaskLoader and PipelineLoader of the local mode's context, on a PipelineConfig holding the
 * meta data and the variable "install". The task definitions of examples/local serve as the
 * task directory unless a test writes its own.
 */
public class InputFileLoadingTest
{
    private static final String META_HEAD =
        "<metadata xmlns=\"http://cancerresearchuk.org/workflow/meta\"\n"
        + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "  xsi:schemaLocation=\"http://cancerresearchuk.org/workflow/meta"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/metadata-1.8.xsd\">\n";

    private static final String PIPELINE_HEAD =
        "<pipeline xmlns=\"http://cancerresearchuk.org/workflow/pipeline\"\n"
        + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "  xsi:schemaLocation=\"http://cancerresearchuk.org/workflow/pipeline"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd\">\n";

    private static final String TASK_HEAD =
        "<task xmlns=\"http://cancerresearchuk.org/workflow/task\"\n"
        + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
        + "  xsi:schemaLocation=\"http://cancerresearchuk.org/workflow/task"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/task-1.8.xsd\">\n";

    /** The example task definitions: splitWords, countWords and firstLines. */
    private static final String EXAMPLE_TASKS = "${install}/examples/local/tasks";

    /** A task reading and writing values of its own: firstLines from "in" to "out". */
    private static final String FIRST_LINES =
        "<inputs><input name=\"input\">in</input></inputs>"
        + "<outputs><output name=\"output\">out</output></outputs>"
        + "<arguments><arg name=\"lines\">2</arg></arguments>";

    /**
     * Created once for the whole class and closed after all its tests have run.
     */
    private static ConfigurableApplicationContext startup;
    private static ConfigurableApplicationContext run;
    /**
     * Static because the listener is added once to the shared PipelineLoader; each pipeline it
     * announces is appended here.
     */
    private static final List<PipelineLoadedEvent> events = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by load after the meta data is read, so it is still there when a later step throws and
     * can be inspected by the test.
     */
    private PipelineConfig config;

    @BeforeClass
    public static void createContexts()
    {
        startup = ApplicationContextFactory.createStartupApplicationContext();
        run = ApplicationContextFactory.createApplicationContext("local");
        // The listener is attached to the same pipelineLoader bean that load uses, so every
        // successful load adds an event.
        run.getBean("pipelineLoader", PipelineLoader.class).addListener(events::add);
    }

    @AfterClass
    public static void closeContexts()
    {
        run.close();
        startup.close();
    }

    @Before
    public void forgetEvents()
    {
        // The list outlives each test, so it is emptied to make counts and emptiness checks apply
        // to the current test alone.
        events.clear();
    }

    /**
     * The pipeline path is relative to the meta data file and the task directories are expanded;
     * an external variables file relative to the pipeline feeds its variables, without
     * replacing the pipeline's own, and an optional one may be missing. Inputs taken from a
     * dependency are wired to the output they name, still unexpanded; the listeners are told.
     */
    @Test
    public void validFilesLoadIntoTheModel() throws Exception
    {
        // results is defined both here and in the pipeline; the pipeline's own value must win, so
        // "not used" must never appear in an expansion.
        write("settings.properties", "outDir=/data/run\nresults=not used\n");
        File metaFile = metaData(EXAMPLE_TASKS, "<variables><topWords>3</topWords></variables>");
        // absent.properties is never written; because it is marked not mandatory, loading must
        // still succeed.
        pipeline("<variables><results>${outDir}/results</results></variables>"
            + "<externalVariables><properties>settings.properties</properties>"
            + "<properties mandatory=\"false\">absent.properties</properties></externalVariables>"
            + "<tasks>"
            + "<task name=\"split\" type=\"splitWords\">"
            + "<inputs><input name=\"text\">input.txt</input></inputs>"
            + "<outputs><output name=\"words\">${results}/words.txt</output></outputs></task>"
            + "<task name=\"top\" type=\"firstLines\"><depends><task>split</task></depends>"
            + "<inputs><input name=\"input\" dependency=\"split\" reference=\"words\"/></inputs>"
            + "<outputs><output name=\"output\">${results}/top.txt</output></outputs>"
            + "<arguments><arg name=\"lines\">${topWords}</arg></arguments></task>"
            + "</tasks>");

        Pipeline pipeline = load(metaFile);

        assertEquals("loading", pipeline.getName());
        assertSame(pipeline, config.getPipelineDefinition());
        // The meta data records the absolute URI of the file it came from, which is how relative
        // paths such as pipeline.xml are resolved.
        assertEquals(metaFile.getAbsoluteFile().toURI(), config.getMetaData().getMetaFileURI());

        Task top = pipeline.getTask("top");
        assertEquals("firstLines", top.getDescriptor().getName());
        // These are the values wired into top's input from split's words output.
        List<String> wired = top.getInput("input").get(0).getAcquiredDefinitions().stream()
            .map(AcquiredVariableDefinition::getValue).collect(Collectors.toList());
        // The value is still the raw text of split's output, with ${results} unexpanded.
        assertEquals(List.of("${results}/words.txt"), wired);
        // ${results} becomes ${outDir}/results, and outDir comes from settings.properties as
        // /data/run. This gives /data/run/results/words.txt.
        assertEquals("/data/run/results/words.txt", config.formatString(wired.get(0)));
        // ${topWords} is taken from the meta data variables, where it is 3.
        assertEquals("3", config.formatString(top.getArgument("lines").getValue()));

        // A single load produces exactly one event, marked as the initial pipeline and carrying
        // the same configuration.
        assertEquals(1, events.size());
        assertTrue(events.get(0).isInitialPipeline());
        assertSame(config, events.get(0).getConfig());
    }

    /**
     * A document that breaks its schema is reported with its line, whichever of the three loaders
     * reads it, and with its file by the task and pipeline loaders, which find the files
     * themselves.
     */
    @Test
    public void schemaErrorsNameTheFileAndLine() throws Exception
    {
        File metaFile = write("bad-meta.xml", META_HEAD + "<pipeline>p.xml</pipeline>\n<colour>red</colour>\n</metadata>\n");
        try
        {
            // Called directly rather than through load, because the error must come from the meta
            // data step alone.
            startup.getBean(MetaDataLoader.class).loadMetaData(metaFile);
            fail("The meta data was read.");
        }
        catch (JAXBException e)
        {
            // The file is the one the caller gave; the error gives the line.
            assertParseError(e, null, 5);
        }

        // A task directory of the test's own, holding only the faulty definition.
        File tasks = tmp.newFolder("tasks");
        File taskFile = write("tasks/bad.xml", TASK_HEAD + "<name>bad</name>\n<colour>red</colour>\n</task>\n");
        try
        {
            // pipeline.xml has not been written yet; the failure must therefore come from the task
            // loader, before any pipeline is read.
            load(metaData(tasks.getPath(), ""));
            fail("The task definition was read.");
        }
        catch (TaskConfigurationException e)
        {
            assertEquals(1, e.getErrors().size());
            // Task errors are plain strings, so the file and line are checked as text.
            assertThat(e.getErrors().get(0), containsString(taskFile.toURI().toString()));
            assertThat(e.getErrors().get(0), containsString("line 5"));
        }

        // Written before the faulty pipeline, with the example tasks, so that the task step
        // succeeds and only the pipeline can fail.
        File metaOfBadPipeline = metaData(EXAMPLE_TASKS, "");
        File pipelineFile = write("pipeline.xml", PIPELINE_HEAD + "<name>bad</name>\n<colour>red</colour>\n</pipeline>\n");
        try
        {
            load(metaOfBadPipeline);
            fail("The pipeline was read.");
        }
        catch (JAXBException e)
        {
            // The system id must be the URI of pipeline.xml beside the meta data, which is where
            // the relative pipeline path resolves.
            assertParseError(e, pipelineFile, 5);
        }
    }

    @Test
    public void unknownTaskType() throws Exception
    {
        // noSuchTask matches no descriptor among the example tasks.
        pipeline("<tasks><task name=\"mystery\" type=\"noSuchTask\"/></tasks>");

        List<String> errors = pipelineErrors();
        assertEquals(1, errors.size());
        assertThat(errors.get(0), containsAll("mystery", "There is no task descriptor"));
    }

    @Test
    public void requiredInputOutputAndArgumentMissing() throws Exception
    {
        // Each task leaves out exactly one of the three things firstLines needs, so each should
        // give one distinct error.
        pipeline("<tasks>"
            + "<task name=\"noInput\" type=\"firstLines\">"
            + "<outputs><output name=\"output\">out</output></outputs>"
            + "<arguments><arg name=\"lines\">2</arg></arguments></task>"
            + "<task name=\"noOutput\" type=\"firstLines\">"
            + "<inputs><input name=\"input\">in</input></inputs>"
            + "<arguments><arg name=\"lines\">2</arg></arguments></task>"
            + "<task name=\"noArgument\" type=\"firstLines\">"
            + "<inputs><input name=\"input\">in</input></inputs>"
            + "<outputs><output name=\"output\">out</output></outputs></task>"
            + "</tasks>");

        List<String> errors = pipelineErrors();
        // Three errors rule out both repeated and extra errors for the three tasks.
        assertEquals("each reported once", 3, errors.size());
        assertThat(errors, hasItem(containsAll("noInput", "Required input \"input\" is undefined.")));
        assertThat(errors, hasItem(containsAll("noOutput", "Required output \"output\" is undefined.")));
        assertThat(errors, hasItem(containsAll("noArgument", "Required argument \"lines\" is undefined.")));
    }

    @Test
    public void undeclaredVariableInCommandLine() throws Exception
    {
        File tasks = tmp.newFolder("tasks");
        // ${text} is declared as an argument, but ${out} is declared nowhere, so only out should
        // be reported.
        write("tasks/echo.xml", TASK_HEAD + "<name>echo</name>"
            + "<program type=\"commandLine\"><executable>echo ${text} &gt; ${out}</executable></program>"
            + "<arguments><arg name=\"text\"/></arguments></task>");
        try
        {
            // No pipeline.xml exists at this point, so the error must come from checking the task
            // definition itself.
            load(metaData(tasks.getPath(), ""));
            fail("The task definition was accepted.");
        }
        catch (TaskConfigurationException e)
        {
            assertEquals(1, e.getErrors().size());
            assertThat(e.getErrors().get(0), containsAll("\"echo\"", "\"out\"", "not declared"));
        }
    }

    /**
     * A task file's XInclude reference is relative to the file.
     */
    @Test
    public void includeRelativeToTaskFile() throws Exception
    {
        File tasks = tmp.newFolder("tasks");
        // Written beside echo.xml rather than in the folder's root, so the include only succeeds
        // if href is resolved against the task file.
        write("tasks/words.txt", "Says some words.");
        write("tasks/echo.xml", TASK_HEAD + "<name>echo</name><description>"
            + "<xi:include xmlns:xi=\"http://www.w3.org/2001/XInclude\" href=\"words.txt\" parse=\"text\"/>"
            + "</description><program type=\"commandLine\"><executable>echo</executable></program></task>");
        // The pipeline uses echo, so the whole load can complete.
        pipeline("<tasks><task name=\"say\" type=\"echo\"/></tasks>");

        load(metaData(tasks.getPath(), ""));

        // The same shared taskLoader bean that load filled is asked for the descriptor.
        assertEquals("Says some words.", run.getBean("taskLoader", TaskLoader.class).getDescriptor("echo").getDescription());
    }

    @Test
    public void dependencyCycle() throws Exception
    {
        // FIRST_LINES supplies every input, output and argument, so the cycle is the only possible
        // error.
        pipeline("<tasks>"
            + "<task name=\"left\" type=\"firstLines\"><depends><task>right</task></depends>" + FIRST_LINES + "</task>"
            + "<task name=\"right\" type=\"firstLines\"><depends><task>left</task></depends>" + FIRST_LINES + "</task>"
            + "</tasks>");

        List<String> errors = pipelineErrors();
        // The cycle is reported once for each task in it.
        assertEquals(2, errors.size());
        assertThat(errors, hasItem(containsAll("left", "Cyclic dependency")));
        assertThat(errors, hasItem(containsAll("right", "Cyclic dependency")));
    }

    @Test
    public void missingMandatoryExternalVariablesFile() throws Exception
    {
        // properties with no mandatory attribute is taken as required here, and the file is never
        // written.
        pipeline("<externalVariables><properties>absent.properties</properties></externalVariables>"
            + "<tasks><task name=\"a\" type=\"firstLines\">" + FIRST_LINES + "</task></tasks>");

        List<String> errors = pipelineErrors();
        assertEquals(1, errors.size());
        // The expected URI lies in the temporary root, because the path is resolved against
        // pipeline.xml, which is written there.
        assertThat(errors.get(0), containsAll("Cannot read the external variables",
                                        new File(tmp.getRoot(), "absent.properties").toURI().toString()));
    }

    /**
     * A variable the pipeline's meta data structure requires is an error when the meta data
     * lacks it and the structure gives no default; with a default, the meta data takes it.
     */
    @Test
    public void metaDataLacksRequiredVariable() throws Exception
    {
        // sample has no default and the meta data does not define it, while genome has the default
        // hg38.
        pipeline("<metaDataStructure><variable name=\"sample\"/>"
            + "<variable name=\"genome\" default=\"hg38\"/></metaDataStructure>"
            + "<tasks><task name=\"a\" type=\"firstLines\">" + FIRST_LINES + "</task></tasks>");
        try
        {
            load(metaData(EXAMPLE_TASKS, ""));
            fail("The meta data was accepted.");
        }
        catch (MetaDataException e)
        {
            assertEquals(1, e.getErrors().size());
            // Only sample is reported; genome is not, because its default fills the gap.
            assertEquals("sample", e.getErrors().get(0).getVariable());
            assertThat(e.getErrors().get(0).getMessage(), containsString("required variable"));
        }
        // The default has been placed into the loaded meta data even though loading failed.
        assertEquals("hg38", config.getMetaData().getVariable("genome"));
        assertTrue("nothing is announced", events.isEmpty());
    }

    /**
     * Meta data written by the start-up MetaDataLoader, as the meta file creators write it, is
     * read back by the same loader.
     */
    @Test
    public void writtenMetaDataIsReadBack() throws Exception
    {
        MetaData written = new MetaData();
        written.setMode("local");
        written.setPipeline("pipeline.xml");
        written.getTaskDirectories().add("${install}/tasks");
        // The local mode's configuration is given maxCpuResources so that the round trip also
        // covers mode settings.
        written.getModeConfiguration("local", true).setVariable("maxCpuResources", "4");
        written.setVariable("sample", "S1");

        MetaDataLoader loader = startup.getBean(MetaDataLoader.class);
        File file = tmp.newFile("written.xml");
        try (OutputStream out = new FileOutputStream(file))
        {
            // Written with the loader's default charset, the same one reading back will use.
            loader.writeMetaData(written, out, MetaDataLoader.DEFAULT_CHARSET);
        }

        MetaData read = loader.loadMetaData(file);
        assertEquals("local", read.getMode());
        assertEquals("pipeline.xml", read.getPipeline());
        assertEquals(List.of("${install}/tasks"), read.getTaskDirectories());
        assertEquals("4", read.getModeConfiguration("local").get("maxCpuResources"));
        assertEquals("S1", read.getVariable("sample"));
    }

    /**
     * Loads the files as PipelineRunner does, leaving the configuration in {@link #config}.
     */
    private Pipeline load(File metaFile) throws Exception
    {
        // Step one: the meta data, read by the start-up context's loader.
        MetaData metaData = startup.getBean(MetaDataLoader.class).loadMetaData(metaFile);

        config = PipelineConfig.createConfigForInitialisation();
        config.setMetaData(metaData);
        // install is taken from the basedir system property, falling back to the working
        // directory. This lets ${install}/examples/local/tasks name the example task definitions.
        config.setVariable(PipelineRunner.INSTALL_VARIABLE,
                           new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsolutePath());

        TaskLoader taskLoader = run.getBean("taskLoader", TaskLoader.class);
        // The directories must be set before load, because they say where the descriptors come
        // from.
        taskLoader.setTaskDirectories(metaData.getTaskDirectories());
        taskLoader.load(config);

        // The pipeline is loaded last so that its tasks can be matched with the descriptors loaded
        // just before. When it succeeds, the listeners, including events, are told.
        return run.getBean("pipelineLoader", PipelineLoader.class).loadPipeline(config);
    }

    /**
     * Loads the pipeline written as pipeline.xml with the example task definitions and gives the
     * errors reported.
     */
    private List<String> pipelineErrors() throws Exception
    {
        try
        {
            load(metaData(EXAMPLE_TASKS, ""));
        }
        catch (PipelineConfigurationException e)
        {
            // A rejected pipeline must not have been announced to the listeners.
            assertTrue("nothing is announced", events.isEmpty());
            return e.getErrors().stream().map(Object::toString).collect(Collectors.toList());
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("The pipeline was accepted.");
        return null;
    }

    /**
     * Writes metadata.xml naming pipeline.xml and one task directory, followed by the given
     * content.
     */
    private File metaData(String taskDirectory, String content) throws IOException
    {
        // The content goes after taskDirectories, which is where callers add variables.
        return write("metadata.xml", META_HEAD + "<pipeline>pipeline.xml</pipeline>"
            + "<taskDirectories><directory>" + taskDirectory + "</directory></taskDirectories>"
            + content + "</metadata>");
    }

    private File pipeline(String content) throws IOException
    {
        // Every pipeline is named "loading", which validFilesLoadIntoTheModel checks.
        return write("pipeline.xml", PIPELINE_HEAD + "<name>loading</name>" + content + "</pipeline>");
    }

    private File write(String name, String content) throws IOException
    {
        // Names are relative to the temporary root, such as "tasks/bad.xml".
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Checks that a parse error giving the line, and naming the file unless that is null, is
     * among the causes of an exception.
     */
    private static void assertParseError(Throwable e, File file, int line)
    {
        // The parse error may be wrapped at any depth, so the whole cause chain is walked and the
        // first SAXParseException decides.
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException parseError = (SAXParseException) t;
                if (file != null)
                {
                    // The system id is compared as the file's URI string, the form the loaders
                    // report.
                    assertEquals(file.toURI().toString(), parseError.getSystemId());
                }
                assertEquals(line, parseError.getLineNumber());
                return;
            }
        }
        // The original exception is attached as the cause, so its full chain appears in the
        // report.
        throw new AssertionError("No parse error in " + e, e);
    }

    private static Matcher<String> containsAll(String... parts)
    {
        List<Matcher<? super String>> matchers = new ArrayList<>();
        for (String part : parts)
        {
            matchers.add(containsString(part));
        }
        // Every part must appear in the string, in any order.
        return allOf(matchers);
    }
}
