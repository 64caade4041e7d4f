package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineConfigurationError;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.tasks.AbstractTaskController;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The conditions of tasks read from pipeline XML, turned into controllers by the
 * {@link TaskControllerFactory} when {@link TaskMonitor#afterCreation} runs, deciding before
 * execution whether the task is required (runs) or optional (may be skipped).
 */
public class TaskConditionControllersTest
{
    /**
     * A controller named by class, which never lets its task run.
     */
    public static class NeverRun extends AbstractTaskController
    {
        @Override
        public boolean beforeExecution(TaskMonitor taskMonitor)
        {
            // Always false, so "controlled" never runs, even though its whenOn is true.
            return false;
        }
    }

    /**
     * Passing this as a value leaves the variable undefined in runs.
     */
    private static final String UNDEFINED = null;

    private GenericApplicationContext context;
    private TaskControllerFactory controllerFactory;
    private Pipeline pipeline;

    @Before
    public void setUp() throws Exception
    {
        // An empty context, refreshed before the factory is given it.
        context = new GenericApplicationContext();
        context.refresh();
        controllerFactory = new TaskControllerFactory();
        controllerFactory.setApplicationContext(context);

        // Every task has type 'x', because only its conditions, extra variables and controller are
        // used here.
        pipeline = PipelineXmlMonitor.readPipeline("<tasks>"
            + task("on", "<whenOn>${s}</whenOn>")
            + task("onOptional", "<whenOn taskBecomes='optional'>${s}</whenOn>")
            + task("off", "<whenOff>${s}</whenOff>")
            + task("offRequired", "<whenOff taskBecomes='required'>${s}</whenOff>")
            + task("equal", "<whenEqual><first>${aligner}</first><second>bwa</second></whenEqual>")
            + task("equalAnyCase", "<whenEqual caseSensitive='false'><first>${aligner}</first><second>bwa</second></whenEqual>")
            + task("equalEmpty", "<whenEqual><first>${aligner}</first><second></second></whenEqual>")
            + task("notEqual", "<whenNotEqual><first>${aligner}</first><second>bwa</second></whenNotEqual>")
            + task("notEqualRequired", "<whenNotEqual taskBecomes='required'><first>${aligner}</first><second>bwa</second></whenNotEqual>")
            + task("defined", "<whenDefined>${adapters}</whenDefined>")
            + task("definedOrEmpty", "<whenDefined emptyIsDefined='true'>${adapters}</whenDefined>")
            + task("notDefined", "<whenNotDefined>${adapters}</whenNotDefined>")
            + task("notDefinedRequired", "<whenNotDefined taskBecomes='required'>${adapters}</whenNotDefined>")
            + task("both", "<whenOn>${s}</whenOn><whenDefined>${adapters}</whenDefined>")
            + "<task name='onExtra' type='x'><extraVariables><basename name='tool'>${path}</basename></extraVariables>"
            + "<conditions><whenEqual><first>${tool}</first><second>bwa</second></whenEqual></conditions></task>"
            + "<task name='optionalWhen' type='x' optionalWhen='${skip}'/>"
            + "<task name='controlled' type='x' controllerClass='" + NeverRun.class.getName() + "'>"
            + "<conditions><whenOn>true</whenOn></conditions></task>"
            + task("blank", "<whenOn> </whenOn><whenDefined/>")
            + task("noSecond", "<whenNotEqual><first>a</first></whenNotEqual>")
            + "</tasks>");
    }

    private static String task(String name, String conditions)
    {
        return "<task name='" + name + "' type='x'><conditions>" + conditions + "</conditions></task>";
    }

    /**
     * Creates a monitor for the task with the variables given and asks its controller whether
     * the task is to run.
     * @param nameValues Variable names and values in turn; a null value leaves the variable
     * undefined.
     */
    private boolean runs(String taskName, String... nameValues) throws Throwable
    {
        PipelineConfig config = PipelineConfig.createConfigForInitialisation();
        config.pushPipelineDefinition(pipeline);
        // Names and values come in pairs; an odd count fails on the last name.
        for (int i = 0; i < nameValues.length; i += 2)
        {
            config.setVariable(nameValues[i], nameValues[i + 1]);
        }
        PipelineXmlMonitor monitor = PipelineXmlMonitor.create(controllerFactory, config, pipeline.getTask(taskName));
        return monitor.getTaskController().beforeExecution(monitor);
    }

    private String decisions(String variable, String value, String... taskNames) throws Throwable
    {
        StringBuilder result = new StringBuilder();
        for (String name : taskNames)
        {
            // This builds text such as "on=true onOptional=false", in the order of the names
            // given.
            result.append(name).append('=').append(runs(name, variable, value)).append(' ');
        }
        return result.toString().trim();
    }

    private List<String> checkErrors(String taskName)
    {
        PipelineConfigurationException exception = new PipelineConfigurationException();
        // An empty map and a fresh exception collect only this task's problems.
        pipeline.getTask(taskName).checkFundamentals(new HashMap<>(), exception, context);
        return exception.getErrors().stream().map(PipelineConfigurationError::getMessage).collect(Collectors.toList());
    }

    /**
     * A switch is on only for "true" in any case; anything else, an undefined variable
     * included, is off. whenOn makes the task required when on, whenOff optional when off,
     * and taskBecomes turns the outcome round.
     */
    @Test
    public void switches() throws Throwable
    {
        String[] tasks = { "on", "onOptional", "off", "offRequired" };
        assertEquals("on=true onOptional=false off=true offRequired=false", decisions("s", "true", tasks));
        assertEquals("on=true onOptional=false off=true offRequired=false", decisions("s", "TRUE", tasks));
        // "yes" does not count as on; only "true" in any case does.
        assertEquals("on=false onOptional=true off=false offRequired=true", decisions("s", "yes", tasks));
        assertEquals("on=false onOptional=true off=false offRequired=true", decisions("s", UNDEFINED, tasks));
    }

    /**
     * Both values are expanded and compared, with case unless caseSensitive is false; an
     * undefined variable counts as empty. whenEqual makes the task required when equal,
     * whenNotEqual optional when different.
     */
    @Test
    public void equality() throws Throwable
    {
        String[] tasks = { "equal", "equalAnyCase", "equalEmpty", "notEqual", "notEqualRequired" };
        assertEquals("equal=true equalAnyCase=true equalEmpty=false notEqual=true notEqualRequired=false",
                     decisions("aligner", "bwa", tasks));
        assertEquals("equal=false equalAnyCase=true equalEmpty=false notEqual=false notEqualRequired=true",
                     decisions("aligner", "BWA", tasks));
        assertEquals("equal=false equalAnyCase=false equalEmpty=false notEqual=false notEqualRequired=true",
                     decisions("aligner", "bowtie", tasks));
        // An undefined aligner counts as empty, so it equals the empty second value of
        // "equalEmpty".
        assertEquals("equal=false equalAnyCase=false equalEmpty=true notEqual=false notEqualRequired=true",
                     decisions("aligner", UNDEFINED, tasks));
    }

    /**
     * A value is defined when all its variables are and it is not empty, unless empty counts as
     * defined. whenDefined makes the task required when defined, whenNotDefined optional when
     * not defined.
     */
    @Test
    public void definedValues() throws Throwable
    {
        String[] tasks = { "defined", "definedOrEmpty", "notDefined", "notDefinedRequired" };
        assertEquals("defined=true definedOrEmpty=true notDefined=true notDefinedRequired=false",
                     decisions("adapters", "a.fa", tasks));
        assertEquals("defined=false definedOrEmpty=true notDefined=false notDefinedRequired=true",
                     decisions("adapters", "", tasks));
        // An undefined variable inside the value makes it undefined, even when empty counts as
        // defined.
        assertEquals("defined=false definedOrEmpty=false notDefined=false notDefinedRequired=true",
                     decisions("adapters", "${undefinedInside}", tasks));
        assertEquals("defined=false definedOrEmpty=false notDefined=false notDefinedRequired=true",
                     decisions("adapters", UNDEFINED, tasks));
    }

    /**
     * With several conditions the task runs only if every one lets it. Conditions see the
     * task's extra variables.
     */
    @Test
    public void everyConditionMustLetTheTaskRun() throws Throwable
    {
        assertTrue(runs("both", "s", "true", "adapters", "a.fa"));
        // Here adapters is undefined, so whenDefined stops the task even though the switch is on.
        assertEquals(false, runs("both", "s", "true"));
        assertEquals(false, runs("both", "s", "false", "adapters", "a.fa"));

        // The basename of /opt/bwa is "bwa", so the extra variable "tool" equals the second value.
        assertTrue(runs("onExtra", "path", "/opt/bwa"));
        assertEquals(false, runs("onExtra", "path", "/opt/bowtie"));
    }

    /**
     * The deprecated optionalWhen skips the task when it expands to true, and runs it
     * otherwise, also when it cannot be expanded; the same before and after checking turns it
     * into a whenOn condition.
     */
    @Test
    public void optionalWhenSkipsWhenTrue() throws Throwable
    {
        // The three answers are for skip "true" (skipped), "false" (runs) and undefined (runs).
        assertEquals("false true true", optionalWhenDecisions());

        PipelineConfigurationException exception = new PipelineConfigurationException();
        pipeline.getTask("optionalWhen").checkFundamentals(new HashMap<>(), exception, context);
        assertEquals(0, exception.getErrors().size());
        assertEquals(1, exception.getWarnings().size());
        // Checking turns optionalWhen into a condition and gives a warning but no error. The
        // decisions after this must not change.
        assertTrue(pipeline.getTask("optionalWhen").hasConditions());

        assertEquals("false true true", optionalWhenDecisions());
    }

    private String optionalWhenDecisions() throws Throwable
    {
        return runs("optionalWhen", "skip", "true") + " " + runs("optionalWhen", "skip", "false") + " " + runs("optionalWhen");
    }

    /**
     * A controller class takes precedence over the task's conditions.
     */
    @Test
    public void controllerClassOverridesConditions() throws Throwable
    {
        assertEquals(false, runs("controlled"));
        // The same factory still follows the conditions of a task without a controller class.
        assertTrue(runs("on", "s", "true"));
    }

    /**
     * Conditions without their values are errors when the task is checked.
     */
    @Test
    public void incompleteConditionsAreErrors()
    {
        // A whenOn holding only a space and an empty whenDefined both count as having no value.
        // The errors come in the order of the conditions.
        List<String> errors = checkErrors("blank");
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("\"whenOn\""));
        assertTrue(errors.get(1), errors.get(1).contains("\"whenDefined\""));

        errors = checkErrors("noSecond");
        assertEquals(errors.toString(), 1, errors.size());
        // whenNotEqual without its second value is an error.
        assertTrue(errors.get(0), errors.get(0).contains("\"whenNotEqual\""));
    }
}
