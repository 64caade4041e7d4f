package org.cyrelin.workflow.execution.container;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.UndefinedTaskVariableException;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Container;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.Descriptor;
import org.cyrelin.workflow.xml2.tasks.DescriptorType;
import org.cyrelin.workflow.xml2.tasks.ImplicitOutput;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.MultiFileDescriptor;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.Shell;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality to support the use of containers ({@link Container}) for executing
 * tasks.
 * <p>
 * This main aspect we need to handle is any file path remapping ({@link #remappedInputOutput(File[])})
 * for files used by the task. The containerized executable will have a different view of the file system
 * to the host. The container will mount locations from the host into different locations in
 * its own file system.
 * <p>
 * This class also handles creating the shell file ({@link #writeShellFiles()}) required for
 * executing the command line.
 *
 */
public abstract class ContainerSupport
{
    /**
     * Shared by every instance so that shell file names are drawn from one sequence; it also
     * serves as the lock in createShellFile.
     */
    private static final Random SHELL_FILE_RANDOM = new Random();

    // For splitting lines in a string, handles UNIX, DOS and Mac versions of end of line.
    static final Pattern EOL_SPLIT_PATTERN = Pattern.compile("[\r\n]+");

    /**
     * Logs under the ExternalTaskMonitor category rather than this class, so container messages
     * appear alongside the monitor's.
     */
    protected Logger logger = LoggerFactory.getLogger(ExternalTaskMonitor.class);
    protected ExternalTaskMonitor.Internals monitor;

    protected ContainerSupport()
    {
    }

    /**
     * The container is accepted so that subclasses can override and read its settings; this base
     * version only records the monitor, which must be set before any other method is used.
     */
    protected void setupFor(ExternalTaskMonitor.Internals monitor,
                            Container container)
    {
        assert monitor != null : "No monitor given.";
        this.monitor = monitor;
    }

    /**
     * Check that the container image can be accessed by the container
     * system being used.
     * <p>
     * The expectation is that this check will be done as performantly as possible
     * as it is expected to be run before every task is executed. Specifically the
     * container should not be downloaded if necessary to perform the check.
     *
     * @throws MissingContainerException If the container image could not be accessed.
     */
    public void checkContainerExists() throws MissingContainerException
    {
        // Derived classes should override with checking if necessary.
    }

    /**
     * Implementations are expected to build the command line(s) here, typically through
     * createMainCommandLine, before writeShellFiles is called.
     */
    public abstract void createCommandLines() throws UndefinedTaskVariableException;

    public abstract void writeShellFiles() throws IOException, ExecutionException;

    public abstract void cleanUp(boolean deleteFiles);
    public abstract void cleanUpForRetry();

    public abstract String getMainCommandLine();
    public abstract File getShellFile();

    /**
     * Maps host paths to the paths the containerised program will see; for a task without a
     * container the paths can be returned unchanged.
     */
    public abstract File[] remappedInputOutput(File[] filesInPipelinePath);
    public abstract Object remappedArgument(Argument argument, Object pipelineValue);
    public abstract File remappedFile(File fileInPipelinePath);

    /**
     * Expands every variable reference in the program's executable template into command line
     * text. "@" references come from the environment or system properties; the others come from
     * the task's arguments, inputs, outputs or implicit outputs, using values already remapped to
     * the container's view of the file system.
     */
    protected String createMainCommandLine() throws UndefinedTaskVariableException
    {
        Task task = monitor.getTask();
        PipelineConfig config = monitor.getConfiguration();

        TaskDescriptor td = task.getDescriptor();
        Program p = td.getProgram();

        assert p.getType() == ProgramType.COMMAND_LINE || p.getType() == ProgramType.EXTERNAL_JAVA;

        // Maps from attribute name to descriptions.
        Map<String, Descriptor> variableDescs = new HashMap<>();
        Map<String, TaskVariable> variableDefs = new HashMap<>();
        Map<String, Object> variableValues = new HashMap<>();
        Map<String, ImplicitOutput> impliedDefs = new HashMap<>();

        // All of the arguments passed in.
        // Only the first argument with a given name is used; the set
        // records which names have already been taken.
        Set<String> knownArguments = new HashSet<>();
        // If a name is repeated, later arguments are ignored, so the first definition in the task
        // wins.
        for (Argument arg : task.getArguments())
        {
            if (!knownArguments.contains(arg.getName()))
            {
                Object hostValue = monitor.arguments().get(arg.getName());
                Object containerValue = remappedArgument(arg, hostValue);
                variableValues.put(arg.getName(), containerValue);
                variableDefs.put(arg.getName(), arg);
                knownArguments.add(arg.getName());
            }
        }
        for (ArgumentDescriptor desc : td.getArguments())
        {
            variableDescs.put(desc.getName(), desc);
        }

        // All of the inputs.
        Set<String> knownInputs = new HashSet<>();
        // Inputs use the same first-one-wins rule. An input with the same name as an argument
        // replaces the argument's value in the maps.
        for (Input input : task.getInputs())
        {
            if (!knownInputs.contains(input.getName()))
            {
                File[] hostValue = monitor.inputs().get(input.getName());
                File[] containerValue = remappedInputOutput(hostValue);
                variableValues.put(input.getName(), containerValue);
                variableDefs.put(input.getName(), input);
                knownInputs.add(input.getName());
            }
        }
        for (InputDescriptor desc : td.getInputs())
        {
            variableDescs.put(desc.getName(), desc);
        }

        // Outputs are not de-duplicated. A name already used by an argument or input trips the
        // assertion, although with assertions disabled the output silently replaces the earlier
        // value.
        for (Output output : task.getOutputs())
        {
            File[] files = monitor.outputs().get(output.getName());
            String suffix = output.getDescriptor().getAdditionalSuffix();
            if (StringUtils.isNotEmpty(suffix))
            {
                // Remove the additional suffix from the output file names
                // when mapping the output to the command line.
                files = files.clone();
                // Only names that actually end with the suffix are trimmed. For example, with
                // suffix ".tmp", "out.bam.tmp" becomes "out.bam", while "out.bam" is left as it
                // is.
                for (int i = 0 ; i < files.length ; i++)
                {
                    File f = files[i];
                    String name = f.getName();
                    if (name.endsWith(suffix))
                    {
                        files[i] = new File(f.getParentFile(), name.substring(0, name.length() - suffix.length()));
                    }
                }
            }
            File[] containerValue = remappedInputOutput(files);
            Object clash = variableValues.put(output.getName(), containerValue);
            assert clash == null : "Duplicate attribute \""+output.getName()+"\".";
            variableDefs.put(output.getName(), output);
        }
        for (OutputDescriptor desc : td.getOutputs())
        {
            variableDescs.put(desc.getName(), desc);
        }

        // Implicit outputs with a blank name are skipped. Named ones must point at a real output,
        // whose value is substituted later.
        for (ImplicitOutput implied : td.getImplicitOutputs())
        {
            if (StringUtils.isNotEmpty(implied.getName()))
            {
                assert StringUtils.isNotEmpty(implied.getOutputName());
                Object clash = impliedDefs.put(implied.getName(), implied);
                assert clash == null : "Duplicate implied output \""+implied.getName()+"\".";
                variableDescs.put(implied.getName(), implied);
            }
        }

        // StringBuffer is used because Matcher.appendReplacement takes a StringBuffer here.
        StringBuffer commandLineWriter = new StringBuffer(4096);
        StringBuilder valueBuilder = new StringBuilder();
        Matcher matcher = TaskLoader.VARIABLE_PATTERN.matcher(p.getExecutable());

        while (matcher.find())
        {
            String qualifier = matcher.group(1);
            String variable  = matcher.group(2);

            // The environment is checked before system properties, so an environment variable
            // shadows a property of the same name.
            if ("@".equals(qualifier))
            {
                String value = System.getenv(variable);
                if (value == null)
                {
                    value = System.getProperty(variable);
                }
                if (value == null)
                {
                    throw new UndefinedTaskVariableException(task,
                            "There is no environment variable or system property \""+variable+"\" defined.", null);
                }
                // quoteReplacement stops "$" and "\" in the value from being treated as group
                // references by appendReplacement.
                matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(value));
                continue;
            }

            // Get the descriptor for the variable.
            Descriptor descriptor = variableDescs.get(variable);
            TaskVariable taskVariable = variableDefs.get(variable);
            ImplicitOutput implied = impliedDefs.get(variable);
            if (implied != null)
            {
                // An implicit output is bound to the task's base output, so it counts as defined
                // whenever that output is.
                taskVariable = task.getOutput(implied.getOutputName());
            }

            if (taskVariable == null)
            {
                if (descriptor == null)
                {
                    throw new UndefinedTaskVariableException(task,
                            "The argument/input/output/implicit output \""+variable+
                            "\" is not declared in the \""+task.getType()+"\" task descriptor.", null);
                }

                // An optional variable that is declared but not given expands to an empty string.
                if (descriptor.mustBeDefined())
                {
                    throw new UndefinedTaskVariableException(task,
                            "The required "+descriptor.getDescriptorType().toString().toLowerCase()+
                            " \""+variable+"\" has not been defined.", descriptor);
                }
            }
            // This holds because a null descriptor with a null taskVariable has already thrown. It
            // could still fail if a task defines a name that the descriptor does not declare.
            assert descriptor != null;

            Object value = variableValues.get(variable);
            if (implied != null)
            {
                // We get the base output to replace for with the implied
                // instead.
                value = variableValues.get(implied.getOutputName());
            }

            valueBuilder.setLength(0);

            // For arguments, different logic is needed for flag only
            // and lists so find the setting for that.
            // For other types these will be left false.
            boolean hasFlag = descriptor.hasFlag();
            boolean flagOnly = false;
            boolean useEmptyValue = false;
            String quote = descriptor.isQuoted() ? "\"" : "";
            // Only arguments can override this delimiter. Inputs and outputs that are not repeated
            // use the descriptor's file separator instead.
            String listDelimiter = ","; // Default value.
            if (descriptor.getDescriptorType() == DescriptorType.ARGUMENT)
            {
                ArgumentDescriptor argDesc = (ArgumentDescriptor) descriptor;
                flagOnly = argDesc.hasNoValue();
                useEmptyValue = argDesc.useEmptyValue();
                listDelimiter = config.formatString(argDesc.getListDelimiter());
            }

            // For a flag-only argument the value must be a Boolean; anything else causes a
            // ClassCastException. A null value means the flag is omitted.
            if (flagOnly)
            {
                // Flag only argument.
                boolean present = value != null && ((Boolean) value).booleanValue();
                if (present)
                {
                    valueBuilder.append(descriptor.getFlag());
                }
            }
            else if (value != null)
            {
                if (value instanceof File[])
                {
                    // Can be zero-length, in which case nothing will be added to the command line.
                    File[] files = (File[]) value;
                    // For an empty array nothing is written, not even the flag.
                    if (descriptor.repeatFlag())
                    {
                        // Build a version that splits multiple files over different
                        // arguments, e.g. "-o file1 -o file2 -o file3".
                        for (int i = 0; i < files.length; ++i)
                        {
                            File f = files[i];
                            if (implied != null)
                            {
                                f = implied.doReplacement(f);
                            }
                            if (i > 0)
                            {
                                valueBuilder.append(' ');
                            }
                            if (hasFlag)
                            {
                                // If there is no separate flag then we get values like "-ofile1" with
                                // no space between the flag and value.
                                valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                            }
                            valueBuilder.append(quote).append(f.getAbsolutePath()).append(quote);
                        }
                    }
                    else
                    {
                        String fileSeparator = " ";
                        try
                        {
                            // Any descriptor that is not a MultiFileDescriptor falls back to a
                            // space separator, with a warning.
                            MultiFileDescriptor ioDesc = (MultiFileDescriptor) descriptor;
                            fileSeparator = ioDesc.getFileSeparator();
                        }
                        catch (ClassCastException ex)
                        {
                            // Not an input or output, so the space separator is used.
                            logger.warn("Variable '"+variable+
                                    "' that contains an array of files but is not an input or output.");
                        }
                        if (files.length > 0)
                        {
                            if (hasFlag)
                            {
                                valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                            }
                            // Join the files with the file separator.
                            for (int i = 0 ; i < files.length ; ++i)
                            {
                                File f = files[i];
                                if (implied != null)
                                {
                                    f = implied.doReplacement(f);
                                }
                                if (i > 0)
                                {
                                    valueBuilder.append(fileSeparator);
                                }
                                valueBuilder.append(quote).append(f.getAbsolutePath()).append(quote);
                            }
                        }
                    }
                }
                else if (value instanceof File)
                {
                    File f = (File) value;
                    if (implied != null)
                    {
                        f = implied.doReplacement(f);
                    }
                    if (hasFlag)
                    {
                        valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                    }
                    valueBuilder.append(quote).append(f.getAbsolutePath()).append(quote);
                }
                else if (value.getClass().isArray())
                {
                    int length = Array.getLength(value);
                    if (descriptor.repeatFlag())
                    {
                        // Build a version that splits arrays over different
                        // flags, e.g. "-r val1 -r val2 -r val3". Note the list
                        // delimiter is of no use in this case.
                        boolean first = true;
                        for (int i = 0; i < length; ++i)
                        {
                            Object element = Array.get(value, i);
                            // We only add the value if it isn't null or empty.
                            if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString())))
                            {
                                if (!first)
                                {
                                    valueBuilder.append(' ');
                                }
                                if (hasFlag)
                                {
                                    // If there is no separate flag then we get values like "-ofile1" with
                                    // no space between the flag and value.
                                    valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                                }
                                valueBuilder.append(quote).append(element).append(quote);
                                first = false;
                            }
                        }
                    }
                    else
                    {
                        // This is the normal version where all array elements are
                        // joined with the value delimiter.
                        if (hasFlag)
                        {
                            valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                        }
                        valueBuilder.append(quote); // Always output the quotes even if there is only one element.
                        boolean first = true;
                        for (int i = 0 ; i < length ; ++i)
                        {
                            Object element = Array.get(value, i);
                            // We only add a list delimiter if the element isn't null or empty.
                            // Otherwise we get "-f ,can,param,not,be,empty".
                            if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString())))
                            {
                                if (!first)
                                {
                                    valueBuilder.append(listDelimiter);
                                }
                                valueBuilder.append(element);
                                first = false;
                            }
                        }
                        valueBuilder.append(quote);
                    }
                }
                else
                {
                    // Single value by default that isn't a File.
                    // We only add the value if it isn't null or empty.
                    // Otherwise we get "-f empty".
                    if (useEmptyValue || StringUtils.isNotBlank(value.toString()))
                    {
                        if (hasFlag)
                        {
                            valueBuilder.append(descriptor.getFlag()).append(descriptor.getFlagSeparator());
                        }
                        valueBuilder.append(quote).append(value).append(quote);
                    }
                }
            }

            // valueBuilder is reset for each variable, so a dropped value replaces the reference
            // with nothing.
            matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(valueBuilder.toString()));
        }
        matcher.appendTail(commandLineWriter);
        return commandLineWriter.toString();
    }

    public abstract String remapCommandLine(String commandLine);

    protected abstract void writeSchedulerInstructions(PrintWriter out);

    protected void writeTaskShellFile(File shellFile, String commandLine) throws IOException
    {
        // Write the command line to a shell file with some additional
        // scheduling instructions.

        Task task = monitor.getTask();
        TaskDescriptor td = task.getDescriptor();
        Program p = td.getProgram();
        Shell shell = p.getShell();

        try (PrintWriter out = new PrintWriter(
                new FileWriterWithEncoding(shellFile, StandardCharsets.US_ASCII), false);)
        {
            // The interpreter line has to come first for the script to be run by the shell named
            // in the descriptor.
            out.print("#!");
            out.println(shell.path);

            // Scheduler directives are placed straight after the interpreter line, before any
            // other comment, because schedulers usually only scan the header block.
            writeSchedulerInstructions(out);

            out.println('#');
            out.println("# Shell script for executing the pipeline task \""+task.getName()+"\".");

            String description = task.getDescriptor().getDescription();
            if (StringUtils.isNotBlank(description))
            {
                // Can have multiple lines in the description...
                out.println('#');

                String[] lines = EOL_SPLIT_PATTERN.split(description);
                for (String line : lines)
                {
                    if (StringUtils.isNotBlank(line))
                    {
                        out.print("# ");
                        out.println(line);
                    }
                }
            }

            out.println();

            if (monitor.echoCommandInShellScript())
            {
                switch (shell)
                {
                    case STANDARD:
                    case BASH:
                    case CSH:
                    {
                        // Convert every non-blank line into an echo line.
                        // For a multi-line command each line will be wrapped
                        // but the output from echo will be OK.
                        String[] commandLineLines = EOL_SPLIT_PATTERN.split(commandLine);
                        for (String line : commandLineLines)
                        {
                            // Leading whitespace is stripped so that indented continuation lines
                            // are echoed cleanly. Backslashes are escaped before quotes so that
                            // the backslashes added for the quotes are not doubled again.
                            line = StringUtils.stripStart(line, null);
                            if (StringUtils.isNotBlank(line))
                            {
                                out.print("echo \"");
                                out.print(line.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\""));
                                out.println('"');
                            }
                        }
                        break;
                    }
                    default:
                        // No echo instructions for other shells.
                        break;
                }
            }
            out.println();

            // We're finally ready to write the command line...
            out.println(commandLine);
            out.flush();
        }
    }

    protected File createShellFile() throws IOException, ExecutionException
    {
        // Synchronized to prevent a chance of two threads trying
        // to create files with the same random number.
        synchronized (SHELL_FILE_RANDOM)
        {
            PipelineConfig pipelineConfig = monitor.getConfiguration();
            File tempDir = pipelineConfig.getTemporaryDirectory();
            Shell shell = monitor.getTask().getDescriptor().getProgram().getShell();

            if (tempDir.exists())
            {
                if (!tempDir.isDirectory())
                {
                    throw new ExecutionException(monitor.getTask(),
                            "Supposed temporary directory "+tempDir.getAbsolutePath()+" is a file.");
                }
            }
            else
            {
                tempDir.mkdirs();
            }
            // Checked again because mkdirs can fail without throwing.
            if (!tempDir.isDirectory())
            {
                throw new ExecutionException(monitor.getTask(),
                        "Could not create temporary directory "+tempDir.getAbsolutePath());
            }

            File shellFile;
            do
            {
                // Generate a random number between 0 and 0xFFFFFF, then
                // convert that to a six digit hex string with left padded
                // zeros.
                int number = SHELL_FILE_RANDOM.nextInt(0x1000000);
                // For example, 0xABC becomes "000abc", so every name has six hex digits before the
                // shell's suffix.
                String numberStr = StringUtils.leftPad(Integer.toHexString(number), 6, '0');
                shellFile = new File(tempDir, "pipelineshell_" + numberStr + '.' + shell.suffix);
            }
            while (shellFile.exists());

            shellFile.createNewFile();
            // The file is made executable by its owner only.
            shellFile.setExecutable(true, true);
            markDeleteOnExit(shellFile);
            return shellFile;
        }
    }

    /**
     * Errors here are swallowed. Marking for deletion is best effort and must never stop a task
     * from running; IllegalStateException is thrown when the JVM is already shutting down.
     */
    protected void markDeleteOnExit(File shellFile)
    {
        try
        {
            // Only marked for deletion when the monitor is set to remove shell files.
            if (shellFile != null && monitor.removeShellFiles())
                shellFile.deleteOnExit();
        }
        catch (NullPointerException ex) { }
        catch (IllegalStateException ex) { }
        catch (Exception ex) { logger.warn("Problem setting pipeline shell file to delete on exit:", ex); }
    }
}
