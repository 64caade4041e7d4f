package org.cyrelin.workflow.execution;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.WarningErrorHandler;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A task monitor that runs nothing, for tests of what {@link TaskMonitor#afterCreation} does
 * with a task read from pipeline XML: the extra variables it gathers on the configuration and
 * the controller it gets from its {@link TaskControllerFactory}.
 */
public class PipelineXmlMonitor extends TaskMonitor
{
    PipelineXmlMonitor(TaskControllerFactory factory)
    {
        // The factory is set directly because afterCreation takes the controller from it.
        controllerFactory = factory;
    }

    @Override
    protected TestForSuccessResult testForSuccess()
    {
        // Nothing runs, so success cannot be judged.
        return TestForSuccessResult.UNKNOWN;
    }

    @Override
    public void run()
    {
    }

    /**
     * Reads a pipeline as the pipeline loader does (without the schema): the JAXB context of
     * the pipeline package and a namespace-aware reader with the shared error handler.
     * @param body The content of the pipeline element.
     */
    public static Pipeline readPipeline(String body) throws Exception
    {
        // The reader and the unmarshaller share one handler, so problems from either are reported
        // the same way.
        WarningErrorHandler errorHandler = new WarningErrorHandler(LoggerFactory.getLogger(PipelineXmlMonitor.class));
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness is needed for the elements to match the pipeline namespace the JAXB
        // classes expect.
        saxFactory.setNamespaceAware(true);
        XMLReader reader = saxFactory.newSAXParser().getXMLReader();
        reader.setErrorHandler(errorHandler);

        Unmarshaller unmarshaller =
                JAXBContext.newInstance(Pipeline.class.getPackage().getName()).createUnmarshaller();
        unmarshaller.setEventHandler(errorHandler);

        // No schemaLocation is given and no schema is set, so the document is not validated.
        String xml = "<pipeline xmlns='" + Bindings.PIPELINE_NAMESPACE + "'><name>test</name>" + body + "</pipeline>";
        return unmarshaller.unmarshal(new SAXSource(reader, new InputSource(new StringReader(xml))), Pipeline.class)
                .getValue();
    }

    /**
     * Creates a monitor for a task the way the task runners do, with a clone of the given
     * configuration.
     */
    static PipelineXmlMonitor create(TaskControllerFactory factory, PipelineConfig config, Task task)
        throws ExecutionException
    {
        PipelineXmlMonitor monitor = new PipelineXmlMonitor(factory);
        // The monitor gets a clone of the configuration, as in the task runners, rather than the
        // caller's own.
        monitor.afterCreation(config.clone(), task);
        return monitor;
    }
}
