package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineConfigurationError;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The extra variables of pipelines and tasks, read from pipeline XML, checked as the pipeline
 * loader checks tasks and gathered on the configuration by {@link TaskMonitor#afterCreation}.
 */
public class TaskMonitorExtraVariablesTest
{
    /**
     * A transformation named by class in the test pipelines.
     */
    public static class UpperCase implements Function<String, String>
    {
        @Override
        public String apply(String value)
        {
            // Locale.ROOT keeps the result the same whatever the default locale is.
            return value.toUpperCase(Locale.ROOT);
        }
    }

    private GenericApplicationContext context;
    private TaskControllerFactory controllerFactory;

    @Before
    public void setUp()
    {
        context = new GenericApplicationContext();
        // The transform with bean='reverse' finds this bean by its name. The cast gives the lambda
        // its String to String type.
        context.registerBean("reverse", Function.class, () -> (Function<String, String>) s -> new StringBuilder(s).reverse().toString());
        // Beans can only be fetched once the context has been refreshed.
        context.refresh();

        controllerFactory = new TaskControllerFactory();
        controllerFactory.setApplicationContext(context);
    }

    private PipelineConfigurationException check(Pipeline pipeline)
    {
        PipelineConfigurationException exception = new PipelineConfigurationException();
        for (Task task : pipeline.getTasks())
        {
            task.checkFundamentals(new HashMap<>(), exception, context);
        }
        return exception;
    }

    private PipelineConfig gather(Pipeline pipeline, String taskName) throws Exception
    {
        PipelineConfig config = PipelineConfig.createConfigForInitialisation();
        config.pushPipelineDefinition(pipeline);
        // The returned configuration is the monitor's own. The config passed in stays as it was,
        // as the test of later definitions shows.
        return PipelineXmlMonitor.create(controllerFactory, config, pipeline.getTask(taskName)).getConfiguration();
    }

    private static List<String> messages(List<PipelineConfigurationError> errors)
    {
        return errors.stream().map(PipelineConfigurationError::getMessage).collect(Collectors.toList());
    }

    /**
     * Every kind of extra variable, each expanding its value and then formatting it its own way.
     * A plain "set" variable is stored unexpanded, so it may use variables defined after it.
     */
    @Test
    public void eachKindFormatsItsExpandedValue() throws Exception
    {
        Pipeline pipeline = PipelineXmlMonitor.readPipeline(
              "<variables><bam>/data/run1/SampleA.sorted.bam</bam><label> Tumour #1 (a-b) </label></variables>"
            + "<tasks><task name='t' type='x'><extraVariables>"
            + "<set name='prefix'>${dir}/${base}</set>"
            + "<basename name='base' suffix='.bam'>${bam}</basename>"
            + "<basename name='file'>${bam}/</basename>"
            + "<dirname name='dir'>${bam}</dirname>"
            + "<dirname name='run' nameOnly='true'>${bam}</dirname>"
            + "<dirname name='parent' stripTrailing='true'>/data/run1//</dirname>"
            + "<dirname name='unstripped'>/data/run1/</dirname>"
            + "<replace name='sample' pattern='^(\\w+)\\.sorted$' replacement='id_$1'>${base}</replace>"
            + "<fileSystemFriendly name='safe'>${label}</fileSystemFriendly>"
            + "<fileSystemFriendly name='safeLower' case='toLower' extraChars='-' removeChars='#'>${label}</fileSystemFriendly>"
            + "<transform name='upper' class='" + UpperCase.class.getName() + "'>${base}</transform>"
            + "<transform name='reversed' bean='reverse'>${run}</transform>"
            + "</extraVariables></task></tasks>");

        PipelineConfigurationException problems = check(pipeline);
        // The messages are the assertion's text, so a failure shows what was reported.
        assertEquals(messages(problems.getErrors()).toString(), 0, problems.getErrors().size());

        PipelineConfig config = gather(pipeline, "t");

        assertEquals("/data/run1/SampleA.sorted", config.formatString("${prefix}"));
        assertEquals("SampleA.sorted", config.formatString("${base}"));
        // The trailing slash is dropped before the last part is taken, so "${bam}/" gives
        // SampleA.sorted.bam. The suffix '.bam' on "base" leaves SampleA.sorted.
        assertEquals("SampleA.sorted.bam", config.formatString("${file}"));
        assertEquals("/data/run1", config.formatString("${dir}"));
        assertEquals("run1", config.formatString("${run}"));
        // With stripTrailing, "/data/run1//" loses its slashes before its last part goes:
        // /data/run1, then /data. Without it, "/data/run1/" gives /data/run1.
        assertEquals("/data", config.formatString("${parent}"));
        assertEquals("/data/run1", config.formatString("${unstripped}"));
        assertEquals("id_SampleA", config.formatString("${sample}"));
        // From " Tumour #1 (a-b) ", the outer spaces go and the inner ones become '_'. '#', '(',
        // ')' and '-' are dropped. In safeLower, extraChars keeps '-' and the result is
        // lower-cased.
        assertEquals("Tumour_1_ab", config.formatString("${safe}"));
        assertEquals("tumour_1_a-b", config.formatString("${safeLower}"));
        assertEquals("SAMPLEA.SORTED", config.formatString("${upper}"));
        // ${run} is itself an immediate variable, "run1", so the bean reverses it to "1nur".
        assertEquals("1nur", config.formatString("${reversed}"));

        // The immediate kinds are stored expanded, the plain kind as written.
        assertEquals("SampleA.sorted", config.getVariable("base"));
        assertEquals("${dir}/${base}", config.getVariable("prefix"));
    }

    /**
     * The pipeline's variables come first, then those of the tasks depended on (depth first),
     * then the task's own, each later one replacing an earlier one of the same name. The plain
     * values of every task are set before any immediate value is expanded, so an immediate
     * variable of a task depended on sees the plain values of the task that depends on it. Tasks
     * not depended on contribute nothing, and the configuration the monitor was made from is
     * left unchanged.
     */
    @Test
    public void laterDefinitionsWinAndImmediateValuesSeeEveryPlainOne() throws Exception
    {
        Pipeline pipeline = PipelineXmlMonitor.readPipeline(
              "<extraVariables><set name='who'>pipeline</set><set name='where'>pipeline</set>"
            + "<set name='what'>pipeline</set></extraVariables>"
            + "<tasks>"
            + "<task name='first' type='x'><extraVariables><set name='where'>first</set>"
            + "<set name='what'>first</set><basename name='seen'>/in/${who}</basename></extraVariables></task>"
            + "<task name='second' type='x'><depends><task>first</task></depends>"
            + "<extraVariables><set name='what'>second</set><set name='who'>second</set></extraVariables></task>"
            + "<task name='other' type='x'><extraVariables><set name='where'>other</set>"
            + "<set name='only'>other</set></extraVariables></task>"
            + "</tasks>");

        PipelineConfig base = PipelineConfig.createConfigForInitialisation();
        base.pushPipelineDefinition(pipeline);
        PipelineConfig config = PipelineXmlMonitor.create(controllerFactory, base, pipeline.getTask("second"))
                .getConfiguration();

        // For "what", the pipeline sets it, then first, and second's own value wins. For "where",
        // second sets none, so first's replaces the pipeline's.
        assertEquals("second", config.formatString("${what}"));
        assertEquals("first", config.formatString("${where}"));
        // "seen" belongs to first but is expanded after second's plain values are set, so
        // /in/${who} becomes /in/second and gives "second".
        assertEquals("second", config.formatString("${seen}"));
        // With NOTHING, an undefined variable formats as "", so "only", from the task not depended
        // on, is absent.
        assertEquals("", config.formatString("${only}", MissingVariableBehaviour.NOTHING));

        assertEquals("", base.formatString("${what}", MissingVariableBehaviour.NOTHING));

        // Gathered for first alone, "who" keeps the pipeline's value.
        assertEquals("pipeline", gather(pipeline, "first").formatString("${seen}"));
    }

    /**
     * Problems with extra variables are found when the task is checked: a name given twice,
     * and transformations that cannot be made or are not string functions.
     */
    @Test
    public void problemsAreReportedWhenTheTaskIsChecked() throws Exception
    {
        Pipeline pipeline = PipelineXmlMonitor.readPipeline(
              "<tasks><task name='t' type='x'><extraVariables>"
            + "<set name='twice'>a</set><set name='twice'>b</set><basename name='twice'>c</basename>"
            + "<transform name='noClass' class='org.example.NoSuchTransformation'>v</transform>"
            + "<transform name='notFunction' class='java.lang.StringBuilder'>v</transform>"
            + "<transform name='noBean' bean='nosuchbean'>v</transform>"
            + "<transform name='nothing'>v</transform>"
            + "</extraVariables></task></tasks>");

        List<String> errors = messages(check(pipeline).getErrors());

        // Seven entries give five errors. The three entries named "twice", though of two kinds,
        // give one error. The other four give one each, in the order written.
        assertEquals(errors.toString(), 5, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("\"twice\""));
        assertTrue(errors.get(1), errors.get(1).contains("org.example.NoSuchTransformation"));
        // StringBuilder exists but does not implement Function, so the message names the interface
        // needed.
        assertTrue(errors.get(2), errors.get(2).contains("java.util.function.Function"));
        assertTrue(errors.get(3), errors.get(3).contains("nosuchbean"));
        assertTrue(errors.get(4), errors.get(4).contains("neither a class nor a bean"));
    }
}
