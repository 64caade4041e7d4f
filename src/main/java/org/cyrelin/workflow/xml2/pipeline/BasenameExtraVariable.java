package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This definition of an extra variable expands to the last part of a path,
 * as the Unix {@code basename} command does: trailing separators are ignored,
 * and an optional suffix is removed from the name
 * ({@code <basename name="sample" suffix=".bam">${bamFile}</basename>}).
 *
 * @see DirnameExtraVariable
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basenameExtraVariable")
public class BasenameExtraVariable extends SetExtraVariable
{
    /**
     * A suffix to remove from the end of the name, if the name is longer than it.
     */
    @XmlAttribute
    protected String suffix;

    /**
     * A no-argument constructor for JAXB, which fills the fields directly.
     */
    public BasenameExtraVariable()
    {
        // JAXB fills the fields directly after calling this constructor.
        super();
    }

    @Override
    public String formatString(String formattedValue)
    {
        // A null value gives null.
        if (formattedValue == null) return null;

        // Drop trailing separators, so "/a/b/" gives "b".
        int end = formattedValue.length();
        while (end > 0 && isSeparator(formattedValue.charAt(end - 1)))
        {
            --end;
        }

        // A value made only of separators is the root, whose name is the separator itself.
        if (end == 0)
        {
            // An empty value gives itself; "//" gives "/".
            return formattedValue.isEmpty() ? formattedValue : formattedValue.substring(0, 1);
        }

        int start = end;
        // Walks back to the separator before the name. For "/a/b.bam/", end is 8 and start is 3,
        // giving "b.bam". When start reaches 0 there is no separator, and the whole trimmed value
        // is the name.
        while (start > 0 && !isSeparator(formattedValue.charAt(start - 1)))
        {
            --start;
        }

        String base = formattedValue.substring(start, end);

        // As with basename, the suffix is not removed when it is the whole name.
        if (suffix != null && !suffix.isEmpty() && base.length() > suffix.length() && base.endsWith(suffix))
        {
            // With the suffix ".bam", "b.bam" becomes "b", but ".bam" on its own stays as it is.
            base = base.substring(0, base.length() - suffix.length());
        }

        return base;
    }

    private static boolean isSeparator(char c)
    {
        // Both slash and backslash count, so Windows-style paths split too.
        return c == '/' || c == '\\';
    }

    @Override
    public boolean expandImmediately()
    {
        return true;
    }
}
