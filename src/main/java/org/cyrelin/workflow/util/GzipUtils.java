package org.cyrelin.workflow.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Methods for writing files that may be gzip compressed.
 */
public abstract class GzipUtils
{
    /**
     * The file name suffix that marks a gzip compressed file.
     */
    private static final String GZIP_SUFFIX = ".gz";

    /**
     * Abstract and protected, so the class cannot be created on its own; its only method is
     * static.
     */
    protected GzipUtils()
    {
        // Not for instantiation.
    }

    /**
     * Open a file for writing. If the file's name ends with ".gz", everything written to
     * the stream is gzip compressed; otherwise it is written as it is. An existing file
     * is overwritten.
     *
     * @param file The file to write to.
     *
     * @return A buffered output stream to the file. The caller must close it, which for
     * a compressed file also writes the gzip trailer.
     *
     * @throws IOException if the file cannot be opened for writing.
     */
    public static OutputStream openOutputStream(File file) throws IOException
    {
        // The buffer sits below the gzip stream, so compressed bytes are gathered before they
        // reach the file.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        // The suffix test is case-sensitive: "out.GZ" is written uncompressed.
        if (file.getName().endsWith(GZIP_SUFFIX))
        {
            out = new GZIPOutputStream(out);
        }
        return out;
    }
}
