/*
 * Checks how a PipelineConfig made for initialisation resolves ${NAME} and @{NAME} references. It
 * uses meta data unmarshalled with JAXB from an inline XML string and a pipeline read by
 * PipelineXmlMonitor. Each test gets fresh state from setUp, which sets the meta data and then
 * pushes the pipeline definition. setUp also attaches a logback ListAppender to PipelineConfig's
 * logger so warnings can be counted, and tearDown detaches it. The XML sets many of the same names
 * at several levels with different values, so each expected string shows which level won.
 */
package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.cyrelin.workflow.execution.PipelineXmlMonitor;
import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Variable expansion, the specialisation stack and clones of {@link PipelineConfig}, with meta
 * data and a pipeline read from XML.
 */
public class PipelineConfigVariablesTest
{
    /**
     * The mode is lsf, so only the lsf mode variables apply. base refers to genome; price holds a
     * dollar sign and a backslash that must come through literally; lane1 holds an unnamed nested
     * set with s2, and lane2 has no variables.
     */
    private static final String META_DATA =
          "<metadata xmlns='" + Bindings.METADATA_NAMESPACE + "'>"
        + "<mode>lsf</mode><pipeline>pipeline.xml</pipeline>"
        + "<variables><genome>hg38</genome><base>/data/${genome}</base><threads>4</threads>"
        + "<price>$1 \\ each</price></variables>"
        + "<modeVariables>"
        + "<variables mode='local'><queue>none</queue><cores>1</cores></variables>"
        + "<variables mode='lsf'><queue>short</queue><genome>mode</genome><cores>16</cores></variables>"
        + "</modeVariables>"
        + "<specialisationSet identifier='lanes'>"
        + "<specialisation identifier='lane1'><variables><threads>8</threads></variables>"
        + "<specialisationSet><specialisation identifier='s2'><variables><sample>s2</sample></variables>"
        + "</specialisation></specialisationSet></specialisation>"
        + "<specialisation identifier='lane2'/>"
        + "</specialisationSet></metadata>";

    /**
     * The lowest level: queue, cores and genome are set higher up and never win, while out, tool
     * and sample come from here; out refers to base from the meta data.
     */
    private static final String PIPELINE =
          "<variables><out>${base}/out</out><queue>pipeline</queue><cores>2</cores><genome>pipeline</genome>"
        + "<tool>outer</tool><sample>none</sample></variables><tasks/>";

    private PipelineConfig config;
    private MetaData metaData;
    private Pipeline pipeline;

    private Specialisation lane1;
    private Specialisation lane2;
    private Specialisation s2;

    private Logger configLogger;
    private ListAppender<ILoggingEvent> logged;

    @Before
    public void setUp() throws Exception
    {
        // The unmarshalling is given the declared type, so it returns a JAXBElement whose value is
        // the MetaData.
        metaData = JAXBContext.newInstance(MetaData.class.getPackage().getName()).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(META_DATA)), MetaData.class).getValue();
        lane1 = metaData.getSpecialisationSet("lanes").getSpecialisations().get(0);
        lane2 = metaData.getSpecialisationSet("lanes").getSpecialisations().get(1);
        // The nested specialisation set has no identifier attribute, so it is looked up with null.
        s2 = lane1.getSpecialisationSet(null).getSpecialisations().get(0);
        pipeline = PipelineXmlMonitor.readPipeline(PIPELINE);

        config = PipelineConfig.createConfigForInitialisation();
        config.setMetaData(metaData);
        config.pushPipelineDefinition(pipeline);

        // Casting to the logback Logger lets the test attach an appender to the same logger
        // PipelineConfig writes to.
        configLogger = (Logger) LoggerFactory.getLogger(PipelineConfig.class);
        logged = new ListAppender<>();
        logged.start();
        configLogger.addAppender(logged);
    }

    @After
    public void tearDown()
    {
        configLogger.detachAppender(logged);
    }

    /**
     * Values are expanded recursively, each reference looked up through the levels: variables
     * set on the configuration, the meta data, the variables of its mode, then the pipelines,
     * innermost first. Values are put in literally, and set values are expanded when used.
     */
    @Test
    public void referencesAreLookedUpThroughTheLevelsAndExpandedRecursively() throws Exception
    {
        // ${out} gives ${base}/out, base gives /data/${genome}, genome gives hg38:
        // "/data/hg38/out".
        assertEquals("/data/hg38/out", config.formatString("${out}"));
        // genome is hg38 from the top-level meta data, over "mode" from lsf and "pipeline"; queue
        // is short and cores 16 from lsf, over the pipeline's values; tool is set only in the
        // pipeline.
        assertEquals("hg38 short 16 outer", config.formatString("${genome} ${queue} ${cores} ${tool}"));
        // The dollar sign and backslash in a value are put in as they are, not taken as group
        // references or escapes.
        assertEquals("costs $1 \\ each", config.formatString("costs ${price}"));
        // A reference that is never closed is left as written.
        assertEquals("no ${references or @{ here", config.formatString("no ${references or @{ here"));
        assertNull(config.formatString(null));

        // Set variables are the highest level: genome mm10 reaches out through base, and the
        // number 12 comes out as "12".
        config.setVariable("genome", "mm10");
        config.setVariable("threads", 12);
        assertEquals("/data/mm10/out 12", config.formatString("${out} ${threads}"));

        // With the set variable gone, genome falls back to the meta data's hg38.
        config.removeVariable("genome");
        assertEquals("/data/hg38/out", config.formatString("${out}"));

        // The inner pipeline's tool wins over the outer one's, yet getPipelineDefinition still
        // returns the first pipeline pushed.
        config.pushPipelineDefinition(PipelineXmlMonitor.readPipeline("<variables><tool>inner</tool></variables><tasks/>"));
        assertEquals("inner", config.formatString("${tool}"));
        assertSame(pipeline, config.getPipelineDefinition());
    }

    /**
     * <code>@{NAME}</code> is the environment variable, or failing that the system property, and
     * is not expanded further.
     */
    @Test
    public void environmentReferencesUseTheEnvironmentThenSystemProperties()
    {
        // Takes an environment variable whose name is all word characters so it fits in @{...};
        // the test needs at least one such variable.
        Map.Entry<String, String> env = System.getenv().entrySet().stream()
                .filter(e -> e.getKey().matches("\\w+")).findFirst().get();
        String property = "t3.pipelineconfig.property";
        try
        {
            // A system property of the same name shows that the environment is looked at first.
            System.setProperty(env.getKey(), "shadowed");
            // The property's value holds a reference, to show that what @{...} gives is not
            // expanded.
            System.setProperty(property, "from ${genome}");

            assertEquals("[" + env.getValue() + "]", config.formatString("[@{" + env.getKey() + "}]"));
            assertEquals("from ${genome}", config.formatString("@{" + property + "}"));

            // The variable's value is expanded to the property's text, but that text is not
            // expanded again.
            config.setVariable("indirect", "@{" + property + "}");
            assertEquals("from ${genome}", config.formatString("${indirect}"));
        }
        finally
        {
            // Both properties are cleared even when an assertion fails, so other tests do not see
            // them.
            System.clearProperty(env.getKey());
            System.clearProperty(property);
        }
    }

    /**
     * An undefined reference, direct or inside another variable's value: FAIL throws naming
     * it, WARNING logs it and puts in nothing, NOTHING puts in nothing silently.
     */
    @Test
    public void undefinedReferencesFollowTheMissingVariableBehaviour()
    {
        // outer refers to inner, which is defined nowhere.
        config.setVariable("outer", "x${inner}y");

        // Without a behaviour argument, both a missing variable reached through another one and a
        // missing environment name throw.
        for (String text : new String[] { "${outer}", "@{T3_NO_SUCH_ENVIRONMENT_VARIABLE}" })
        {
            try
            {
                config.formatString(text);
                fail(text + " was expanded.");
            }
            catch (MissingVariableException e)
            {
                // The exception names the innermost missing name, inner rather than outer.
                assertEquals(text.contains("outer") ? "inner" : "T3_NO_SUCH_ENVIRONMENT_VARIABLE", e.getVariableName());
            }
        }

        // WARNING: inner becomes empty, so outer becomes "xy", and the missing environment name
        // becomes empty, giving "a-xy-"; two warnings are logged, one for each missing name, inner
        // first.
        assertEquals("a-xy-", config.formatString("a-${outer}-@{T3_NO_SUCH_ENVIRONMENT_VARIABLE}",
                                                   MissingVariableBehaviour.WARNING));
        assertEquals(2, logged.list.size());
        assertEquals(Level.WARN, logged.list.get(0).getLevel());
        assertTrue(logged.list.get(0).getFormattedMessage().contains("\"inner\""));

        // Cleared so the NOTHING run is counted from zero.
        logged.list.clear();
        assertEquals("a-xy-", config.formatString("a-${outer}-@{T3_NO_SUCH_ENVIRONMENT_VARIABLE}",
                                                   MissingVariableBehaviour.NOTHING));
        assertEquals(0, logged.list.size());
    }

    /**
     * A value that leads back to itself is an error whatever the missing variable behaviour;
     * using a variable twice side by side is not.
     */
    @Test
    public void cyclicReferencesAreRejected()
    {
        // a leads to b, b to c and c back to a; self refers straight to itself.
        config.setVariable("a", "1${b}");
        config.setVariable("b", "2${c}");
        config.setVariable("c", "${a}");
        config.setVariable("self", "${self}");

        for (String name : new String[] { "a", "self" })
        {
            // Every behaviour throws, NOTHING included, and the exception names the variable the
            // expansion started from.
            for (MissingVariableBehaviour behaviour : MissingVariableBehaviour.values())
            {
                try
                {
                    config.formatString("${" + name + "}", behaviour);
                    fail(name + " was expanded with " + behaviour);
                }
                catch (CyclicVariableReferenceException e)
                {
                    assertEquals(name, e.getVariableName());
                }
            }
        }

        // d is used three times in one value and d itself refers to genome; that is reuse, not a
        // cycle, so each use becomes hg38.
        config.setVariable("twice", "${d}${d}-${d}");
        config.setVariable("d", "${genome}");
        assertEquals("hg38hg38-hg38", config.formatString("${twice}"));
    }

    /**
     * Pushed specialisations take precedence over the levels below in the order pushed, and
     * popping goes back one level but never below the meta data.
     */
    @Test
    public void specialisationsStack()
    {
        // lane1's threads of 8 beat the top level's 4; lane1 has no sample, so it comes from the
        // pipeline.
        config.pushSpecialisation(lane1);
        assertEquals("lane1", config.getCurrentSpecialisationId());
        assertEquals("8 none", config.formatString("${threads} ${sample}"));

        // s2 gives sample; threads still comes from lane1 under it, and genome from the meta data.
        config.pushSpecialisation(s2);
        assertEquals("s2", config.getCurrentSpecialisationId());
        assertSame(s2, config.getCurrentMetaDefinition());
        assertEquals("8 s2 hg38", config.formatString("${threads} ${sample} ${genome}"));

        config.popSpecialisation();
        assertEquals("lane1", config.getCurrentSpecialisationId());
        assertEquals("8 none", config.formatString("${threads} ${sample}"));

        // The second pop is at the meta-data level and changes nothing: there is no specialisation
        // id, and the meta data is current again.
        config.popSpecialisation();
        config.popSpecialisation();
        assertNull(config.getCurrentSpecialisationId());
        assertSame(metaData, config.getCurrentMetaDefinition());
        assertEquals("4 hg38", config.formatString("${threads} ${genome}"));

        // lane2 has no variables, so threads falls through to the top level's 4.
        config.pushSpecialisation(lane2);
        assertEquals("lane2 4", config.getCurrentSpecialisationId() + " " + config.formatString("${threads}"));
    }

    /**
     * A clone starts with what was set and pushed on the original, then each goes its own way:
     * variables, specialisations and pipeline definitions changed on one are not seen by the
     * other.
     */
    @Test
    public void clonesAreIsolated() throws Exception
    {
        // Set and pushed before the clone, so the clone starts with both.
        config.setVariable("before", "set");
        config.pushSpecialisation(lane1);

        PipelineConfig clone = config.clone();
        assertEquals("set 8", clone.formatString("${before} ${threads}"));

        clone.setVariable("cloneOnly", "c");
        clone.removeVariable("before");
        clone.pushSpecialisation(s2);
        clone.pushPipelineDefinition(PipelineXmlMonitor.readPipeline("<variables><tool>inner</tool></variables><tasks/>"));
        config.setVariable("originalOnly", "o");
        config.popSpecialisation();

        // Original: before is kept; cloneOnly is missing and comes out empty under NOTHING;
        // threads is 4 and sample none after the pop; tool is outer because the inner pipeline
        // went only to the clone.
        assertEquals("set||4|none|outer|o", config.formatString("${before}|${cloneOnly}|${threads}|${sample}|${tool}|${originalOnly}",
                                                                  MissingVariableBehaviour.NOTHING));
        assertNull(config.getCurrentSpecialisationId());
        // Clone: before is removed, cloneOnly is c; threads is 8 from lane1 beneath s2, sample is
        // s2 and tool is inner; originalOnly is empty.
        assertEquals("|c|8|s2|inner|", clone.formatString("${before}|${cloneOnly}|${threads}|${sample}|${tool}|${originalOnly}",
                                                          MissingVariableBehaviour.NOTHING));
        assertEquals("s2", clone.getCurrentSpecialisationId());
        // The clone's own stack still holds lane1 under s2, although the original popped lane1.
        clone.popSpecialisation();
        assertEquals("lane1", clone.getCurrentSpecialisationId());
    }
}
