/*
 * Calls CalculateChecksums.run with arguments as on its command line, then checks the status it
 * returns and the checksum file it writes. The file holds one line per existing input and is
 * gzip-compressed when its name ends with ".gz"; no file is written when the digest algorithm is
 * unknown.
 */
package org.cyrelin.workflow.tools.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the checksum tool as its command line does.
 */
public class CalculateChecksumsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A missing file is left out, and a checksum file whose name ends with ".gz" is compressed.
     */
    @Test
    public void writesALineForEachFileThatExists() throws Exception
    {
        File hello = tmp.newFile("hello.txt");
        FileUtils.writeStringToFile(hello, "hello\n", StandardCharsets.UTF_8);
        File world = tmp.newFile("world.txt");
        FileUtils.writeStringToFile(world, "world\n", StandardCharsets.UTF_8);
        // This file is never created, so the tool has to skip it rather than fail.
        File missing = new File(tmp.getRoot(), "missing.txt");
        File checksums = new File(tmp.getRoot(), "sums.md5.gz");

        int status = CalculateChecksums.run(new String[] {
            "-c", checksums.getPath(), hello.getPath(), missing.getPath(), world.getPath() });

        assertEquals(0, status);
        try (InputStream in = new GZIPInputStream(new FileInputStream(checksums)))
        {
            // Each line is the digest, two spaces and the bare file name, in argument order, with
            // the missing file absent.
            assertEquals("b1946ac92492d2347c6235b4d2611184  hello.txt\n"
                         + "591785b794601e212b260e25925636fd  world.txt\n",
                         IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failsOnAnUnknownAlgorithm() throws Exception
    {
        File hello = tmp.newFile("hello.txt");
        File checksums = new File(tmp.getRoot(), "sums.txt");

        // -a names the digest algorithm; an unknown name makes run return 1.
        int status = CalculateChecksums.run(new String[] { "-a", "no-such-digest", "-c", checksums.getPath(), hello.getPath() });

        assertEquals(1, status);
        // No checksum file is left behind after this failure.
        assertFalse(checksums.exists());
    }
}
