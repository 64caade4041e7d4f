package org.cyrelin.workflow.tracking;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.cyrelin.common.collections.CollectionChecks;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoadedEvent;
import org.cyrelin.workflow.assembly.PipelineLoaderListener;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.tracking.versions.PackageType;
import org.cyrelin.workflow.tracking.versions.VersionExtractor;
import org.cyrelin.workflow.tracking.versions.Versions;
import org.cyrelin.workflow.xml2.metadata.VersionsFileFormat;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.tasks.ExpressionVersion;
import org.cyrelin.workflow.xml2.tasks.JarVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener class for tracking versions of programs.
 *
 */
public class VersionTrackingRegister implements NotificationListener, PipelineLoaderListener
{
    /** Suffix added to R package names when written to the version file. */
    public static final String R_PACKAGE_SUFFIX = " (R package)";

    /** Suffix added to JAR file names when written to the version file. */
    public static final String JAR_FILE_SUFFIX = " (JAR)";

    /** The name of the program element for the Java JVM when listed in the version file. */
    public static final String JAVA_PROGRAM_NAME = "java";

    /**
     * Charset used for the versions file in both formats; its display name is also written into
     * the XML declaration, so the two always agree.
     */
    static final Charset XML_CHARSET = StandardCharsets.UTF_8;


    private static final String INDENT4 = "    ";
    private static final String INDENT8 = StringUtils.repeat(INDENT4, 2);

    /**
     * Logger.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Keyed on the concrete ProgramVersion class. A lookup uses version.getClass(), so a subclass
     * of a registered type finds no extractor. Empty until setExtractors is called, so every
     * version is then logged as unextractable.
     */
    private Map<Class<? extends ProgramVersion>, VersionExtractor> extractors =
            Collections.emptyMap();

    /**
     * Map of task descriptors used in the pipeline. This is a map keyed on the task descriptor
     * name, to it's usage record, which also has references to any tasks and monitors that used
     * the descriptor.
     */
    private Map<String, TaskDescriptorUsage> usedTaskDescriptors =
            Collections.synchronizedMap(new HashMap<String, TaskDescriptorUsage>());

    /**
     * The map collecting the program names and versions.
     */
    private Map<ProgramOrPackageInfo, Set<String>> programVersionMap =
            Collections.synchronizedMap(new TreeMap<ProgramOrPackageInfo, Set<String>>());


    /**
     * Set by pipelineCompleted and cleared by reset. writeVersions does nothing while it is false.
     */
    private boolean completed;


    /**
     * Set the table for extractors of versions of program lines.
     * <p>
     * This table should hold one instance of each type of {@link VersionExtractor}, keyed
     * on it class for the <code>ProgramVersion</code>-derived class it retrieves version
     * information for.
     * </p>
     *
     * @param extractors
     *     A map of extractor instances keyed on the type of {@link ProgramVersion} instances
     *     (<code>externalProgram</code>, <code>jarVersion</code> or <code>expressionVersion</code>)
     *     that the extractor is for.
     */
    public void setExtractors(Map<Class<? extends ProgramVersion>, VersionExtractor> extractors)
    {
        // A null map is ignored and the previous table is kept. The map itself is stored rather
        // than copied.
        if (extractors != null)
        {
            CollectionChecks.check(extractors, Class.class, VersionExtractor.class);
            this.extractors = extractors;
        }
    }

    /**
     * Reset the listener to publish new version information.
     */
    public synchronized void reset()
    {
        // Clears the collected data but not the extractor table, so the register can be used for
        // another pipeline run.
        completed = false;
        usedTaskDescriptors.clear();
        programVersionMap.clear();
    }

    /**
     * Returns the live synchronized map, not a copy. Before completion it is only warned about and
     * may be empty or partial; iterating it needs the caller to synchronize on it.
     */
    public Map<ProgramOrPackageInfo, Set<String>> getSoftwareVersions()
    {
        if (!completed)
        {
            logger.warn("The pipeline has not yet completed. Version information is not yet available.");
        }
        return programVersionMap;
    }

    @Override
    public synchronized void pipelineLoaded(PipelineLoadedEvent event)
    {
        PipelineConfig config = event.getConfig();
        // Records every task descriptor when the pipeline loads, so that taskCompleted can find a
        // usage record for each task that later runs.
        recordTaskDefinitions(config.getCurrentPipelineDefinition());
    }

    private void recordTaskDefinitions(TaskContainer container)
    {
        // Recurses into each task as a container, so nested tasks are registered too. A descriptor
        // shared by several tasks gets one usage record holding all of them.
        for (Task t : container.getTasks())
        {
            TaskDescriptor td = t.getDescriptor();
            assert (td != null) : "Task " + t.getName() + " has no descriptor.";

            TaskDescriptorUsage usage = usedTaskDescriptors.get(td.getName());
            if (usage == null)
            {
                usage = new TaskDescriptorUsage(td);
                usedTaskDescriptors.put(td.getName(), usage);
            }
            usage.registerTask(t);

            recordTaskDefinitions(t);
        }
    }

    @Override
    public void pipelineStarting(PipelineConfig config)
    {
        // Create a dummy task and monitor.
        ProgramVersion javaVersion = new ExpressionVersion(JAVA_PROGRAM_NAME, "@{java.version}");
        // The class path is handled as a JarVersion, so each entry can be reported as a JAR under
        // this name.
        ProgramVersion classPathVersion = new JarVersion("work flow class path", "@{java.class.path}");

        TaskDescriptor dummyDescriptor =
                new TaskDescriptor(config.getCurrentPipelineDefinition().getName() + " dummy task descriptor");
        dummyDescriptor.getVersions().add(javaVersion);
        dummyDescriptor.getVersions().add(classPathVersion);

        Task dummyTask = new Task(config.getCurrentPipelineDefinition().getName() + " dummy task", dummyDescriptor);

        // The dummy task never runs. The monitor supplies the configuration for expanding the java
        // version and class path expressions.
        TaskMonitor dummyMonitor = new NullTaskMonitor();
        try
        {
            dummyMonitor.afterCreation(config, dummyTask);
        }
        catch (ExecutionException e)
        {
            logger.error("Got a {} while creating a dummy monitor. Should not happen.",
                    ClassUtils.getShortClassName(e.getClass()), e);
        }

        TaskDescriptorUsage usage = new TaskDescriptorUsage(dummyDescriptor);
        usage.registerTask(dummyTask);
        usage.registerMonitor(dummyMonitor);
        // Keyed by the pipeline name plus " dummy task descriptor", so a real descriptor with the
        // same name would be replaced.
        usedTaskDescriptors.put(dummyDescriptor.getName(), usage);
    }


    @Override
    public void taskCompleted(TaskMonitor monitor)
    {
        Task t = monitor.getTask();
        TaskDescriptor td = t.getDescriptor();

        // The descriptor must have been recorded by pipelineLoaded first; with assertions off, a
        // missing record causes a NullPointerException here.
        TaskDescriptorUsage usage = usedTaskDescriptors.get(td.getName());
        assert (usage != null) :
                "Seems we haven't set things up for tasks of type '" + td.getName() + "'.";
        usage.registerMonitor(monitor);
    }



    @Override
    public synchronized void pipelineCompleted(PipelineConfig config, boolean pipelineSuccessful)
    {
        // Set before extraction starts, so writeVersions accepts the data even if some extractors
        // failed.
        completed = true;

        // Reused for each version: it is cleared before each extraction and only lists programs
        // first seen in that extraction, for the info log.
        final Set<String> programsThisExtraction = new TreeSet<>(Collator.getInstance());
        // Extractors see a clone with nominal task resource values, so expressions referring to
        // them still expand and the real config is left unchanged.
        config = setStandardVariablesOnConfig(config);

        // At the end. Now we go through the records and process them.
        for (TaskDescriptorUsage record : usedTaskDescriptors.values())
        {
            TaskDescriptor td = record.descriptor;

            for (ProgramVersion version : td.getVersions())
            {
                // Any exception from one extractor is logged and the loop goes on, so one failing
                // program does not lose the other versions.
                try
                {
                    VersionExtractor extractor = extractors.get(version.getClass());
                    if (extractor == null)
                    {
                        logger.error("There is no extractor registered for the ProgramVersion type {}",
                                ClassUtils.getShortClassName(version.getClass()));
                        continue;
                    }

                    logger.info("Extracting version information for task {}, program {}",
                                td.getName(), version.getName());
                    programsThisExtraction.clear();

                    Versions result = extractor.extractVersion(record, version, config);
                    if (result != null)
                    {
                        for (ProgramOrPackageInfo program : result.getProgramVersions())
                            extractVersions(program, td, programsThisExtraction);
                        // At debug level, extractVersions already logs each program, so this
                        // summary is only written at info level.
                        if (logger.isInfoEnabled() && ! logger.isDebugEnabled())
                        {
                            logger.info("Extracted version information for these programs: {}",
                                        StringUtils.join(programsThisExtraction, ", "));
                        }
                    }
                }
                catch(Exception e)
                {
                    logger.error("Unexpected exception while getting version information for task {}, program {}",
                            record.descriptor.getName(), version.getName());
                    logger.error("", e);
                }
            }
        }
    }


    /**
     * Nominal values: 1 processor, zero walltime, 512 MB (524288 KB) memory and 64 MB (65536 KB)
     * Java memory. jvmMemoryArguments becomes "-Xms64m -Xmx64m".
     */
    static PipelineConfig setStandardVariablesOnConfig(PipelineConfig config)
    {
        // To try and make the information as plausible as possible, we create a clone of
        // the pipeline config, but add a bunch of nominal variables to it, which should
        // represent some sort of minimal average for the values (it's just an approximation).
        config = config.clone();

        config.setVariable("task.processors", 1);
        config.setVariable("task.walltime.minutes", 0);
        config.setVariable("task.walltime", "00:00");
        config.setVariable("task.memory.gb", 1);
        config.setVariable("task.memory.mb", 512L);
        config.setVariable("task.memory.kb", 512L * 1024L);
        config.setVariable("task.javamemory.gb", 1);
        config.setVariable("task.javamemory.mb", 64L);
        config.setVariable("task.javamemory.kb", 64L * 1024L);
        config.setVariable("jvmMemoryArguments",
                MessageFormat.format("-Xms{0} -Xmx{0}", "64m"));

        return config;
    }

    /**
     * Extract version information for a program or package and record the version strings.
     * <p>
     * In order to not write down duplicates if there are some, we accumulate the versions into
     * a sorted set.
     * </p>
     *
     * @param program
     *     The version information retrieved from the custom program version information.
     * @param td
     *     The task descriptor for the version. This may be null on occasion, but it
     *     simply used to refine log messages.
     * @param programsThisExtraction
     *     If the version information adds a new program to the version collection, this
     *     set will be populated with the program name.
     */
    private void extractVersions(ProgramOrPackageInfo program, TaskDescriptor td, Set<String> programsThisExtraction)
    {
        // Programs with no versions are never added, so they do not appear in the output.
        if (! program.getVersions().isEmpty())
        {
            // The key is the ProgramOrPackageInfo in a TreeMap, so matching depends on its
            // ordering rather than on name equality alone.
            Set<String> versionSet = programVersionMap.get(program);

            if (versionSet == null)
            {
                // First time we've got this program name, so create a set.
                versionSet = new TreeSet<String>(Collator.getInstance());
                programVersionMap.put(program, versionSet);

                programsThisExtraction.add(program.name);
            }

            versionSet.addAll(program.getVersions());

            if (logger.isDebugEnabled())
            {
                String type = "program";

                switch (program.packageType)
                {
                    case R_PACKAGE:
                        type = "package";
                        break;
                    case JAR_FILE:
                        type = "JAR";
                        break;
                    default:
                        // use "program"
                }

                if (td == null)
                {
                    logger.debug("Version information for {} {} is:", type, program.getName());
                }
                else
                {
                    logger.debug("Version information for {} {} {} is:",
                            td.getName(), type, program.getName());
                }
                // Logs at most 40 characters of the joined versions, with line breaks removed, to
                // keep the debug line short.
                logger.debug(
                        StringUtils.abbreviate(StringUtils.join(program.getVersions(), ", "), 40)
                                .replaceAll("[\\r\\n]+", ""));
            }
        }
    }



    /**
     * Called at the end of a pipeline to write all the version information.
     * <p>
     * Within each program name, the versions are sorted using the default collator.
     * </p>
     *
     * @param versionsFile
     *     The file to write the versions to. It gets overwritten if it exists.
     * @param format
     *     The format to write the file in.
     *
     * @throws IOException
     *     if there was a problem creating the file or writing to it.
     */
    public synchronized void writeVersions(File versionsFile, VersionsFileFormat format) throws IOException
    {
        if (! completed)
        {
            logger.warn("The pipeline has not completed. The software version information may be unreliable.");
            return;
        }

        // An empty TEXT file is skipped. XML is still written as an empty softwareVersions
        // element.
        if (programVersionMap.isEmpty())
        {
            switch (format)
            {
                case TEXT:
                    logger.warn("There are no program versions collected. Won't write an empty file.");
                    return;
                default:
                    // continue
            }
        }

        // The file is always written in UTF-8, even in TEXT format. It is not closed if a write
        // throws before close().
        PrintWriter writer =
                new PrintWriter(new FileWriterWithEncoding(versionsFile, XML_CHARSET));

        switch (format)
        {
            case XML:
                writer.print("<?xml version=\"1.0\" encoding=\"");
                writer.print(XML_CHARSET.displayName());
                writer.println("\"?>");
                writer.println("<softwareVersions>");
                break;
            default:
                // probably TEXT - fall through
        }

        // Calculate the longest string.
        int maxLength = 0;
        // Padding width counts the type suffix. For example, "bwa" plus " (JAR)" gives 9, so each
        // name column is padded to 11 including the colon and a space.
        for (ProgramOrPackageInfo program : programVersionMap.keySet())
        {
            int length = program.name.length();
            switch (program.packageType)
            {
                case R_PACKAGE:
                    length += R_PACKAGE_SUFFIX.length();
                    break;
                case JAR_FILE:
                    length += JAR_FILE_SUFFIX.length();
                    break;
                default:
                    break;
            }
            maxLength = Math.max(maxLength, length);
        }

        for (ProgramOrPackageInfo program : programVersionMap.keySet())
        {
            Set<String> versions = programVersionMap.get(program);

            switch (format)
            {
                case TEXT:
                    writeVersionsPlainText(writer, program.packageType, maxLength, program.name, versions);
                    break;
                case XML:
                    writeVersionsXML(writer, program.packageType, program.name, versions);
                    break;
            }
        }

        switch (format)
        {
            case XML:
                writer.println("</softwareVersions>");
                break;
            default:
        }

        writer.close();
        // PrintWriter keeps its errors to itself, so a failed write is found here.
        if (writer.checkError())
        {
            throw new IOException("Cannot write the versions file " + versionsFile);
        }
    }


    protected void writeVersionsPlainText(
            PrintWriter writer, PackageType packageType, int padTo, String name, Set<String> versions)
    {
        String full = name;
        switch (packageType)
        {
            case R_PACKAGE:
                full += R_PACKAGE_SUFFIX;
                break;
            case JAR_FILE:
                full += JAR_FILE_SUFFIX;
                break;
            default:
                // ignore
        }

        // The padded width is padTo + 2, leaving room for the colon and at least one space before
        // the versions.
        writer.print(StringUtils.rightPad(full + ":", padTo + 2));

        writer.print(StringUtils.join(versions, " "));
        writer.println();
    }



    protected void writeVersionsXML(PrintWriter writer, PackageType packageType, String name, Set<String> versions)
    {
        writer.print(INDENT4);
        writer.print("<program name=\"");
        // Names and versions are escaped for XML 1.0, since program output may contain markup
        // characters.
        writer.print(StringEscapeUtils.escapeXml10(name));
        writer.print("\"");
        switch (packageType)
        {
            case R_PACKAGE:
                writer.print(" type=\"R package\"");
                break;
            case JAR_FILE:
                writer.print(" type=\"Java library\"");
                break;
            default:
                // do nothing
        }
        writer.println('>');

        for (String v : versions)
        {
            writer.print(INDENT8);
            writer.print("<version>");
            writer.print(StringEscapeUtils.escapeXml10(v));
            writer.println("</version>");

        }

        writer.print(INDENT4);
        writer.println("</program>");
    }
}
