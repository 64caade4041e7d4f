/*
 * Reduces a path string to its directory part, or to just the last name in that directory, as the
 * formatting step of an extra variable whose value comes from SetExtraVariable. The two optional
 * XML attributes are read through getters that treat unset as false. formatString applies them in
 * order: strip trailing separators, cut back to the directory, then keep only the last name.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This definition of an extra variable expands to the directory
 * part of a file name. A client can choose to return the whole directory
 * or just the name of that directory (without its parent directories).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dirnameExtraVariable")
public class DirnameExtraVariable extends SetExtraVariable
{    
    /**
     * A field set by the {@link #setNameOnly(Boolean) nameOnly property}.
     */
    @XmlAttribute
    protected Boolean nameOnly;
    
    /**
     * A field set by the {@link #setStripTrailingSeparators(Boolean) stripTrailing property}.
     */
    @XmlAttribute(name="stripTrailing")
    protected Boolean stripTrailingSeparators;

    public DirnameExtraVariable()
    {
        super();
    }

    public DirnameExtraVariable(String name)
    {
        super(name);
    }

    public DirnameExtraVariable(String name, String value)
    {
        super(name, value);
    }
    
    public DirnameExtraVariable(String name, boolean nameOnly, String value)
    {
        super(name, value);
        setNameOnly(nameOnly);
    }
    
    public DirnameExtraVariable(String name, boolean nameOnly,
                                            boolean stripTrailing, String value)
    {
        this(name, nameOnly, value);
        setStripTrailingSeparators(stripTrailing);
    }
    
    public boolean isNameOnly()
    {
        return nameOnly == null ? false : nameOnly;
    }

    public void setNameOnly(Boolean nameOnly)
    {
        this.nameOnly = nameOnly;
    }

    public boolean isStripTrailingSeparators()
    {
        return stripTrailingSeparators == null ? false : stripTrailingSeparators;
    }

    public void setStripTrailingSeparators(Boolean stripTrailingSeparators)
    {
        this.stripTrailingSeparators = stripTrailingSeparators;
    }

    @Override
    public String formatString(String formattedValue)
    {
        // Null stays null, and an empty string passes through every step and comes back empty.
        if (formattedValue == null) return null;
        
        boolean foundSep = false;
        String path = formattedValue;
        
        // If asked to, clean up trailing separators.
        if (isStripTrailingSeparators())
        {
            // Walks back from the end, dropping each '/' or '\' until another character appears;
            // shrinking the path keeps pos a valid index. Example: "a/b//" becomes "a/b", so the
            // directory found next is "a".
            for (int pos = path.length() - 1; pos >= 0; --pos)
            {
                char c = path.charAt(pos);
                if (c != '/' && c != '\\') break;
                
                path = path.substring(0, pos);
            }
        }
        
        // The first separator seen from the right sets foundSep, and the next non-separator marks
        // the end of the directory, so runs of separators collapse: "a//b/c" gives "a//b". A path
        // with no separator is left whole.
        dirLoop:
        for (int pos = path.length() - 1; pos >= 0; --pos)
        {
            switch (path.charAt(pos))
            {
                case '/':
                case '\\':
                    foundSep = true;
                    // A separator at index 0 means the only directory is the root, as in "/c", so
                    // the path is emptied and restored below.
                    if (pos == 0) // *ix root
                    {
                        path = "";
                    }
                    break;
                    
                default:
                    if (foundSep)
                    {
                        path = path.substring(0, pos + 1);
                        break dirLoop;
                    }
            }
        }
        
        if (isNameOnly())
        {
            // Keeps what follows the last separator, for example "a/b" gives "b"; a directory with
            // no separator stays as it is.
            nameLoop:
            for (int pos = path.length() - 1; pos >= 0; --pos)
            {
                switch (path.charAt(pos))
                {
                    case '/':
                    case '\\':
                        path = path.substring(pos + 1);
                        break nameLoop;
                }
            }
        }
        
        // An empty result from non-empty input, as from "/c" or "/", becomes the input's first
        // character, giving "/" for the root.
        if (path.length() == 0 && formattedValue.length() > 0)
            path = formattedValue.substring(0, 1);
        
        return path;
    }

    @Override
    public boolean expandImmediately()
    {
        return true;
    }
}
