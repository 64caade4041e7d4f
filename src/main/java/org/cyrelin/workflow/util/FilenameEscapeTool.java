package org.cyrelin.workflow.util;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;

/**
 * <p>Utility for taking arbitrary Strings and returning strings that
 * are safe for use in filenames. Can be configured to run in a number
 * of ways using a combination of these features:</p>
 * 
 * <ul>
 *   <li>The collection of "printable" characters - only those will make it into the
 *       final result.</li>
 *   <li>The conversion of case to upper, lower or leave as-is.</li>
 *   <li>The characters that should be removed from the final result.</li>
 *   <li>Whether unprintable characters should be removed from the string or replaced
 *       by underscores.</li>
 * </ul>
 * 
 * <p>Input is trimmed first; nulls, zero length strings and strings with
 * only whitespace in them give null.</p>
 * 
 * <p>Whitespace within the string is always turned into underscores,
 * unless it is listed in the characters to remove.</p>
 * 
 * <p>The <strong>UPPERCASE_INSTANCE</strong> instance converts everything to
 * uppercase.</p>
 * 
 * <p><strong>INSTANCE</strong> is the alpha-numerical-underscore implementation
 * which leaves case untouched.</p>
 */
public class FilenameEscapeTool
{
    /**
     * Equals 32. Adding it turns 'A' to 'Z' into lowercase and subtracting it turns lowercase into
     * uppercase.
     */
    private static final char CASE_SHIFT = 'a' - 'A';

    /**
     * {@value}
     * 
     * <p>Default printable characters for the alpha numerical instance.
     * Only allows A-Z, a-z, 0-9 and underscore.</p>
     */
    public static final String DEFAULT_PRINTABLE = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoqprstuvwxyz0123456789";

    /**
     * <p>Instance that accepts alpha numerical characters
     * and underscores. It turns whitespace into underscores,
     * does not replace unprintable characters
     * and maintains case.</p>
     */
    public static final FilenameEscapeTool INSTANCE = new FilenameEscapeTool();

    /**
     * <p>Instance that accepts alpha numerical characters
     * and underscores like {@link #INSTANCE}, turns whitespace
     * into underscores, does not replace unprintable characters
     * and converts all case to upper.</p>
     */
    public static final FilenameEscapeTool UPPERCASE_INSTANCE = new FilenameEscapeTool(FileSystemFriendlyCaseConvert.TO_UPPER);

    private String printableChars = DEFAULT_PRINTABLE;
    private FileSystemFriendlyCaseConvert caseConvert = FileSystemFriendlyCaseConvert.SAME;
    private String removeChars = "";
    private boolean unprintableAsUnderscore = false;

    /**
     * Two 64-bit words give one bit per character code 0 to 127. Word is c >> 6 and bit is c & 63,
     * so 'A' (65) is word 1, bit 1.
     */
    long[] acceptFlags;
    long[] removeFlags;

    /**
     * Builds an instance of the tool, initialised with the
     * values of {@link #DEFAULT_PRINTABLE}, {@link FileSystemFriendlyCaseConvert#SAME}
     * and an empty remove chars list, with unprintable characters
     * not turned into underscores.
     * 
     * @see #INSTANCE
     */
    public FilenameEscapeTool()
    {
        this(DEFAULT_PRINTABLE, FileSystemFriendlyCaseConvert.SAME, "", false);
    } 

    /**
     * Builds an instance of the tool, initialised with the
     * values of {@link #DEFAULT_PRINTABLE} and an empty
     * remove chars list, with unprintable characters not
     * turned into underscores and the given case conversion.
     */
    public FilenameEscapeTool(FileSystemFriendlyCaseConvert caseConvert)
    {
        this(DEFAULT_PRINTABLE, caseConvert, "", false);
    } 

    /**
     * Builds an instance of the tool, initialised with the
     * values of {@link #DEFAULT_PRINTABLE} and an empty
     * remove chars list, with the given case conversion and
     * handling of unprintable characters.
     */
    public FilenameEscapeTool(FileSystemFriendlyCaseConvert caseConvert, boolean unprintableAsUnderscore)
    {
        this(DEFAULT_PRINTABLE, caseConvert, "", unprintableAsUnderscore);
    } 

    /**
     * Builds an instance of the tool, initialised with an
     * empty remove chars list, with unprintable characters not
     * turned into underscores and case left as it is.
     * 
     * @param printable New list of printable chars to accept.
     */
    public FilenameEscapeTool(String printable)
    {
        this(printable, FileSystemFriendlyCaseConvert.SAME, "", false);
    }

    /**
     * Builds an instance of the tool, initialised with an
     * empty remove chars list, with unprintable characters not
     * turned into underscores and the given case conversion.
     * 
     * @param printable New list of printable chars to accept.
     */
    public FilenameEscapeTool(String printable, FileSystemFriendlyCaseConvert caseConvert)
    {
        this(printable, caseConvert, "", false);
    }

    /**
     * Builds an instance of the tool with the given remove
     * chars list, with unprintable characters not
     * turned into underscores and case left as it is.
     * 
     * @param printable New list of printable chars to accept.
     */
    public FilenameEscapeTool(String printable, String remove)
    {
        this(printable, FileSystemFriendlyCaseConvert.SAME, remove, false);
    }

    public FilenameEscapeTool(String printable, FileSystemFriendlyCaseConvert caseConvert, String remove,
            boolean unprintableAsUnderscore)
    {
        if (caseConvert == null)
        {
            caseConvert = FileSystemFriendlyCaseConvert.SAME;
        }
        if (remove == null)
        {
            remove = "";
        }

        printableChars = printable;
        this.caseConvert = caseConvert;
        this.removeChars = remove;
        this.unprintableAsUnderscore = unprintableAsUnderscore;

        acceptFlags = new long[2];
        // The order does not matter because setting a bit twice has no effect.
        for (int index = printable.length() - 1; index >= 0; index--)
        {
            setAcceptable(printable.charAt(index));
        }

        removeFlags = new long[2];
        for (int index = remove.length() - 1; index >= 0; index--)
        {
            setRemove(remove.charAt(index));
        }
    }

    public String escapeForFilename(String theString)
    {
        theString = StringUtils.trimToNull(theString);
        if (theString == null)
        {
            return null;
        }

        int length = theString.length();
        // Each input character gives at most one output character.
        StringBuilder replacement = new StringBuilder(length * 2);

        for (int i = 0 ; i < length ; i++)
        {
            char c = theString.charAt(i);
            // Codes of 127 and above skip the lookups. They are dropped, or become an underscore
            // when unprintableAsUnderscore is set.
            if (c < 127)
            {
                // The tests run in a fixed order. A character listed both to remove and as
                // printable is dropped. Whitespace becomes an underscore even if it is also listed
                // as printable.
                if (isRemove(c))
                {
                    // Removed characters are dropped.
                }
                else if (isWhitespace(c))
                {
                    // Keeps word separation even when underscore isn't on the allowed
                    // character list.
                    replacement.append('_');
                }
                else if (isAcceptable(c))
                {
                    replacement.append(convertCase(c));
                }
                else if (unprintableAsUnderscore)
                {
                    replacement.append('_');
                }
            }
            else if (unprintableAsUnderscore)
            {
                // Characters outside ASCII are never accepted.
                replacement.append('_');
            }
        }

        // The result can be empty but never null here. For example, "!!!" with INSTANCE gives "".
        return replacement.toString();
    }

    public String getPrintableChars()
    {
        return printableChars;
    }

    public FileSystemFriendlyCaseConvert getCaseConvert()
    {
        return caseConvert;
    }

    public String getRemoveChars()
    {
        return removeChars;
    }

    public boolean isUnprintableAsUnderscore()
    {
        return unprintableAsUnderscore;
    }

    private boolean isAcceptable(char c)
    {
        // Rejecting 127 and above keeps the lookup inside the two-word bitmap.
        if (c >= 127)
        {
            return false;
        }

        int word = c >> 6;
        int bit = c & 63;

        return (acceptFlags[word] & (1L << bit)) != 0;
    }

    private void setAcceptable(char c)
    {
        // Codes of 127 and above are never looked up, so they are not set either. From 128 on they
        // would fall outside the two-word bitmap.
        if (c >= 127)
        {
            return;
        }

        int word = c >> 6;
        int bit = c & 63;

        acceptFlags[word] |= (1L << bit);
    }

    private boolean isRemove(char c)
    {
        // Rejecting 127 and above keeps the lookup inside the two-word bitmap.
        if (c >= 127)
        {
            return false;
        }

        int word = c >> 6;
        int bit = c & 63;

        return (removeFlags[word] & (1L << bit)) != 0;
    }

    private void setRemove(char c)
    {
        // Codes of 127 and above are never looked up, so they are not set either. From 128 on they
        // would fall outside the two-word bitmap.
        if (c >= 127)
        {
            return;
        }

        int word = c >> 6;
        int bit = c & 63;

        removeFlags[word] |= (1L << bit);
    }

    /**
     * Only these four count. Other control characters such as form feed go through the printable
     * check.
     */
    private boolean isWhitespace(char c)
    {
        switch(c)
        {
            case ' ':
            case '\n':
            case '\t':
            case '\r':
                return true;

            default:
                return false;
        }
    }

    private char convertCase(char c)
    {
        // Only ASCII letters are shifted. SAME returns every character unchanged.
        if (c >= 'A' && c <= 'Z' && caseConvert == FileSystemFriendlyCaseConvert.TO_LOWER)
        {
            c += CASE_SHIFT;
        }
        if (c >= 'a' && c <= 'z' && caseConvert == FileSystemFriendlyCaseConvert.TO_UPPER)
        {
            c -= CASE_SHIFT;
        }

        return c;
    }
}
