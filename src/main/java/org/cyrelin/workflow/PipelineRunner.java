package org.cyrelin.workflow;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.common.exception.ExceptionUtils;
import org.cyrelin.workflow.assembly.MetaDataException;
import org.cyrelin.workflow.assembly.MetaDataLoader;
import org.cyrelin.workflow.assembly.PipelineConfigurationError;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.assembly.TaskConfigurationException;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.commandline.CommandLineOptionsListener;
import org.cyrelin.workflow.execution.CollectiveExecutionException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.tracking.VersionTrackingRegister;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.VersionsFile;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The program that runs a pipeline. Its one argument is a meta data file, which names the
 * pipeline to run and the settings of the run; options may come before it (see
 * {@link CommandLineOptions} and, for a mode, its subclass).
 * <p>
 * A run goes through these steps:
 * </p>
 * <ol>
 * <li>The meta data file is read and checked with the start-up context's
 * {@link MetaDataLoader}.</li>
 * <li>The execution mode is taken from the meta data (<code>local</code> if it names none), and
 * the Spring context for that mode is created.</li>
 * <li>The command line is parsed into the mode's <code>commandLineOptions</code> bean, and every
 * {@link CommandLineOptionsListener} bean is told.</li>
 * <li>The pipeline configuration is made from the meta data, with the variable
 * <code>install</code> set to the installation directory.</li>
 * <li>The task definitions are loaded, then the pipeline, which is checked against them and
 * announced to the pipeline loader's listeners.</li>
 * <li>The pipeline's tasks are run by the <code>taskRunner</code> bean, and the notification
 * listeners are told when the pipeline starts and completes; the versions file is written if
 * the meta data names one.</li>
 * </ol>
 * <p>
 * The exit status is 0 when the pipeline succeeded or help was asked for, and 1 when it failed
 * or when the command line or any of the files is wrong. Every error found in the files is
 * printed, and then nothing is run.
 * </p>
 */
public class PipelineRunner
{
    /** The execution mode used when the meta data names none. */
    public static final String DEFAULT_MODE = "local";

    /** The variable that holds the installation directory of the program. */
    public static final String INSTALL_VARIABLE = "install";

    private Logger logger = LoggerFactory.getLogger(PipelineRunner.class);

    /**
     * Runs the pipeline named by the meta data file on the command line, and exits with the
     * status of the run.
     * @param args The command line arguments.
     */
    public static void main(String[] args)
    {
        System.exit(new PipelineRunner().run(args));
    }

    /**
     * Runs the pipeline named by the meta data file on the command line.
     * @param args The command line arguments: options, then the meta data file.
     * @return 0 if the pipeline succeeded or help was asked for; 1 if the pipeline failed, or the
     * command line or a file is wrong.
     */
    public int run(String[] args)
    {
        try
        {
            // The full set of options belongs to the execution mode, which only the meta data
            // tells, so the meta data file is found with the options every mode has.
            CommandLineOptions commonOptions = new CommandLineOptions();
            File metaDataFile;
            try
            {
                // A mode's own option throws UnrecognizedOptionException here. It is handled below
                // rather than taken as an error.
                commonOptions.parse(args);

                if (commonOptions.hasOption(CommandLineOptions.HELP_ARG))
                {
                    printUsage(commonOptions, System.out);
                    return 0;
                }

                metaDataFile = commonOptions.getMetaDataFile();
            }
            catch (UnrecognizedOptionException e)
            {
                // The option may be one of the mode's. The meta data file is then the last
                // argument, where the usage puts it, and the options are checked in full once
                // the mode is known.
                String last = args[args.length - 1];
                // An unrecognised option means args is not empty, so the last element exists. If
                // it starts with '-', it is an option and no file was given.
                if (last.startsWith("-"))
                {
                    return usageError(e.getMessage(), commonOptions);
                }
                metaDataFile = new File(last);
            }
            catch (ParseException e)
            {
                return usageError(e.getMessage(), commonOptions);
            }

            // Null when nothing is left after the options.
            if (metaDataFile == null)
            {
                return usageError("No meta-data file given.", commonOptions);
            }

            MetaData metaData = loadMetaData(metaDataFile);
            if (metaData == null)
            {
                // loadMetaData has already printed why.
                return 1;
            }

            String mode = StringUtils.defaultIfBlank(metaData.getMode(), DEFAULT_MODE);
            if (!ApplicationContextFactory.isModeSupported(mode))
            {
                System.err.println("The execution mode \"" + mode + "\" given in " + metaDataFile
                                   + " is not supported.");
                return 1;
            }

            logger.info("Running in {} mode.", mode);

            // The context is closed on every way out of the inner run, including exceptions.
            try (ConfigurableApplicationContext context = ApplicationContextFactory.createApplicationContext(mode))
            {
                return run(context, args, metaDataFile, metaData);
            }
        }
        catch (Exception e)
        {
            // A one-line summary goes to the user while the log keeps the stack trace.
            System.err.println("The pipeline could not be run: " + describe(e));
            logger.error("The pipeline could not be run.", e);
            return 1;
        }
    }

    /**
     * Reads and checks the meta data file, printing every problem found.
     * @param metaDataFile The meta data file.
     * @return The meta data, or null if the file cannot be read or is wrong.
     */
    private MetaData loadMetaData(File metaDataFile)
    {
        // Used only to read the meta data, since the mode context cannot be chosen before that. It
        // is closed before the mode context is created.
        try (ConfigurableApplicationContext startup = ApplicationContextFactory.createStartupApplicationContext())
        {
            MetaDataLoader loader = startup.getBean(MetaDataLoader.class);
            try
            {
                return loader.loadMetaData(metaDataFile);
            }
            catch (MetaDataException e)
            {
                printErrors("The meta-data file " + metaDataFile + " has errors:", e.getErrors());
            }
            catch (IOException e)
            {
                System.err.println("Cannot read the meta-data file " + metaDataFile + ": " + e.getMessage());
            }
            catch (SAXException | JAXBException e)
            {
                System.err.println("The meta-data file " + metaDataFile + " is not valid: " + describe(e));
            }
            // Reached after any of the three catches above.
            return null;
        }
    }

    /**
     * Runs the pipeline within the context of its execution mode.
     * @param context The context of the run.
     * @param args The command line arguments.
     * @param metaDataFile The meta data file found on the command line.
     * @param metaData The meta data read from it.
     * @return The exit status.
     * @throws Exception If the run cannot be set up or is interrupted.
     */
    private int run(ConfigurableApplicationContext context, String[] args, File metaDataFile, MetaData metaData)
            throws Exception
    {
        CommandLineOptions options = context.getBean("commandLineOptions", CommandLineOptions.class);
        try
        {
            // The second parse uses every option of the mode, so an option still unknown is now a
            // usage error.
            options.parse(args);
        }
        catch (ParseException e)
        {
            return usageError(e.getMessage(), options);
        }

        if (options.hasOption(CommandLineOptions.HELP_ARG))
        {
            printUsage(options, System.out);
            return 0;
        }

        // File.equals compares paths as written, so the last argument must be the same string
        // found in the first pass.
        if (!metaDataFile.equals(options.getMetaDataFile()))
        {
            return usageError("The meta-data file must be the last argument, after the options.", options);
        }

        // Only singletons are told; monitors, which are prototypes, are given the options as
        // they are created.
        for (CommandLineOptionsListener listener
                : context.getBeansOfType(CommandLineOptionsListener.class, false, true).values())
        {
            listener.commandLineOptionsParsed(options);
        }

        PipelineConfig config = PipelineConfig.createConfigForInitialisation();
        config.setMetaData(metaData);
        // Set as a configuration variable, install takes precedence over any install in the meta
        // data or pipeline definitions.
        config.setVariable(INSTALL_VARIABLE, getInstallDirectory().getAbsolutePath());

        TaskLoader taskLoader = context.getBean("taskLoader", TaskLoader.class);
        // An empty list of directories gives the task loader's defaults.
        taskLoader.setTaskDirectories(metaData.getTaskDirectories());
        try
        {
            // Tasks are loaded first because the pipeline is checked against their definitions.
            taskLoader.load(config);
        }
        catch (TaskConfigurationException e)
        {
            printErrors("The task definitions have errors:", e.getErrors());
            return 1;
        }

        // The loader puts the pipeline on the configuration, checks it and tells its listeners,
        // the task runner among them, that it has been loaded.
        PipelineLoader pipelineLoader = context.getBean("pipelineLoader", PipelineLoader.class);
        Pipeline pipeline;
        try
        {
            pipeline = pipelineLoader.loadPipeline(config);
        }
        catch (Exception e)
        {
            String pipelineName = metaData.getPipeline();
            if (e instanceof PipelineConfigurationException)
            {
                printErrors("The pipeline " + pipelineName + " has errors:",
                            ((PipelineConfigurationException) e).getErrors());
            }
            else if (e instanceof MetaDataException)
            {
                printErrors("The meta-data file " + metaDataFile + " does not suit the pipeline " + pipelineName + ":",
                            ((MetaDataException) e).getErrors());
            }
            else
            {
                System.err.println("Cannot load the pipeline " + pipelineName + ": " + describe(e));
            }
            return 1;
        }

        for (PipelineConfigurationError warning : pipeline.getWarnings())
        {
            logger.warn("{}", warning);
        }
        for (PipelineConfigurationError message : pipeline.getInformational())
        {
            logger.info("{}", message);
        }

        TaskRunner taskRunner = context.getBean("taskRunner", TaskRunner.class);
        // runPipeline has already printed any failures.
        boolean success = runPipeline(context, taskRunner, config, pipeline);

        // Called whether or not the pipeline succeeded, after every task has finished.
        taskRunner.pipelineCompleted(config, success);

        // The versions file is written after failures too. A write error is only logged and does
        // not change the exit status.
        writeVersions(context, config);

        if (success)
        {
            logger.info("Pipeline {} completed successfully.", pipeline.getName());
            return 0;
        }

        System.err.println("Pipeline " + pipeline.getName() + " failed.");
        return 1;
    }

    /**
     * Runs the tasks of the pipeline and waits for them all to finish.
     * @return true if every task succeeded.
     * @throws InterruptedException If interrupted while waiting for the tasks.
     */
    private boolean runPipeline(ConfigurableApplicationContext context, TaskRunner taskRunner,
                                PipelineConfig config, Pipeline pipeline)
            throws InterruptedException
    {
        // Listeners hear of the start before the monitors are created.
        taskRunner.pipelineStarting(config);

        MonitorSet monitorSet = context.getBean("monitorSet", MonitorSet.class);
        monitorSet.setName(pipeline.getName());

        boolean success;
        Throwable failure;
        try
        {
            monitorSet.afterCreation(config, pipeline);
            monitorSet.run();
            monitorSet.waitFor();

            success = monitorSet.isSuccessful();
            failure = monitorSet.getFailure();
        }
        catch (ExecutionException e)
        {
            success = false;
            // The exception itself is reported below as the failure.
            failure = e;
        }

        // Tasks started before a failure above are still waited for.
        taskRunner.waitForAllTasksToFinish();

        // A run can fail with nothing recorded. Then only the "failed" line from the caller is
        // printed.
        if (failure != null)
        {
            if (failure instanceof CollectiveExecutionException)
            {
                // Each collected failure is printed on its own line.
                for (Throwable f : ((CollectiveExecutionException) failure).getFailures())
                {
                    System.err.println(describe(f));
                }
            }
            else
            {
                System.err.println(describe(failure));
            }
        }

        return success;
    }

    /**
     * Writes the versions of the software used by the run to the meta data's versions file, if
     * it names one.
     */
    private void writeVersions(ConfigurableApplicationContext context, PipelineConfig config)
    {
        VersionsFile versionsFile = config.getMetaData().getVersionsFile();
        if (versionsFile == null)
        {
            return;
        }

        // An undefined reference in the path throws MissingVariableException, which the catch in
        // run(String[]) turns into status 1.
        File file = new File(config.formatString(versionsFile.getFile()));
        try
        {
            context.getBean("versionTrackingRegister", VersionTrackingRegister.class)
                   .writeVersions(file, versionsFile.getFormat());
        }
        catch (IOException e)
        {
            logger.error("Could not write the versions file {}: {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Get the installation directory of the program, the value of the variable
     * <code>install</code>: the directory named by the system property <code>basedir</code>, or
     * the working directory if it is not set.
     * @return The installation directory.
     */
    private File getInstallDirectory()
    {
        // The working directory the JVM started in is used when basedir is unset.
        return new File(System.getProperty("basedir", System.getProperty("user.dir")));
    }

    /**
     * Prints a problem with the command line and the usage.
     * @return The exit status for a wrong command line, 1.
     */
    private int usageError(String message, CommandLineOptions options)
    {
        System.err.println(message);
        printUsage(options, System.err);
        return 1;
    }

    private void printUsage(CommandLineOptions options, PrintStream stream)
    {
        // The writer is flushed rather than closed, so the stream stays usable.
        options.printUsage(new PrintWriter(stream));
    }

    /**
     * Prints a heading and then every error, each on its own line.
     */
    private void printErrors(String heading, List<?> errors)
    {
        System.err.println(heading);
        for (Object error : errors)
        {
            // Indented four spaces beneath the heading.
            System.err.println("    " + error);
        }
    }

    /**
     * Describes a problem in one line. A parse error gives the place in the document, and the
     * document too when the parser knows it; otherwise the messages of the exception and of its
     * causes, or failing those the innermost cause, are given.
     */
    private static String describe(Throwable e)
    {
        // The whole cause chain is searched first, so a parse error anywhere wins over the
        // messages of the exceptions wrapping it.
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException parseError = (SAXParseException) t;
                StringBuilder where = new StringBuilder();
                if (parseError.getSystemId() != null)
                {
                    where.append(parseError.getSystemId()).append(' ');
                }
                if (parseError.getLineNumber() > 0)
                {
                    where.append("line ").append(parseError.getLineNumber());
                    if (parseError.getColumnNumber() > 0)
                    {
                        where.append(", column ").append(parseError.getColumnNumber());
                    }
                }
                // The trim drops the trailing space left when only the system id is known.
                return where.length() == 0
                        ? parseError.getMessage()
                        : where.toString().trim() + ": " + parseError.getMessage();
            }
        }

        // Wrapping exceptions often carry the reason in the message of a cause, so the messages
        // of the causes follow the exception's own, each only once.
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause())
        {
            // A message already contained in the text is skipped. For example, "Load failed: bad
            // value" with a cause "bad value" gives "Load failed: bad value".
            if (StringUtils.isNotBlank(t.getMessage()) && text.indexOf(t.getMessage()) < 0)
            {
                text.append(text.length() == 0 ? "" : ": ").append(t.getMessage());
            }
        }
        // When every message is blank, the innermost cause's toString gives at least its class
        // name.
        return text.length() > 0 ? text.toString() : ExceptionUtils.innermostThrowable(e).toString();
    }
}
