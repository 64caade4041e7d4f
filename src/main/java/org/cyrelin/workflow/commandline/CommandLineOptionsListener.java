package org.cyrelin.workflow.commandline;

/**
 * Implemented by beans that take settings from the command line. Each of them is told
 * once the command line of the run has been parsed, before any task is run.
 */
public interface CommandLineOptionsListener
{
    /**
     * Called when the command line has been parsed.
     * @param options The parsed command line options.
     */
    void commandLineOptionsParsed(CommandLineOptions options);
}
