/*
 * Command-line tool that writes one line per source file holding its hex digest, two spaces and
 * the file name, in the layout md5sum uses. main calls run, which parses the options, resolves the
 * digest algorithm (MD5 by default), and opens either stdout or a checksum file through GzipUtils.
 * Each file is then streamed through a DigestInputStream that shares one MessageDigest and one 4
 * MiB buffer. Missing files are skipped. Bad options, an unknown algorithm or an uncaught
 * exception give exit code 1.
 */
package org.cyrelin.workflow.tools.tasks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PatternOptionBuilder;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.util.GzipUtils;

/**
 * Generate checksums for files.
 *
 */
public class CalculateChecksums
{
    /**
     * Built once in the static block and shared by parsing and the help text.
     */
    private static Options options = new Options();
    static
    {
        Option o = new Option("c", "checksum", true,
                "File to write the checksums to. Default is to write to stdout.");
        // FILE_VALUE makes getOptionObject('c') return a File.
        o.setType(PatternOptionBuilder.FILE_VALUE);
        o.setArgName("file");
        options.addOption(o);

        o = new Option("a", "algorithm", true,
                "The checksum algorithm to use. Default is MD5.");
        o.setArgName("name");
        options.addOption(o);

        o = new Option("h", "help", false,
                "Print help information.");
        options.addOption(o);
    }


    static void printUsage(PrintStream stream)
    {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream));
        HelpFormatter helpFormatter = new HelpFormatter();

        String syntax = "java " + CalculateChecksums.class.getName() + " [<options>] [<source file>]*";

        // Formats the help 80 columns wide, with 4 spaces before each option and 8 between option
        // and description.
        helpFormatter.printHelp(out, 80, syntax, null, options, 4, 8, null, false);
        out.flush();
        }

    public static int run(String[] args)
    throws Exception
    {
        CommandLine commandLine;
        try {
            commandLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            printUsage(System.err);
            return 1;
        }

        if (commandLine.hasOption('h'))
        {
            printUsage(System.out);
            return 0;
        }

        File[] sourceFiles = new File[commandLine.getArgs().length];
        for (int i = 0 ; i < sourceFiles.length ; i++) {
            sourceFiles[i] = new File(commandLine.getArgs()[i]);
        }

        // Upper-cased so that, for example, "sha-256" matches the standard name SHA-256.
        String algorithm = commandLine.getOptionValue('a', "MD5").toUpperCase();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("'" + algorithm + "' is not a supported checksum algorithm.");
            System.err.println("See http://docs.oracle.com/javase/7/docs/technotes/guides/security/StandardNames.html#MessageDigest");
            System.err.println("for the list of standard algorithms.");
            return 1;
        }

        File checksumFile = (File) commandLine.getOptionObject('c');
        // stdout is wrapped but never closed; a named file is opened through GzipUtils and closed
        // in the finally block.
        PrintStream checksumWriter = new PrintStream(checksumFile == null ? System.out : GzipUtils.openOutputStream(checksumFile));

        try
        {
            int bufferSize = 1024 * 1024 * 4;
            byte[] buffer = new byte[bufferSize];
    
            for (File f : sourceFiles)
            {
                // The digest is shared across files, so it is cleared before each one.
                digest.reset();
                // Only FileNotFoundException is ignored, so a missing file is skipped silently,
                // while other I/O errors end the run.
                try
                {
                    // Reading through the DigestInputStream feeds every byte into the digest; the
                    // loop just drains the file until read returns -1.
                    InputStream in = new DigestInputStream(new BufferedInputStream(new FileInputStream(f), bufferSize), digest);
                    try {
                        while (in.read(buffer) > 0);
                    }
                    finally {
                        in.close();
                    }
                    // Signum 1 treats the bytes as unsigned. toString(16) drops leading zeros, so
                    // a 16-byte MD5 starting 0x0a prints "a…" and is padded back to 32 characters.
                    BigInteger checksum = new BigInteger(1, digest.digest());
                    // Two hex characters per digest byte
                    checksumWriter.print(StringUtils.leftPad(checksum.toString(16), digest.getDigestLength() * 2, '0'));
                    checksumWriter.print("  ");
                    checksumWriter.println(f.getName());
                }
                catch (FileNotFoundException e) {
                    // OK to ignore this one.
                }
            }
        }
        finally {
            checksumWriter.flush();
            if (checksumFile != null) {
                checksumWriter.close();
            }
        }

        return 0;
    }

    public static void main(String[] args)
    {
        // Stays 1 if run throws; System.exit in finally always ends the JVM with this code.
        int returnCode = 1;
        try {
            returnCode = run(args);
        }
        catch (Throwable e) {
            e.printStackTrace();
        } finally {
            System.exit(returnCode);
        }
    }
}
