package org.cyrelin.workflow.commandline;

import java.io.File;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command line options of the pipeline runner, and their values once parsed.
 * This is the Spring bean {@code commandLineOptions}; subclasses for particular modes add
 * their own options to {@link #options} in their constructors.
 * <p>
 * The command line takes the options below and one positional argument, the meta-data file.
 * <ul>
 * <li>{@code -h}, {@code --help}: print the usage and stop;</li>
 * <li>{@code -n}, {@code --never-delete}: never delete any file, so no clean-ups, no removal of
 * the outputs of failed tasks and no removal of temporary inputs;</li>
 * <li>{@code --docker <path>}: the docker executable to run containers with;</li>
 * <li>{@code --singularity <path>}: the singularity executable to run containers with.</li>
 * </ul>
 * Until a command line has been parsed, no option is set.
 */
public class CommandLineOptions
{
    /**
     * These are the long names. The short forms h and n exist only in the constructor, and
     * hasOption() and getOptionValue() accept either form.
     */
    public static final String HELP_ARG = "help";
    public static final String NEVER_DELETE_ARG = "never-delete";
    public static final String DOCKER_ARG = "docker";
    public static final String SINGULARITY_ARG = "singularity";

    /** The definitions of the options. */
    protected Options options = new Options();

    /** The parsed command line. */
    protected CommandLine commandLine = CommandLine.builder().build();

    /**
     * docker and singularity have long forms only. The defaults named in their descriptions are
     * not applied here, so callers pass them to getOptionValue(name, defaultValue).
     */
    public CommandLineOptions()
    {
        options.addOption(new Option("h", HELP_ARG, false, "Print this help and exit."));
        options.addOption(new Option("n", NEVER_DELETE_ARG, false,
            "Never delete files: no clean-ups, outputs of failed tasks and temporary inputs are kept."));
        options.addOption(Option.builder().longOpt(DOCKER_ARG).hasArg().argName("path")
            .desc("The docker executable for running tasks in Docker containers. Default \"docker\".").build());
        options.addOption(Option.builder().longOpt(SINGULARITY_ARG).hasArg().argName("path")
            .desc("The singularity executable for running tasks in Singularity containers. Default \"singularity\".").build());
    }

    /**
     * Parse the arguments of the program. Unknown options are errors.
     * @param args The arguments.
     * @throws ParseException If the arguments do not fit the options, or there is more than one
     * positional argument.
     */
    public void parse(String[] args) throws ParseException
    {
        // DefaultParser rejects unknown options with a ParseException. commandLine is replaced
        // only after every check passes, so a failed parse leaves the previous values in place.
        CommandLine parsed = new DefaultParser().parse(options, args);
        if (parsed.getArgs().length > 1)
        {
            throw new ParseException("Only one meta-data file can be given, but there are "
                + parsed.getArgs().length + " arguments: " + String.join(" ", parsed.getArgs()));
        }
        commandLine = parsed;
    }

    /**
     * Get the meta-data file, the positional argument.
     * @return The file, or null if none was given.
     */
    public File getMetaDataFile()
    {
        // No argument gives null. parse() ensures there is at most one argument, so later
        // arguments cannot be silently ignored.
        String[] args = commandLine.getArgs();
        return args.length == 0 ? null : new File(args[0]);
    }

    /**
     * Whether an option was given.
     * @param name The short or long name of the option.
     * @return true if the option is on the command line.
     */
    public boolean hasOption(String name)
    {
        return commandLine.hasOption(name);
    }

    /**
     * Get the value of an option.
     * @param name The short or long name of the option.
     * @return The value, or null if the option was not given.
     */
    public String getOptionValue(String name)
    {
        return commandLine.getOptionValue(name);
    }

    /**
     * Get the value of an option, or a default when it was not given.
     * @param name The short or long name of the option.
     * @param defaultValue The value to use when the option was not given.
     * @return The value.
     */
    public String getOptionValue(String name, String defaultValue)
    {
        return commandLine.getOptionValue(name, defaultValue);
    }

    /**
     * Get the value of an option converted to the type set on the option, for example a
     * {@link Number} for an option of type {@code PatternOptionBuilder.NUMBER_VALUE}.
     * @param name The short or long name of the option.
     * @param type The class the value must be an instance of.
     * @return The value, or null if the option was not given.
     * @throws ParseException If the value cannot be converted, or is not of the given class.
     */
    public <T> T getOptionValue(String name, Class<T> type) throws ParseException
    {
        // The value is converted using the type set on the option. An option with no type gives a
        // String, and type.cast() passes null through when the option is absent.
        Object value = commandLine.getParsedOptionValue(name);
        if (value != null && !type.isInstance(value))
        {
            throw new ParseException("The value of the option " + name + " is not a "
                + type.getSimpleName() + ": " + commandLine.getOptionValue(name));
        }
        return type.cast(value);
    }

    /**
     * Print the usage of the program.
     * @param out The writer to print to. It is flushed but not closed.
     */
    public void printUsage(PrintWriter out)
    {
        HelpFormatter formatter = new HelpFormatter();
        // The usage line is given explicitly, and autoUsage is false, so HelpFormatter does not
        // also generate its own usage line from the options.
        formatter.printHelp(out, HelpFormatter.DEFAULT_WIDTH, "[<options>] <meta-data file>", null,
            options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
        out.flush();
    }
}
