package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;
import org.junit.Test;

/**
 * The rules FilenameEscapeTool applies to turn arbitrary text into a file name.
 */
public class FilenameEscapeToolTest
{
    /**
     * Case conversion changes only the letters A to Z; digits, underscores and the
     * underscores made from whitespace pass through, and a null conversion keeps case.
     */
    @Test
    public void caseConversionTouchesOnlyAsciiLetters()
    {
        String text = "Sample a1_B2 c";

        // INSTANCE keeps case, and each space becomes an underscore.
        assertEquals("Sample_a1_B2_c", FilenameEscapeTool.INSTANCE.escapeForFilename(text));
        assertEquals("SAMPLE_A1_B2_C", FilenameEscapeTool.UPPERCASE_INSTANCE.escapeForFilename(text));
        assertEquals("sample_a1_b2_c",
                new FilenameEscapeTool(FileSystemFriendlyCaseConvert.TO_LOWER).escapeForFilename(text));
        assertEquals("Sample_a1_B2_c",
                new FilenameEscapeTool(FilenameEscapeTool.DEFAULT_PRINTABLE, null, null, false).escapeForFilename(text));

        // Letters outside ASCII are never printable, so they cannot be converted either.
        assertEquals("X", FilenameEscapeTool.UPPERCASE_INSTANCE.escapeForFilename("\u00e9X\u00e8"));
        // With unprintable characters turned into underscores, the accented letters become "_" and
        // only X is lowered.
        assertEquals("_x_", new FilenameEscapeTool(FileSystemFriendlyCaseConvert.TO_LOWER, true)
                .escapeForFilename("\u00e9X\u00e8"));
    }

    /**
     * Input is trimmed; inner whitespace becomes one underscore per character; characters that
     * are not printable are dropped, or become underscores when asked.
     */
    @Test
    public void whitespaceAndUnprintableCharacters()
    {
        // Trimmed to "a \tb\nc\rd", the space, tab, newline and carriage return each become one
        // underscore.
        assertEquals("a__b_c_d", FilenameEscapeTool.INSTANCE.escapeForFilename("  a \tb\nc\rd  "));
        // The slash is not in the default printable set, so it is dropped.
        assertEquals("ab", FilenameEscapeTool.INSTANCE.escapeForFilename("a/b"));
        assertEquals("a_b_c", new FilenameEscapeTool(FileSystemFriendlyCaseConvert.SAME, true)
                .escapeForFilename("a/b:c"));

        // DEL (127) counts as unprintable even if listed as printable.
        assertEquals("ab", new FilenameEscapeTool("ab\u007f").escapeForFilename("a\u007fb"));

        assertNull(FilenameEscapeTool.INSTANCE.escapeForFilename(null));
        // Blank input gives null, as null input does.
        assertNull(FilenameEscapeTool.INSTANCE.escapeForFilename(" \t\n"));
        // Non-blank input always gives a string, even an empty one.
        assertEquals("", FilenameEscapeTool.INSTANCE.escapeForFilename("!!!"));
    }

    /**
     * A custom printable set replaces the default; characters to remove are dropped before any
     * other rule, even whitespace and printable characters, and even with unprintable characters
     * turned into underscores.
     */
    @Test
    public void printableAndRemovedCharacters()
    {
        assertEquals("a.b-c", new FilenameEscapeTool("abc.-").escapeForFilename("a.b-c"));
        assertEquals("ab", FilenameEscapeTool.INSTANCE.escapeForFilename("a.b"));

        FilenameEscapeTool removing = new FilenameEscapeTool("abc.-", FileSystemFriendlyCaseConvert.SAME, ". ", true);
        // First "." and " " are removed, giving "ab-c!". Then "!", not printable, becomes "_".
        assertEquals("ab-c_", removing.escapeForFilename("a.b -c!"));

        // The underscore is removed even though the default set holds it.
        assertEquals("ab", new FilenameEscapeTool(FilenameEscapeTool.DEFAULT_PRINTABLE, "_")
                .escapeForFilename("a_b"));
    }

    /**
     * Characters outside ASCII in the printable or remove list are ignored, so they are treated
     * like any other character outside ASCII.
     */
    @Test
    public void nonAsciiCharactersInListsAreIgnored()
    {
        FilenameEscapeTool tool = new FilenameEscapeTool("ab\u00e9", FileSystemFriendlyCaseConvert.SAME, "\u00e8", true);
        // Both lists ignore é and è, so each becomes an underscore, neither kept nor removed.
        assertEquals("a_b_", tool.escapeForFilename("a\u00e9b\u00e8"));
    }
}
