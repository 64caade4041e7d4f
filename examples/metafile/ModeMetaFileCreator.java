import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.cyrelin.workflow.assembly.MetaDataLoader;
import org.cyrelin.workflow.tools.AbstractMetaFileCreator;

/**
 * Writes a copy of a meta-data file for the execution mode and settings its options give:
 * <code>-m</code> (<code>local</code> by default), <code>-q</code>, <code>--max-jobs</code> and
 * <code>--max-cpus</code>. The arguments are the meta-data file to read and the one to write.
 * The pipeline path is copied as it is, and it is relative to the meta-data file, so the new
 * file goes in the folder of the one read.
 */
public class ModeMetaFileCreator extends AbstractMetaFileCreator
{
    public static void main(String[] args)
    {
        System.exit(new ModeMetaFileCreator().run(args));
    }

    @Override
    protected int doRun(CommandLine commandLine) throws Throwable
    {
        String[] files = commandLine.getArgs();
        // Exactly two arguments are required: the meta-data file to read and the one to write.
        // Anything else prints the usage and gives status 1.
        if (files.length != 2)
        {
            printUsage(System.err);
            return 1;
        }

        // The base has put the options' mode and its settings in its own meta data.
        String mode = metaData.getMode();
        Map<String, String> settings = metaData.getModeConfiguration(mode, true).getMapped();

        metaData = appContext.getBean(MetaDataLoader.class).loadMetaData(new File(files[0]));
        metaData.setMode(mode);
        settings.forEach(metaData.getModeConfiguration(mode, true)::setVariable);

        // An existing file of that name is overwritten, and the stream is closed even if write
        // fails.
        try (OutputStream out = new FileOutputStream(files[1]))
        {
            write(out);
        }
        return 0;
    }

    @Override
    public void printUsage(PrintWriter pw)
    {
        pw.println("ModeMetaFileCreator [-m <mode>] [-q <queue>] [--max-jobs <number>] [--max-cpus <number>]"
                   + " <meta data> <new meta data>");
    }
}
