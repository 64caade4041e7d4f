/*
 * Adds four LSF job-control options to the inherited options set when constructed, each with a
 * short name, a long name taken from the constants below, a value type and a display name for its
 * argument.
 */
package org.cyrelin.workflow.lsf.commandline;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.PatternOptionBuilder;
import org.cyrelin.workflow.commandline.CommandLineOptions;

/**
 * Additional command line options for controlling LSF jobs.
 */
public class LsfCommandLineOptions extends CommandLineOptions
{
    /**
     * Long option names, so code reading parsed values can look them up by these constants rather
     * than repeating the strings.
     */
    public static final String QUEUE_ARG = "lsf-queue";
    public static final String MAXIMUM_SUBMISSION_ARG = "lsf-maximum-submissions";
    public static final String POLLING_INTERVAL_ARG = "lsf-polling-interval";
    public static final String GRACE_ITERATIONS_ARG = "lsf-grace-iterations";

    @SuppressWarnings("static-access")
	public LsfCommandLineOptions()
    {
        // The third argument true means the option takes a value, e.g. --lsf-queue name.
        Option o = new Option("queue", QUEUE_ARG, true,
            "The name of the queue to submit to (overrides that set in pipeline configuration).");
        o.setType(PatternOptionBuilder.STRING_VALUE);
        o.setArgName("queue");
        options.addOption(o);

        o = new Option("submissions", MAXIMUM_SUBMISSION_ARG, true,
            "The maximum number of jobs to submit at a time to the queue (overrides that set in pipeline configuration).");
        // NUMBER_VALUE lets the parser convert the value to a number when it is read as a typed
        // value, unlike the string-typed queue.
        o.setType(PatternOptionBuilder.NUMBER_VALUE);
        o.setArgName("number");
        options.addOption(o);

        o = new Option("interval", POLLING_INTERVAL_ARG, true,
            "The number of seconds between job status checks. Default 30.");
        // The defaults named in the help text are not set here, because no default value is given
        // to the option.
        o.setType(PatternOptionBuilder.NUMBER_VALUE);
        o.setArgName("seconds");
        options.addOption(o);

        o = new Option("grace", GRACE_ITERATIONS_ARG, true,
            "The number of job status checks to allow the LSF output file to appear before failing the job. Default 1.");
        o.setType(PatternOptionBuilder.NUMBER_VALUE);
        o.setArgName("iterations");
        options.addOption(o);
    }
}
