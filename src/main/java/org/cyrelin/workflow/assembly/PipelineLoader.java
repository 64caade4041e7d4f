package org.cyrelin.workflow.assembly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.Constants;
import org.cyrelin.common.exception.ExceptionUtils;
import org.cyrelin.workflow.ExpressionException;
import org.cyrelin.workflow.NamingService;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.LocalResourceResolver;
import org.cyrelin.workflow.xml2.WarningErrorHandler;
import org.cyrelin.workflow.xml2.XercesFeatures;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.pipeline.ClassOrBeanName;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.cyrelin.workflow.xml2.pipeline.ExternalVariables;
import org.cyrelin.workflow.xml2.pipeline.InnerPipeline;
import org.cyrelin.workflow.xml2.pipeline.ObjectSource;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Loads the pipeline named by the meta data of a run, checks it and tells the
 * {@linkplain PipelineLoaderListener listeners} that it is ready to run.
 * <p>
 * The pipeline file is found relative to the meta data file and is validated against the
 * pipeline schema as it is read, with XInclude directives expanded and schema references resolved
 * to local copies. Then:
 * </p>
 * <ol>
 * <li>the properties files named in its {@code externalVariables} are read into its variables;</li>
 * <li>its tasks are given their task descriptors and checked by the task loader's
 * {@link TaskValidator}, which also wires the inputs, outputs and arguments taken from other
 * tasks, and each task checks the rest of its own configuration;</li>
 * <li>the pipelines of its inner pipeline tasks are loaded and checked in the same way;</li>
 * <li>the meta data is checked against each pipeline by the pipeline's {@code metaDataValidator},
 * or a {@link DeclarativeMetaDataValidator} against its {@code metaDataStructure}.</li>
 * </ol>
 * <p>
 * Every problem found in the pipeline and its inner pipelines is gathered into one
 * {@link PipelineConfigurationException}, and only a pipeline without any is checked against the
 * meta data. Warnings and informational messages are kept on each {@link Pipeline}.
 * </p>
 */
public class PipelineLoader implements ApplicationContextAware
{
    /**
     * Logger for information/debug.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Gives local copies of the schemas and of the documents the pipelines refer to. As a required
     * property it is set before afterInjection, which hands it to both the schema factory and the
     * reader.
     */
    private LocalResourceResolver resourceResolver;

    /**
     * Gives the task descriptors and the validator for the tasks.
     */
    private TaskLoader taskLoader;

    /**
     * The context in which the tasks check their controllers and variables, and in which the
     * beans a pipeline names are found.
     */
    private ConfigurableApplicationContext applicationContext;

    /**
     * The reader and unmarshaller are built once and reused for every file; loading is
     * synchronized, so one file is parsed at a time.
     */
    private XMLReader xmlReader;
    private Unmarshaller unmarshaller;

    /**
     * One handler is shared by the reader and the unmarshaller for all files.
     */
    private WarningErrorHandler errorHandler = new WarningErrorHandler(logger);

    /**
     * Told of every pipeline loaded, in the order they were added.
     */
    private List<PipelineLoaderListener> listeners = new ArrayList<>();


    /**
     * Sets up the schema, the XML reader and the unmarshaller once the resource resolver has
     * been set.
     * @throws JAXBException If the JAXB context for the pipeline classes cannot be created.
     * @throws SAXException If the pipeline schema cannot be found or read, or the reader set up.
     * @throws ParserConfigurationException If the SAX parser cannot be created.
     */
    @PostConstruct
    public void afterInjection()
            throws JAXBException, SAXException, ParserConfigurationException
    {
        URL schemaUrl = getClass().getResource(Bindings.PIPELINE_LOCAL_URL);
        if (schemaUrl == null)
        {
            // A missing schema fails at start-up rather than on the first pipeline loaded.
            throw new SAXException("Cannot locate schema " + Bindings.PIPELINE_LOCAL_URL + " on class path.");
        }

        // newInstance throws an IllegalArgumentException if no schema factory on the class path
        // supports XML Schema 1.1.
        SchemaFactory factory = SchemaFactory.newInstance(Constants.W3C_XML_SCHEMA11_NS_URI);
        // Set before newSchema, so the documents the schema imports are resolved to local copies
        // as it is compiled.
        factory.setResourceResolver(resourceResolver);

        // The source has the schema's URL as its system id, so the schema's relative imports
        // resolve against its own place.
        Source schemaSource = new SAXSource(new InputSource(schemaUrl.toExternalForm()));
        Schema pipelineSchema = factory.newSchema(schemaSource);

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setSchema(pipelineSchema);
        // This turns off DTD validation only; schema validation still comes from setSchema above.
        saxFactory.setValidating(false);
        saxFactory.setNamespaceAware(true);
        // Included fragments are merged before the document is validated.
        saxFactory.setXIncludeAware(true);

        SAXParser parser = saxFactory.newSAXParser();
        xmlReader = parser.getXMLReader();

        xmlReader.setFeature("http://apache.org/xml/features/validation/schema", XercesFeatures.SCHEMA_FEATURE_ON);
        // Documents the pipeline files refer to are resolved to local copies too.
        xmlReader.setEntityResolver(resourceResolver);
        xmlReader.setErrorHandler(errorHandler);

        // The context is built from the package holding the pipeline classes, so it covers every
        // class in it and not only Pipeline.
        JAXBContext pipelineContext = JAXBContext.newInstance(Pipeline.class.getPackage().getName());

        unmarshaller = pipelineContext.createUnmarshaller();
        // The unmarshaller validates against the same schema and sends problems to the same
        // handler as the reader.
        unmarshaller.setSchema(pipelineSchema);
        unmarshaller.setEventHandler(errorHandler);
    }

    /**
     * Sets the context in which the tasks are checked and the beans a pipeline names are found.
     * @param applicationContext The application context; it must be configurable.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        // The tasks look up controller bean definitions in the context's own bean factory.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    /**
     * Sets the resolver that gives local copies of the schemas.
     * @param resourceResolver The resource resolver.
     */
    @Required
    public void setResourceResolver(LocalResourceResolver resourceResolver)
    {
        this.resourceResolver = resourceResolver;
    }

    /**
     * Sets the task loader whose task descriptors and validator the tasks are checked with.
     * @param taskLoader The task loader.
     */
    @Required
    public void setTaskLoader(TaskLoader taskLoader)
    {
        this.taskLoader = taskLoader;
    }

    /**
     * Adds a listener to be told of every pipeline loaded from now on.
     * @param listener The listener.
     */
    public void addListener(PipelineLoaderListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Loads and checks the pipeline named by the meta data of a configuration, then tells the
     * listeners: first of the pipeline itself, as the initial pipeline, then of each of its inner
     * pipelines.
     * <p>
     * The task descriptors must have been {@linkplain TaskLoader#load(PipelineConfig) loaded}
     * with the same configuration.
     * </p>
     * @param config The configuration of the run. It must hold the meta data, whose meta file URI
     * the pipeline path is relative to. The pipeline is pushed on it as its pipeline definition,
     * and the pipeline's naming service, if it names one, is set on it.
     * @return The pipeline, checked and ready to run.
     * @throws IOException If the pipeline file cannot be read.
     * @throws JAXBException If the pipeline file does not match the pipeline schema or cannot be
     * unmarshalled. A schema error is linked to the {@link SAXParseException} giving its place.
     * @throws PipelineConfigurationException If the pipeline or one of its inner pipelines has
     * errors. It holds all of them.
     * @throws MetaDataException If the meta data does not suit the pipeline or one of its inner
     * pipelines. It holds all the problems found.
     * @throws Exception If a listener fails on the loaded pipeline.
     */
    public synchronized Pipeline loadPipeline(PipelineConfig config) throws Exception
    {
        MetaData metaData = config.getMetaData();
        // The pipeline path is expanded with the configuration, then taken relative to the meta
        // data file. With no meta file URI it is taken as a file path from the working directory.
        URI pipelineURI = resolve(metaData.getMetaFileURI(), config.formatString(metaData.getPipeline()));

        Pipeline pipeline = readPipeline(pipelineURI);
        // Pushed before any check, since the checks expand paths with this configuration. It stays
        // pushed even if loading fails later.
        config.pushPipelineDefinition(pipeline);

        PipelineConfigurationException exception = new PipelineConfigurationException();

        NamingService namingService = null;
        if (pipeline.getNamingService() != null)
        {
            // On failure this gives null and adds an error, so a null naming service never reaches
            // the configuration.
            namingService = create(pipeline.getNamingService(), NamingService.class, "naming service", exception);
        }

        // Every pipeline checked, this one first, with the configuration it runs in and the
        // validator for the meta data it needs.
        Map<PipelineConfig, MetaDataValidator> checked = new LinkedHashMap<>();
        Deque<URI> inclusions = new ArrayDeque<>();
        // The outer file is on the stack from the start, so an inner pipeline that names it is
        // reported as including itself.
        inclusions.push(pipelineURI);

        checkPipeline(pipeline, pipelineURI, config, exception, checked, inclusions);

        // These are the errors of the pipeline and all its inner pipelines, and the meta data is
        // only checked when there are none.
        if (!exception.getErrors().isEmpty())
        {
            throw exception;
        }

        config.setJobNamingService(namingService);

        MetaDataException metaDataException = new MetaDataException();
        // Each pipeline is checked against its own configuration. Meta data problems from all of
        // them are gathered into one exception; any other failure of a validator ends the load at
        // once.
        for (Map.Entry<PipelineConfig, MetaDataValidator> entry : checked.entrySet())
        {
            try
            {
                entry.getValue().validateMetaData(entry.getKey(), metaData.getMetaFileURI());
            }
            catch (MetaDataException e)
            {
                metaDataException.getErrors().addAll(e.getErrors());
            }
        }

        if (metaDataException.hasErrors())
        {
            throw metaDataException;
        }

        boolean initial = true;
        // The map keeps insertion order and each pipeline is added before its inner pipelines. So
        // the first entry is the outer pipeline, the only one marked initial, and inner pipelines
        // follow depth first.
        for (PipelineConfig loaded : checked.keySet())
        {
            PipelineLoadedEvent event = new PipelineLoadedEvent(this, loaded, initial);
            for (PipelineLoaderListener listener : listeners)
            {
                // A listener that fails stops the rest of the listeners and pipelines from being
                // told; those already told are not told again.
                listener.pipelineLoaded(event);
            }
            initial = false;
        }

        return pipeline;
    }

    /**
     * Reads a pipeline file, validating it against the pipeline schema.
     */
    private Pipeline readPipeline(URI location) throws IOException, JAXBException
    {
        // The shared handler names this file in its messages. This is one reason loading is
        // synchronized.
        errorHandler.setCurrentURI(location);

        try (InputStream in = location.toURL().openStream())
        {
            InputSource input = new InputSource(in);
            // With its system id known, files the pipeline includes are found relative to it.
            input.setSystemId(location.toString());

            // Parsing goes through the shared reader, so XInclude expansion and local resolution
            // apply before the unmarshaller validates.
            Source source = new SAXSource(xmlReader, input);
            return unmarshaller.unmarshal(source, Pipeline.class).getValue();
        }
    }

    /**
     * Checks a pipeline that has been pushed on its configuration, then loads and checks its inner
     * pipelines. Errors are added to {@code exception}; the warnings and informational messages
     * are set on the pipeline.
     * @param pipeline The pipeline.
     * @param location Where the pipeline was read from.
     * @param config The configuration the pipeline runs in.
     * @param exception Collects the errors of the pipeline and its inner pipelines.
     * @param checked Every pipeline checked so far, to which this one and its inner pipelines are
     * added.
     * @param inclusions The file of this pipeline and those of the pipelines that include it,
     * innermost first.
     */
    private void checkPipeline(Pipeline pipeline, URI location, PipelineConfig config,
                               PipelineConfigurationException exception,
                               Map<PipelineConfig, MetaDataValidator> checked, Deque<URI> inclusions)
    {
        // Read before the tasks are checked, so the variables these files add are in place for the
        // checks.
        readExternalVariables(pipeline, location, config, exception);

        Map<String, Container> containers = new HashMap<>();
        for (Container container : pipeline.getContainers())
        {
            // Of two containers with the same id, the last one wins.
            containers.put(container.getId(), container);
        }

        // The validator keeps every warning it has ever given, so only those from here on are
        // this pipeline's.
        TaskValidator validator = taskLoader.getValidator();
        int firstWarning = validator.getWarnings().size();

        // The validator gives the tasks their descriptors and wires their variables, which the
        // checks of the tasks themselves then rely on. It stops short of wiring if its exception
        // already holds errors, so it is given one of its own.
        PipelineConfigurationException validation = new PipelineConfigurationException();
        validator.validateTasks(pipeline.getTasks(), validation);
        // Merged only after wiring, so the validator never sees errors from earlier steps.
        exception.getErrors().addAll(validation.getErrors());
        exception.getWarnings().addAll(validation.getWarnings());
        exception.getInformational().addAll(validation.getInformational());

        checkTasks(pipeline, containers, exception);

        // Taken before the inner pipelines are loaded, and their errors are all that reach this
        // exception. So only this pipeline's warnings are here.
        List<PipelineConfigurationError> warnings = new ArrayList<>(exception.getWarnings());
        warnings.addAll(validator.getWarnings().subList(firstWarning, validator.getWarnings().size()));
        pipeline.setWarnings(distinct(warnings));
        pipeline.setInformational(distinct(exception.getInformational()));

        // A pipeline that names no validator is checked against its declared meta data structure.
        MetaDataValidator metaDataValidator = new DeclarativeMetaDataValidator();
        if (pipeline.getMetaDataValidator() != null)
        {
            // A null validator from a failed creation comes with an error, so it is never called.
            metaDataValidator = create(pipeline.getMetaDataValidator(), MetaDataValidator.class,
                                       "meta data validator", exception);
        }
        // Added before the inner pipelines, so every pipeline comes before its inner ones in the
        // map.
        checked.put(config, metaDataValidator);

        // Inner pipelines are loaded even when this pipeline has errors, so every problem is
        // reported together.
        loadInnerPipelines(pipeline, location, config, exception, checked, inclusions);

        // The validator and the tasks both compare the tasks with their descriptors, so the
        // same problem can be found twice. Each is reported once.
        List<PipelineConfigurationError> errors = distinct(exception.getErrors());
        exception.getErrors().clear();
        exception.getErrors().addAll(errors);
    }

    /**
     * Reads the properties files of a pipeline's external variables into its variables. A
     * variable the pipeline defines itself keeps its own value. A mandatory file that cannot be
     * read is an error.
     */
    private void readExternalVariables(Pipeline pipeline, URI pipelineLocation, PipelineConfig config,
                                       PipelineConfigurationException exception)
    {
        for (ExternalVariables external : pipeline.getExternalVariables())
        {
            URI location;
            try
            {
                // The path is expanded with this pipeline's configuration and taken relative to
                // the pipeline file.
                location = resolve(pipelineLocation, config.formatString(external.getPath()));
            }
            catch (ExpressionException e)
            {
                exception.add("The external variables file \"" + external.getPath()
                              + "\" cannot be located: " + e.getMessage());
                continue;
            }

            Properties properties = new Properties();
            try (InputStream in = location.toURL().openStream())
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                // A missing optional file is only logged, and its variables are left unset.
                if (external.isMandatory())
                {
                    exception.add("Cannot read the external variables from " + location + ": " + e.getMessage());
                }
                else
                {
                    logger.info("Cannot read the optional external variables from {}: {}", location, e.getMessage());
                }
                continue;
            }

            for (String name : properties.stringPropertyNames())
            {
                // A variable the pipeline defines itself is not overridden by a file.
                if (!pipeline.hasProperVariable(name))
                {
                    pipeline.setTransientVariable(name, properties.getProperty(name));
                }
            }
        }
    }

    /**
     * Runs the checks of every task in a container and, in turn, of their subtasks.
     */
    private void checkTasks(TaskContainer container, Map<String, Container> containers,
                            PipelineConfigurationException exception)
    {
        // Each task is checked before its subtasks, at any depth.
        for (Task task : container.getTasks())
        {
            task.checkFundamentals(containers, exception, applicationContext);
            checkTasks(task, containers, exception);
        }
    }

    /**
     * Loads and checks the pipelines of the inner pipeline tasks in a container, at any depth.
     */
    private void loadInnerPipelines(TaskContainer container, URI location, PipelineConfig config,
                                    PipelineConfigurationException exception,
                                    Map<PipelineConfig, MetaDataValidator> checked, Deque<URI> inclusions)
    {
        for (Task task : container.getTasks())
        {
            // A task without a configuration has been reported by its own check.
            if (task instanceof InnerPipeline && StringUtils.isNotBlank(((InnerPipeline) task).getConfiguration()))
            {
                loadInnerPipeline((InnerPipeline) task, location, config, exception, checked, inclusions);
            }
            // Subtasks are searched as well, so inner pipeline tasks nested at any depth are
            // found.
            loadInnerPipelines(task, location, config, exception, checked, inclusions);
        }
    }

    /**
     * Loads and checks the pipeline of an inner pipeline task. The pipeline is kept on the task
     * with its validated pipelines, or with the pipelines in error with its errors, which are
     * also added to {@code exception}.
     * @param task The inner pipeline task.
     * @param outerLocation Where the pipeline holding the task was read from; the inner pipeline
     * file is relative to it.
     * @param outerConfig The configuration of the pipeline holding the task.
     */
    private void loadInnerPipeline(InnerPipeline task, URI outerLocation, PipelineConfig outerConfig,
                                   PipelineConfigurationException exception,
                                   Map<PipelineConfig, MetaDataValidator> checked, Deque<URI> inclusions)
    {
        URI location;
        try
        {
            // The inner path is expanded with the outer configuration and taken relative to the
            // outer file.
            location = resolve(outerLocation, outerConfig.formatString(task.getConfiguration()));
        }
        catch (ExpressionException e)
        {
            exception.add(task, "The inner pipeline \"" + task.getConfiguration() + "\" cannot be located: "
                                + e.getMessage());
            return;
        }

        // Only the chain of files from the outer pipeline down to this one is searched. The same
        // file in two separate branches is loaded and checked each time. Files are compared by URI
        // equality, not by what they point to.
        if (inclusions.contains(location))
        {
            exception.add(task, "The inner pipeline " + location + " includes itself.");
            return;
        }

        PipelineConfigurationException innerException = new PipelineConfigurationException();
        try
        {
            Pipeline inner = readPipeline(location);

            // The inner pipeline is pushed on a clone, not on the outer configuration, and it
            // becomes the clone's own entry in the map of checked pipelines.
            PipelineConfig innerConfig = outerConfig.clone();
            innerConfig.pushPipelineDefinition(inner);

            // Popped in finally so the stack always matches the current nesting, even if a check
            // throws.
            inclusions.push(location);
            try
            {
                checkPipeline(inner, location, innerConfig, innerException, checked, inclusions);
            }
            finally
            {
                inclusions.pop();
            }

            if (innerException.getErrors().isEmpty())
            {
                // Keyed by location, so loading the same file again from this task replaces the
                // earlier entry.
                task.getValidatedPipelines().put(location, inner);
                return;
            }

            // The errors that follow name the tasks of the inner pipeline.
            exception.add(task, "The inner pipeline " + location + " has errors.");
        }
        catch (IOException | JAXBException e)
        {
            // A read failure is kept with the task like any other inner error and also goes to the
            // outer exception below.
            innerException.add(task, "Cannot read the inner pipeline " + location + ": " + describe(e, location));
        }

        task.getPipelinesInError().put(location, innerException);
        // The inner errors are added to the outer exception, so one bad inner pipeline fails the
        // whole load.
        exception.getErrors().addAll(innerException.getErrors());
    }

    /**
     * Gets the object a pipeline names: a new instance of a class, or a bean of the application
     * context. Problems are added to {@code exception}.
     * @param name The class or bean name.
     * @param type The type the object must have.
     * @param role What the object is for, as it is named in messages.
     * @return The object, or null if it cannot be had.
     */
    private <T> T create(ClassOrBeanName name, Class<T> type, String role, PipelineConfigurationException exception)
    {
        Object object;
        try
        {
            if (name.getType() == ObjectSource.BEAN)
            {
                object = applicationContext.getBean(name.getName());
            }
            else
            {
                // Only a no-argument constructor is used. One that is not accessible fails with a
                // reflective exception and is reported as an error on creation.
                object = Class.forName(name.getName()).getDeclaredConstructor().newInstance();
            }
        }
        catch (NoSuchBeanDefinitionException e)
        {
            exception.add("There is no bean in the Spring application context called \"" + name.getName()
                          + "\" that can be used as the " + role + ".");
            return null;
        }
        catch (ClassNotFoundException e)
        {
            exception.add("There is no class \"" + name.getName() + "\" on the class path for the " + role + ".");
            return null;
        }
        catch (ReflectiveOperationException | BeansException e)
        {
            // Covers every other reflective or Spring failure. The two catches above handle
            // subtypes of these and must stay ahead of this one. The innermost cause is reported,
            // such as the exception a constructor threw.
            Throwable inner = ExceptionUtils.innermostThrowable(e);
            exception.add("The " + role + " \"" + name.getName() + "\" raised an error on creation. "
                          + ClassUtils.getShortClassName(inner.getClass()) + ": " + inner.getMessage());
            return null;
        }

        if (!type.isInstance(object))
        {
            exception.add("The " + role + " \"" + name.getName() + "\" does not implement the "
                          + type.getSimpleName() + " interface (" + object.getClass().getName() + ").");
            return null;
        }
        return type.cast(object);
    }

    /**
     * Resolves a path against the location of the file that names it. An absolute path, or any
     * path when there is no such location, is taken as a file path.
     */
    private static URI resolve(URI base, String path)
    {
        // Surrounding spaces, easily left in an XML attribute, are dropped.
        path = path.trim();
        File file = new File(path);
        if (base == null || file.isAbsolute())
        {
            // An absolute path, or any path when there is no base, becomes a file URI, with a
            // relative one taken from the working directory.
            return file.getAbsoluteFile().toURI();
        }

        try
        {
            // This form quotes the characters a URI does not allow, such as spaces.
            return base.resolve(new URI(null, null, path, null));
        }
        catch (URISyntaxException e)
        {
            // This is unchecked and is not collected as a pipeline error, so it ends the whole
            // load.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Describes why a file could not be read: the place and message of a schema or XML error,
     * otherwise the message of the innermost cause. The place names the document only if it is
     * not the file itself, but one the file includes.
     */
    private static String describe(Exception e, URI location)
    {
        // JAXBException gives its linked exception as its cause, so a parse error wrapped in it is
        // found here.
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException parseError = (SAXParseException) t;
                String document = location.toString().equals(parseError.getSystemId()) ? "" : parseError.getSystemId() + " ";
                return document + "line " + parseError.getLineNumber() + ": " + parseError.getMessage();
            }
        }

        Throwable inner = ExceptionUtils.innermostThrowable(e);
        // Some exceptions have no message, so the exception's own text is used instead.
        return inner.getMessage() != null ? inner.getMessage() : inner.toString();
    }

    /**
     * Gives the messages without repeats, in their first order. Messages are the same when they
     * read the same.
     */
    private static List<PipelineConfigurationError> distinct(Collection<PipelineConfigurationError> messages)
    {
        Map<String, PipelineConfigurationError> unique = new LinkedHashMap<>();
        for (PipelineConfigurationError message : messages)
        {
            // The first of each text is kept. For example, messages a, b, a give a, b.
            unique.putIfAbsent(message.toString(), message);
        }
        return new ArrayList<>(unique.values());
    }
}
