package org.cyrelin.workflow.lsf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A Java program for tests of the memory given to a task: holds the given number of megabytes
 * at once, then writes "done" to the given file.
 */
public class AllocateMemory
{
    public static void main(String[] args) throws IOException
    {
        // Blocks of 64 KB, which the heap holds without waste.
        byte[][] blocks = new byte[Integer.parseInt(args[0]) * 16][];
        for (int i = 0; i < blocks.length; i++)
        {
            // Each block is 1 << 16 = 65536 bytes, so 16 blocks make a megabyte. All of them stay
            // referenced until the write, so the whole amount is held at once.
            blocks[i] = new byte[1 << 16];
        }
        // blocks.length / 16 gives back the megabytes asked for. For example, 300 makes 4800
        // blocks and writes "done 300".
        Files.write(Paths.get(args[1]), ("done " + blocks.length / 16 + "\n").getBytes());
    }
}
