package org.cyrelin.workflow.assembly;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.Constants;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.util.ClasspathResourceFinder;
import org.cyrelin.workflow.xml2.LocalResourceResolver;
import org.cyrelin.workflow.xml2.WarningErrorHandler;
import org.cyrelin.workflow.xml2.XercesFeatures;
import org.cyrelin.workflow.xml2.tasks.Descriptor;
import org.cyrelin.workflow.xml2.tasks.ImplicitOutput;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads, reads and parses task definition files ({@code *.xml}) into 
 * {@linkplain TaskDescriptor task descriptor} objects.
 * Configured with a list of directories in which to search for task 
 * definitions. Entries in the list prefixed with "{@code classpath:}" are searched
 * on the class path; others are treated as file system directories.
 * <p>{@link #load(PipelineConfig)} builds a new collection of task descriptors, read from the
 * XML definition files in the configured directories. Errors or conflicts in the definitions
 * will cause a {@link TaskConfigurationException} to be thrown so that the task definitions
 * can be checked.
 */
public class TaskLoader implements ApplicationContextAware
{
    /**
     * Pattern for variable references of the form <code>${name}</code> or <code>@{name}</code>.
     * Group 1 is the qualifier character, group 2 the variable name.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile("([\\$@])\\{([\\w\\.]+)\\}");
    
    /**
     * Logger for information/debug.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * XML file filter for file system task directories.
     */
    private FileFilter xmlFileFilter = new SuffixFileFilter(".xml");
    
    private ClasspathResourceFinder classpathFinder;

    /**
     * The list of directories in which task definition files can be found.
     */
    private ArrayList<String> taskDirectories = new ArrayList<String>();
    
    private LocalResourceResolver resourceResolver;
    private Schema taskSchema;
    /**
     * The reader, context and unmarshaller are built once and reused for every file; load is
     * synchronized, so one file is parsed at a time.
     */
    private XMLReader xmlReader;
    private JAXBContext taskContext;
    private Unmarshaller unmarshaller;
    
    /**
     * One handler is shared by the reader and the unmarshaller for all files.
     */
    private WarningErrorHandler errorHandler = new WarningErrorHandler(logger);

    private TaskValidator validator;
    
    /**
     * Keyed by task name; rebuilt by each load.
     */
    protected Map<String, TaskDescriptor> taskMap = new HashMap<String, TaskDescriptor>();


    /**
     * Construct a task loader.
     */
    public TaskLoader()
    {
        // The defaults are set here so the list is never empty, even if no directories are ever
        // injected.
        setTaskDirectories(null);
    }
    
    @PostConstruct
    public void afterInjection() 
            throws JAXBException, SAXException, ParserConfigurationException
    {
        // Checked only when assertions are enabled.
        assert resourceResolver != null : "No LocalResourceResolver set";
        
        // Assemble and validate schema URL
        URL schemaUrl = getClass().getResource("/xsd/task-1.8.xsd");
        // getResource gives null when the schema is not on the class path.
        if (schemaUrl == null)
        {
            throw new SAXException("Cannot locate schema /xsd/task-1.8.xsd on class path.");
        }

        // Let's try to do all of the XML features now.

        SchemaFactory factory = SchemaFactory.newInstance(Constants.W3C_XML_SCHEMA11_NS_URI);
        // Imports and includes in the schema are resolved through the local resolver. The factory
        // must support XML Schema 1.1.
        factory.setResourceResolver(resourceResolver);

        Source schemaSource = new SAXSource(new InputSource(schemaUrl.toExternalForm()));
        
        taskSchema = factory.newSchema(schemaSource);

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setSchema(taskSchema);
        // This turns off DTD validation only; schema validation still comes from setSchema above.
        saxFactory.setValidating(false);
        saxFactory.setNamespaceAware(true);
        // Included fragments are merged before the document is validated.
        saxFactory.setXIncludeAware(true);

        SAXParser parser = saxFactory.newSAXParser();
        xmlReader = parser.getXMLReader();
        
        xmlReader.setFeature("http://apache.org/xml/features/validation/schema", XercesFeatures.SCHEMA_FEATURE_ON);
        xmlReader.setEntityResolver(resourceResolver);
        xmlReader.setErrorHandler(errorHandler);

        taskContext = JAXBContext.newInstance("org.cyrelin.workflow.xml2.tasks");

        // Create objects for the parts we will use repeatedly.
        
        unmarshaller = taskContext.createUnmarshaller();
        // The unmarshaller validates against the same schema and sends problems to the same
        // handler as the reader.
        unmarshaller.setSchema(taskSchema);
        unmarshaller.setEventHandler(errorHandler);
   }
    
    
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        // The validator is null until Spring supplies the application context.
        this.validator = new TaskValidator(this, applicationContext);
    }
    
    public TaskValidator getValidator()
    {
        return validator;
    }
    
    /**
     * Retrieves the task directory list.
     * @return An unmodifiable {@link List} of directories.
     */
    public List<String> getTaskDirectories()
    {
        // A read-only view of the live list, so it reflects later calls to setTaskDirectories.
        return Collections.unmodifiableList(taskDirectories);
    }
    
    /**
     * Sets the task directory list. Empty and repeated entries are ignored; if no
     * directories remain, the default directories are used.
     * @param newDirectories A list of directories, either file system paths or
     *                       "{@code classpath:}" locations.
     */
    public synchronized void setTaskDirectories(List<String> newDirectories)
    {
        taskDirectories.clear();
        
        if (newDirectories != null)
        {
            taskDirectories.ensureCapacity(newDirectories.size());
            
            for (String dir : newDirectories)
            {
                // Duplicates are matched on the exact string before expansion, so "tasks" and
                // "tasks/" are both kept.
                if (StringUtils.isNotEmpty(dir) && taskDirectories.indexOf(dir) < 0)
                {
                    taskDirectories.add(dir);
                }
            }
        }
        
        if (taskDirectories.isEmpty())
        {
            // Used only when no usable entry was given, including a null list.
            taskDirectories.add("${install}/tasks");
            taskDirectories.add("classpath:/tasks");
        }
    }
    
    /**
     * A further method to set task directory; easier if there's only one location to set.
     * @param taskDir should be a file directory or a class path location, or a null/empty
     *                string to use the default directories.
     */
    public void setTaskDirectory(String taskDir)
    {
        if (StringUtils.isEmpty(taskDir))
        {
            setTaskDirectories(null);
        }
        else
        {
            setTaskDirectories(Collections.singletonList(taskDir));
        }
    }
    
    @Required
    public void setResourceResolver(LocalResourceResolver resourceResolver)
    {
        this.resourceResolver = resourceResolver;
    }
    
    public ClasspathResourceFinder getClasspathResourceFinder()
    {
        return classpathFinder;
    }
    
    @Required
    public void setClasspathResourceFinder(ClasspathResourceFinder classpathFinder)
    {
        this.classpathFinder = classpathFinder;
    }

    /**
     * Rebuilds the collection of task descriptors. The old collection is cleared first.
     * @param pipelineConfig The configuration used to expand the task directory strings.
     * @throws TaskConfigurationException if any task definition fails to parse or check for any
     *         reason.
     */
    public synchronized void load(PipelineConfig pipelineConfig) throws TaskConfigurationException
    {
        taskMap.clear();

        // Errors are collected rather than thrown at once, so one load reports every faulty file
        // and task. If it is thrown, taskMap still holds the tasks that did parse.
        TaskConfigurationException exception = new TaskConfigurationException();
        
        for (String taskDirString : taskDirectories)
        {
            // Expands placeholders such as ${install} in the default directory before it is used.
            taskDirString = pipelineConfig.formatString(taskDirString);
            List<Resource> resources;
            
            if (taskDirString.startsWith("classpath:"))
            {
                // For "classpath:/tasks" this passes "/tasks" to the finder.
                String packageName = taskDirString.substring("classpath:".length());
                resources = classpathFinder.findResources(packageName, "*.xml");
            }
            else
            {
                File taskDirectory = new File(taskDirString);
                File xmlFiles[] = taskDirectory.listFiles(xmlFileFilter);
                
                // listFiles gives null when the path is not a readable directory; that is treated
                // as no files, so the directory is skipped below.
                if (xmlFiles == null)
                {
                    xmlFiles = FileUtils.EMPTY_FILE_ARRAY;
                }
                
                resources = new ArrayList<Resource>(xmlFiles.length);
                
                for (int i = 0; i < xmlFiles.length; i++)
                {
                    resources.add(new FileSystemResource(xmlFiles[i]));
                }
            }
            
            if (resources.isEmpty())
            {
                // A missing or empty directory is not an error.
                logger.debug("Cannot find any task files in " + taskDirString);
                continue;
            }

            logger.debug("Found " + resources.size() + " files in " + taskDirString);
            
            for (Resource taskFile : resources)
            {
                URI taskFileURI = null;
                
                try 
                {
                    taskFileURI = taskFile.getURI();
                    // The shared error handler is given this file's URI before parsing, so what it
                    // reports can be tied to the file.
                    errorHandler.setCurrentURI(taskFileURI);
                }
                catch (IOException ex)
                {
                    logger.error("Cannot get a URI from the resource " + taskFile, ex);
                    // A resource without a URI is only logged and skipped; it does not make load
                    // fail.
                    continue;
                }
                
                try (InputStream in = taskFile.getInputStream())
                {
                    InputSource input = new InputSource(in);
                    // With its system id known, files the task file includes are found relative
                    // to it.
                    input.setSystemId(taskFileURI.toString());
                    Source source = new SAXSource(xmlReader, input);
                    // Parsing through xmlReader brings in XInclude, local entity resolution and
                    // schema checking; the unmarshaller then checks the schema again.
                    TaskDescriptor task = unmarshaller.unmarshal(source, TaskDescriptor.class).getValue();
                    
                    // The first definition loaded under a name is kept; later ones are only warned
                    // about, not added as errors.
                    TaskDescriptor previous = taskMap.get(task.getName());
                    
                    if (previous == null)
                    {
                        taskMap.put(task.getName(), task);
                    }
                    else
                    {
                        // This is not good. Still, we'll let it happen.
                        
                        logger.warn("There is more than one task called '" + previous.getName() + "'.");
                        
                        if (StringUtils.isNotEmpty(previous.getDescription()))
                        {
                            logger.warn('"' + previous.getDescription() + '"');
                        }
                    }
                }
                catch (IOException ex)
                {
                    exception.add("Failed to read " + taskFileURI, ex);
                }
                catch (JAXBException ex)
                {
                    // Schema validation failures come wrapped in a SAXException cause, read
                    // failures in an IOException cause; both are reported with the cause alone.
                    if (ex.getCause() instanceof SAXException)
                    {
                        String message = taskFileURI + " does not match the task schema.";
                        exception.add(message, ex.getCause());
                    }
                    else if (ex.getCause() instanceof IOException)
                    {
                        String message = "Failed to read " + taskFileURI;
                        exception.add(message, ex.getCause());
                    }
                    else
                    {
                        String message = taskFileURI + " could not be unmarshalled";
                        exception.add(message, ex);
                    }
                }
            }
        }

        // Before we leave, scan through and check that none of the names clash.

        Map<String, Descriptor> descriptors = new HashMap<>();
        
        for (TaskDescriptor task : taskMap.values())
        {
            // The map holds one task's names at a time, so tasks may reuse each other's argument
            // names.
            descriptors.clear();
            
            // The three calls must run before the implicit output and command line checks, which
            // read the names they leave in the map.
            duplicateCheck(task, descriptors, task.getArguments(), exception);
            duplicateCheck(task, descriptors, task.getInputs(), exception);
            duplicateCheck(task, descriptors, task.getOutputs(), exception);
            
            implicitOutputCheck(task, descriptors, exception);
            checkTaskDescriptorCommandLine(task, descriptors, exception);
        }
        
        // Any error messages that happened? If so, we can't recover so throw an exception.
        
        if (!exception.getErrors().isEmpty())
        {
            throw exception;
        }
    }
    
    private void duplicateCheck(TaskDescriptor task, 
                                Map<String, Descriptor> descriptors, 
                                List<? extends Descriptor> attributes,
                                TaskConfigurationException exception)
    {
        for (Descriptor d : attributes)
        {
            // put returns the entry it displaced, so a name repeated within or across arguments,
            // inputs and outputs is reported once per extra occurrence; a name used three times
            // gives two errors.
            Descriptor previous = descriptors.put(d.getName(), d);
            
            if (previous != null)
            {
                String message = 
                        "There is more than one argument/input/output sharing the name \"" +
                        d.getName() + "\"."; 
                exception.add(task, message);   
            }
        }
    }
    
    private void implicitOutputCheck(TaskDescriptor task, 
                                     Map<String, Descriptor> descriptors,
                                     TaskConfigurationException exception)
    {
        // 1-based position of the implicit output, used to identify unnamed entries in messages.
        int count = 0;
        Set<String> namedImplicits = new HashSet<String>();
    
        for (ImplicitOutput io : task.getImplicitOutputs())
        {
            count++;
            
            String oname = io.getOutputName();
            String iname = io.getName();
            
            if (StringUtils.isEmpty(oname))
            {
                String message = 
                        MessageFormat.format("There is no output name set on implicit output {0}.", count);
                exception.add(task, message);
                // Without an output name the name checks below are skipped for this entry.
                continue;
            }
            
            OutputDescriptor od = task.getOutput(oname);
            
            // A missing output is reported, but the name checks below still run.
            if (od == null)
            {
                String message;
                
                if (StringUtils.isEmpty(iname))
                {
                    message = 
                        MessageFormat.format("There is no output \"{0}\" defined for implicit output {1}.", 
                                             oname, count);
                }
                else
                {
                    message = 
                        MessageFormat.format(
                            "There is no output \"{0}\" defined for implicit output {1} (\"{2}\").", 
                            oname, count, iname);
                }

                exception.add(task, message);   
            }
            
            if (StringUtils.isNotEmpty(iname))
            {
                // Two implicit outputs sharing the same name would clash,
                // so report it.
                
                if (namedImplicits.contains(iname))
                {
                    String message =
                        MessageFormat.format("There is more than one implicit output sharing the name \"{0}\".",
                                             iname);
                    exception.add(task, message);
                }
                
                // Implicit output names must also not clash with argument/input/output names.
                
                if (descriptors.containsKey(iname))
                {
                    Descriptor d = descriptors.get(iname);
                    // For example "input", giving "already used by an input".
                    String type = d.getDescriptorType().name().toLowerCase();
                    
                    String message = 
                        MessageFormat.format(
                                "The implicit output \"{0}\" uses a name that is already used by an {1}.",                                         
                                iname, type);
                    
                    exception.add(task, message);                    
                }
                
                // Added after the checks, so the first use of a name is never reported against
                // itself.
                namedImplicits.add(iname);
            }
        }
    }
        
    private void checkTaskDescriptorCommandLine(TaskDescriptor td,
                                                Map<String, Descriptor> descriptors,
                                                TaskConfigurationException exception)
    {
        // Only command line and external Java programs have an executable string to scan.
        switch (td.getProgram().getType())
        {
            case COMMAND_LINE:
            case EXTERNAL_JAVA:
                Matcher matcher = VARIABLE_PATTERN.matcher(td.getProgram().getExecutable());
                
                while (matcher.find())
                {
                    // Group 1 is "$" or "@", group 2 the name, so "@{HOME}" gives "@" and "HOME".
                    String qualifier = matcher.group(1);
                    String variable = matcher.group(2);
                    
                    // Only the presence of the variable is checked; its value is not used here.
                    if ("@".equals(qualifier))
                    {
                        // Environment variable.
                        
                        String value = System.getenv(variable);
                        
                        if (value == null)
                        {
                            value = System.getProperty(variable);
                        }
                        
                        if (value == null)
                        {
                            exception.add(td,
                                          "There is no environment variable or system property " +
                                          '"' + variable + "\" defined in the task's program.");
                        }
                    }
                    else
                    {
                        // Replaceable attribute.
                        
                        Descriptor descriptor = descriptors.get(variable);
                        
                        // "${name}" must match an argument, input or output, or failing that an
                        // implicit output.
                        if (descriptor == null)
                        {
                            // Might not have a descriptor attached but might still match the name of an 
                            // implicit descriptor output. 
                            
                            ImplicitOutput io = td.getImplicitOutput(variable);
                            
                            if (io == null)
                            {
                                String message = 
                                    MessageFormat.format("The argument/input/output/implicit output " + 
                                                         "\"{0}\" used in the \"{1}\" command line " +
                                                         "is not declared in the task descriptor.",
                                                         variable, td.getName());
                                
                                exception.add(td, message);
                            }
                        }
                    }
                }
                
                break;
                
            default:
                // Other program types have no command line to check.
        }
    }
    
    /**
     * Get a set of the available task definitions.
     */
    public Set<String> getAvailableTasks()
    {
        // A read-only view of the live key set, so it changes when load runs again.
        return Collections.unmodifiableSet(taskMap.keySet());
    }
 
    /**
     * Get a task descriptor from its name.
     * @param name Is the name of the task as read from the {@code name} element in the 
     *             task definition.
     * @return The {@link TaskDescriptor} for the task or {@code null} if that task name
     *         is not found in the collection.
     */
    public TaskDescriptor getDescriptor(String name)
    {
        // Gives null for an unknown name or before load has run.
        return taskMap.get(name);
    }
}
