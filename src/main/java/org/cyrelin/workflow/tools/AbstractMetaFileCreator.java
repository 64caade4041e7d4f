/*
 * Builds a workflow MetaData document from the command line and gives subclasses the shared steps
 * around their own processing. The constructor gets or creates a Spring application context and
 * registers the common options. It also seeds configurations for the lsf, slurm, torque and local
 * modes with default job and CPU limits. run(String[]) merges subclass defaults with the
 * arguments, then either prints usage or calls handleOptions followed by the subclass's doRun, and
 * always ends with shutdown. handleOptions copies mode, queue, limits, task directories and the
 * notification flag into the shared metaData. During doRun, subclasses can add notifications, lift
 * shared specialisation variables into a common level and write the document through the context's
 * MetaDataLoader.
 */
package org.cyrelin.workflow.tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PatternOptionBuilder;
import org.cyrelin.common.comparators.numericname.NumericalFilenameComparator;
import org.cyrelin.workflow.assembly.MetaDataLoader;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.metadata.ModeSpecific;
import org.cyrelin.workflow.xml2.metadata.Notification;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The base class for classes that process existing meta-data files
 * and generate new ones.
 *
 */
public abstract class AbstractMetaFileCreator
{
    /**
     * Added by handleOptions as a task directory after the installation's own "${install}/tasks"
     * entry.
     */
    public static final String WORKFLOW_TOOLS_TASK_DIRECTORY = "classpath:/workflow-tools-tasks";

    public static final String OUTPUT_DIRECTORY_CONFIG = "outputDirectory";

    /**
     * Variable names set on the ModeSpecific objects: the queue goes to lsf and slurm, the job
     * limit to lsf and slurm (and torque when --max-jobs is given), the CPU limit only to local.
     */
    public static final String CLUSTER_MODE_QUEUE = "queue";
    public static final String CLUSTER_MODE_MAX_JOBS = "maximumSubmittedJobs";
    public static final String LOCAL_MODE_CPUS = "maxCpuResources";

    /**
     * Set once in the constructor and cleared by shutdown, after which write can no longer reach
     * the MetaDataLoader.
     */
    protected ApplicationContext appContext;

    protected Options commandLineOptions;

    /**
     * The document under construction, shared by handleOptions, the notification and compression
     * helpers and write.
     */
    protected MetaData metaData;
    
    /**
     * @deprecated Use {@link MetaData#getModeConfiguration(String, boolean)} instead. 
     */
    @Deprecated
    protected ModeSpecific lsfModeConfig;

    /**
     * Starts with a limit of 100 submitted jobs; handleOptions sets its queue and may replace the
     * limit.
     */
    protected ModeSpecific slurmModeConfig;

    /**
     * @deprecated Use {@link MetaData#getModeConfiguration(String, boolean)} instead. 
     */
    @Deprecated
    protected ModeSpecific torqueModeConfig;

    /**
     * Starts with a limit of 4 CPUs, replaced by --max-cpus when given.
     */
    protected ModeSpecific localModeConfig;

    /**
     * Only hides the messages from setNotificationProperties; run still reports parse errors and
     * exceptions.
     */
    protected boolean silent;
    /**
     * Taken from -n in handleOptions; while false, setNotificationProperties does nothing.
     */
    protected boolean useNotifications;


    /**
     * Create a new meta file creator with a generated application context.
     */
    protected AbstractMetaFileCreator()
    {
        // Passing null makes the other constructor build its own context.
        this(null);
    }

    /**
     * Create a new meta file creator with an existing application context.
     */
    protected AbstractMetaFileCreator(ApplicationContext context)
    {
        if (context != null)
        {
            appContext = context;
        }
        else
        {
            appContext = createApplicationContext();
        }

        // configureOptions is called from this constructor, so a subclass override runs before the
        // subclass's own field initialisers and constructor body, and must not depend on them.
        commandLineOptions = configureOptions(new Options());

        metaData = new MetaData();

        // Each mode's configuration is kept in a field so handleOptions can adjust it later: lsf
        // and slurm default to 100 jobs, torque gets no default limit, local gets 4 CPUs.
        lsfModeConfig = metaData.getModeConfiguration("lsf", true);
        lsfModeConfig.setVariable(CLUSTER_MODE_MAX_JOBS, "100");

        slurmModeConfig = metaData.getModeConfiguration("slurm", true);
        slurmModeConfig.setVariable(CLUSTER_MODE_MAX_JOBS, "100");

        torqueModeConfig = metaData.getModeConfiguration("torque", true);

        localModeConfig = metaData.getModeConfiguration("local", true);
        localModeConfig.setVariable(LOCAL_MODE_CPUS, "4");
    }

    /**
     * Only called when the constructor receives no context; subclasses may override it to supply a
     * different one.
     */
    protected ConfigurableApplicationContext createApplicationContext()
    {
        return ApplicationContextFactory.createStartupApplicationContext();
    }

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * Subclasses add their own options by overriding this and calling it first; a null argument
     * starts a fresh Options.
     */
    @SuppressWarnings("static-access")
    protected Options configureOptions(Options options)
    {
        if (options == null)
            options = new Options();

        Option o = new Option("h", "help", false, "Print command line options.");
        options.addOption(o);

        o = new Option("m", "mode", true, "The default execution mode. Default is 'local'.");
        o.setArgName("name");
        options.addOption(o);

        o =  new Option("q", "queue", true, "The name of the queue to run on in cluster mode. Default is mode dependent.");
        o.setArgName("name");
        options.addOption(o);

        // A null short name makes this a long-only option (--max-cpus). NUMBER_VALUE makes
        // getParsedOptionValue return a Number, and text that cannot be parsed raises a
        // ParseException in handleOptions.
        o = new Option(null, "max-cpus", true, "The maximum number of CPUs to utilise in local mode. Default is 4.");
        o.setArgName("number");
        o.setType(PatternOptionBuilder.NUMBER_VALUE);
        options.addOption(o);

        o = new Option(null, "max-jobs", true, "The maximum number of jobs to submit at once in cluster modes. Default is 100.");
        o.setArgName("number");
        o.setType(PatternOptionBuilder.NUMBER_VALUE);
        options.addOption(o);

        o = new Option("n", "notifications", false, "Add default notifications as configured in etc/notifications.properties");
        options.addOption(o);

        return options;
    }

    /**
     * Hook for subclass defaults, keyed by option name with the default text as the value. run
     * drops entries whose value is null, and a null map means no defaults.
     */
    protected Map<String, ?> defaultCommandLineValues() {
        return null;
    }

    protected void handleOptions(CommandLine commandLine) throws ParseException
    {
        // Falls back to "local" when -m is absent.
        metaData.setMode(commandLine.getOptionValue('m', "local"));

        // One -q value is applied to both lsf and slurm; without it each gets its own default
        // queue name. Torque is given no queue here.
        lsfModeConfig.setVariable(CLUSTER_MODE_QUEUE, commandLine.getOptionValue('q', "bioinformatics"));
        slurmModeConfig.setVariable(CLUSTER_MODE_QUEUE, commandLine.getOptionValue('q', "general"));

        // Null when --max-jobs is absent; intValue truncates, so a parsed 2.7 becomes "2".
        Number max = (Number) commandLine.getParsedOptionValue("max-jobs");
        if (max != null) {
            lsfModeConfig.setVariable(CLUSTER_MODE_MAX_JOBS, Integer.toString(max.intValue()));
            slurmModeConfig.setVariable(CLUSTER_MODE_MAX_JOBS, Integer.toString(max.intValue()));
            torqueModeConfig.setVariable(CLUSTER_MODE_MAX_JOBS, Integer.toString(max.intValue()));
        }

        max = (Number) commandLine.getParsedOptionValue("max-cpus");
        if (max != null) {
            localModeConfig.setVariable(LOCAL_MODE_CPUS, Integer.toString(max.intValue()));
        }

        // Appended on every call, so calling handleOptions twice lists each directory twice; the
        // ${install} placeholder is stored unresolved.
        metaData.getTaskDirectories().add("${install}/tasks");
        metaData.getTaskDirectories().add(WORKFLOW_TOOLS_TASK_DIRECTORY);

        useNotifications = commandLine.hasOption('n');
    }

    /**
     * Write meta data to output.
     *
     * @param out
     *
     * @throws IOException
     * @throws JAXBException
     * @throws XMLStreamException
     */
    protected void write(OutputStream out)
    throws IOException, JAXBException, XMLStreamException
    {
        // Needs the context, so it must be called before shutdown clears appContext.
        MetaDataLoader metaLoader = appContext.getBean(MetaDataLoader.class);
        metaLoader.writeMetaData(metaData, out, MetaDataLoader.DEFAULT_CHARSET);
    }


    /**
     * Add success and failure e-mail notifications from the notification
     * properties file, if notifications are enabled.
     */
    protected void setNotificationProperties(String runIdentifier)
    {
        if ( ! useNotifications )
        {
            return;
        }

        try
        {
            // Looks in the "basedir" system property, or else the working directory.
            // etc/notification.properties is preferred over
            // src/main/config/notification.properties, and if neither exists the method returns
            // without adding anything.
            String baseDirString = System.getProperty("basedir", System.getProperty("user.dir"));
            File baseDir = new File(baseDirString);
            File propertyFile = new File(baseDir, "etc/notification.properties");
            if ( ! propertyFile.exists() )
            {
                propertyFile = new File(baseDir, "src/main/config/notification.properties");
            }
            if (propertyFile.exists())
            {
                Reader reader = new FileReader(propertyFile);
                try
                {
                    ResourceBundle bundle = new PropertyResourceBundle(reader);

                    String successSubject = bundle.getString("email.success.subject");
                    // MessageFormat puts runIdentifier in place of {0}; single quotes in the
                    // subject template act as MessageFormat quoting and are not printed.
                    successSubject = MessageFormat.format(successSubject, runIdentifier);
                    // Splits on commas plus any following whitespace, so "a@x, b@y" gives two
                    // recipients; whitespace before the first entry is kept.
                    String[] successRecipients = bundle.getString("email.success.recipients").split(",\\s*");

                    String failureSubject = bundle.getString("email.failure.subject");
                    failureSubject = MessageFormat.format(failureSubject, runIdentifier);
                    String[] failureRecipients = bundle.getString("email.failure.recipients").split(",\\s*");

                    // This notification fires only on success and the second one only on failure,
                    // each with its own subject and recipients.
                    Notification success = new Notification("email");
                    success.setSuccess(true);
                    success.setFailure(false);
                    success.addConfigurationElement("subject", successSubject);
                    for (String recipient : successRecipients) {
                        success.addConfigurationElement("recipient", recipient);
                    }

                    Notification failure = new Notification("email");
                    failure.setSuccess(false);
                    failure.setFailure(true);
                    failure.addConfigurationElement("subject", failureSubject);
                    for (String recipient : failureRecipients) {
                        failure.addConfigurationElement("recipient", recipient);
                    }

                    // Both notifications are added only after all four keys have been read, so a
                    // missing key adds neither.
                    metaData.getNotifications().add(success);
                    metaData.getNotifications().add(failure);
                }
                catch (MissingResourceException e)
                {
                    // The MissingResourceException names the first missing key; it is not
                    // rethrown.
                    if ( ! silent )
                    {
                        System.err.println("Cannot use notification properties, as missing key " + e.getKey());
                    }
                }
                finally
                {
                    // Closed whether or not reading succeeded; an IOException from close is
                    // reported by the outer catch.
                    reader.close();
                }
            }
        }
        catch (IOException e)
        {
            if ( ! silent )
            {
                System.err.println("Could not load notification properties: " + e.getMessage());
            }
        }
    }

    /**
     * Lifts shared values into the top-level metaData.
     */
    protected void compressSpecialisationVariables(SpecialisationSet specialisationSet, String... fields)
    {
        compressSpecialisationVariables(specialisationSet, metaData, fields);
    }

    /**
     * Moves each named variable into compressInto when every specialisation holds it with the same
     * non-null value, and any existing value in compressInto is equal to it. Example:
     * specialisations with genome=g1, g1 and no top-level genome lift g1 and clear it from both;
     * g1 and null, or a top-level g2, leave everything unchanged. With an empty set,
     * compressInto's own value is set back onto itself.
     */
    protected void compressSpecialisationVariables(SpecialisationSet specialisationSet, MetaDefinitionRefinement compressInto, String... fields)
    {
        boolean[] sameFields = new boolean[fields.length];
        Arrays.fill(sameFields, true);
        boolean[] anyNull = new boolean[fields.length];
        String[] globalValues = new String[fields.length];

        // Find which fields have the same value in every specialisation
        for (int index = 0 ; index < fields.length ; index++)
        {
            String var = fields[index];
            // Starting from compressInto's current value means an existing top-level value must
            // also match.
            String firstValue = compressInto.getVariable(var);

            for (Specialisation s : specialisationSet)
            {
                String value = s.getVariable(fields[index]);
                anyNull[index] = anyNull[index] || value == null;

                // Takes the first non-null value seen as the reference; a null value still fails
                // equals, and anyNull blocks the lift anyway.
                if (firstValue == null)
                {
                    firstValue = value;
                }
                else
                {
                    sameFields[index] = sameFields[index] && firstValue.equals(value);
                }
            }

            globalValues[index] = firstValue;
        }

        // Lift fields that match everywhere to the global level and remove them from the specialisations
        for (int index = 0 ; index < fields.length ; index++)
        {
            // A field is lifted only when no specialisation lacked it and all values matched.
            if ( ! anyNull[index] && sameFields[index] )
            {
                String var = fields[index];
                String value = globalValues[index];

                compressInto.setVariable(var, value);

                for (Specialisation s : specialisationSet.getSpecialisations())
                {
                    // Setting null removes the value from each specialisation so it now lives only
                    // in compressInto.
                    s.setVariable(var, null);
                }
            }
        }
    }

    /**
     * Implemented by subclasses to do the main processing.
     * This method does not need to handle exceptions as they will
     * be processed in {@link #run(String[])}.
     * 
     * @param commandLine The command-line options.
     *
     * @return 0 on success, other values on failure conditions.
     * @throws Throwable for any error conditions. 
     */
    protected abstract int doRun(CommandLine commandLine)
    throws Throwable;

    /**
     * Subclasses print their own usage text, typically listing commandLineOptions.
     */
    public abstract void printUsage(PrintWriter pw);

    public void printUsage(PrintStream stream)
    {
        // Autoflush is off, so the flush in finally pushes the output even if printUsage throws;
        // the stream itself is not closed, so System.out and System.err stay usable.
        PrintWriter writer = new PrintWriter(stream, false);
        try {
            printUsage(writer);
        }
        finally {
            writer.flush();
        }
    }

    /**
     * Orders specialisations by the value of one named variable, using
     * NumericalFilenameComparator.INSTANCE.
     */
    protected static class SpecialisationVariableComparator implements Comparator<Specialisation>
    {
        private String variableName;

        public SpecialisationVariableComparator(String variableName)
        {
            this.variableName = variableName;
        }

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Specialisation o1, Specialisation o2)
        {
            String v1 = o1.getVariable(variableName);
            String v2 = o2.getVariable(variableName);

            return NumericalFilenameComparator.INSTANCE.compare(v1, v2);
        }
    }

    /**
     * Orders specialisations by identifier, using NumericalFilenameComparator.INSTANCE.
     */
    protected static class SpecialisationIdentifierComparator implements Comparator<Specialisation>
    {
        public SpecialisationIdentifierComparator() {
        }

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Specialisation o1, Specialisation o2)
        {
            return NumericalFilenameComparator.INSTANCE.compare(o1.getIdentifier(), o2.getIdentifier());
        }
    }


    /**
     * Returns 0 after help, doRun's value after normal processing, or 1 after a parse error or any
     * exception.
     */
    public int run(String[] args)
    {
        int status = 0;

        try
        {
            /*
             * Using defaultCommandLineValues() subclasses can set parameter values
             * that can then be overridden by anything set on the command line.
             * We need to filter any null options though.
             */
            Properties defaultValues = new Properties();
            Map<String, ?> defaultMap = defaultCommandLineValues();
            if (defaultMap != null)
            {
                for (Map.Entry<String, ?> e : defaultMap.entrySet())
                {
                    if (e.getValue() != null)
                    {
                        defaultValues.put(e.getKey(), e.getValue());
                    }
                }
            }

            DefaultParser parser = new DefaultParser();
            // With stopAtNonOption false, an unknown option raises a ParseException; the defaults
            // apply only to options that are not given in args.
            CommandLine commandLine = parser.parse(commandLineOptions, args, defaultValues, false);

            // Help skips handleOptions and doRun, leaving status at 0.
            if (commandLine.hasOption('h'))
            {
                printUsage(System.out);
            }
            else
            {
                // handleOptions must come first so metaData already holds the mode, limits and
                // task directories when doRun uses it.
                handleOptions(commandLine);
                status = doRun(commandLine);
            }
        }
        catch (ParseException e)
        {
            System.err.println(e.getMessage());
            printUsage(System.err);
            status = 1;
        }
        catch (Throwable e)
        {
            // Only the innermost cause is printed, so a wrapped exception shows just the root
            // cause's stack trace, not the wrappers' messages.
            Throwable t = e;
            while (t.getCause() != null)
            {
                t = t.getCause();
            }

            System.err.println("Cannot generate meta data due to an exception:");
            t.printStackTrace(System.err);

            status = 1;
        }

        try
        {
            // Runs after every outcome, including help and failures.
            shutdown();
        }
        catch (Exception e)
        {
            System.err.println("Error while closing down: " + e);
        }

        return status;
    }

    /**
     * Safe to call twice, because appContext is null after the first call; a context that is not
     * Closeable is dropped without being closed.
     */
    public void shutdown()
    {
        if (appContext != null)
        {
            if (appContext instanceof Closeable)
            {
                try
                {
                    ((Closeable) appContext).close();
                }
                catch (Exception e)
                {
                    System.err.println("Error while closing the application context: " + e.getClass().getName());
                    System.err.println(e.getMessage());
                }
            }

            appContext = null;
        }
    }
}
