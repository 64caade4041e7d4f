/*
 * Rewrites a value so it can be used in a file name by handing it to a FilenameEscapeTool built
 * from this definition's attributes: extra accepted characters, case conversion, characters to
 * remove, and whether unprintable characters become underscores. The tool is built on the first
 * formatString call and kept. Every setter discards it, so the next call rebuilds it with the
 * current settings. An unset case conversion falls back to SAME, and unset unprintable handling
 * falls back to false.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.util.FilenameEscapeTool;
import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;

/**
 * This definition of an extra variable makes the value string file-system friendly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileSystemFriendlyExtraVariable")
public class FileSystemFriendlyExtraVariable extends SetExtraVariable
{
    /**
     * A field set by the {@link #setExtraCharacters(String) extraCharacters property}.
     * These characters are accepted in addition to the default acceptable characters.
     */
    @XmlAttribute(name="extraChars")
    protected String extraCharacters;
    
    /**
     * A field set by the {@link #setCaseConvert(FileSystemFriendlyCaseConvert) caseConvert property}.
     */
    @XmlAttribute(name="case")
    protected FileSystemFriendlyCaseConvert caseConvert;
    
    /**
     * A field set by the {@link #setRemoveCharacters(String) removeChars property}.
     */
    @XmlAttribute(name="removeChars")
    protected String removeCharacters;

    
    /**
     * A field set by the {@link #setUnprintableAsUnderscore(Boolean) unprintableAsUnderscore property}.
     */
    @XmlAttribute
    protected Boolean unprintableAsUnderscore;
    
    /**
     * The escaping tool. This is created on demand.
     */
    private transient FilenameEscapeTool escapeTool;

    public FileSystemFriendlyExtraVariable()
    {
        super();
    }

    public FileSystemFriendlyExtraVariable(String name)
    {
        super(name);
    }

    public FileSystemFriendlyExtraVariable(String name, String value)
    {
        super(name, value);
    }
    
    public FileSystemFriendlyExtraVariable(String name,
                                           String extraCharacters,
                                           FileSystemFriendlyCaseConvert caseConvert,
                                           String removeCharacters,
                                           boolean unprintableAsUnderscore,
                                           String value)
    {
        super(name, value);
        setExtraCharacters(extraCharacters);
        setCaseConvert(caseConvert);
        setRemoveCharacters(removeCharacters);
        setUnprintableAsUnderscore(unprintableAsUnderscore);
    }

    public String getExtraCharacters()
    {
        return extraCharacters;
    }

    public void setExtraCharacters(String extraCharacters)
    {
        this.extraCharacters = extraCharacters;
        // Dropping the cached tool here and in each setter below makes a changed setting take
        // effect on the next formatString call instead of being ignored.
        escapeTool = null;
    }

    public FileSystemFriendlyCaseConvert getCaseConvert()
    {
        // A null case attribute means no case conversion.
        return caseConvert == null ? FileSystemFriendlyCaseConvert.SAME : caseConvert;
    }

    public void setCaseConvert(FileSystemFriendlyCaseConvert caseConvert)
    {
        this.caseConvert = caseConvert;
        escapeTool = null;
    }

    public String getRemoveCharacters()
    {
        return removeCharacters;
    }

    public void setRemoveCharacters(String removeCharacters)
    {
        this.removeCharacters = removeCharacters;
        escapeTool = null;
    }

    public boolean isUnprintableAsUnderscore()
    {
        return unprintableAsUnderscore == null ? false : unprintableAsUnderscore;
    }

    public void setUnprintableAsUnderscore(Boolean unprintableAsUnderscore)
    {
        this.unprintableAsUnderscore = unprintableAsUnderscore;
        escapeTool = null;
    }
    
    @Override
    public String formatString(String formattedValue)
    {
        String replaced = formattedValue;
        
        // A null value is returned as null without building the tool.
        if (formattedValue != null)
        {
            if (this.escapeTool == null)
            {
                // The accepted set is the built-in underscore, letters and digits with extraChars
                // appended, and a null or empty extraChars adds nothing. Example: extraChars "-."
                // makes the accepted set end in "-.".
                String acceptable = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoqprstuvwxyz0123456789";
                if (StringUtils.isNotEmpty(extraCharacters))
                    acceptable += extraCharacters;
                // removeCharacters is passed as stored, so it may be null, while case and
                // unprintable handling use the getters' defaults.
                this.escapeTool = new FilenameEscapeTool(acceptable,
                                                         getCaseConvert(),
                                                         this.removeCharacters,
                                                         isUnprintableAsUnderscore());
            }
            replaced = escapeTool.escapeForFilename(formattedValue);
        }
        
        return replaced;
    }

    @Override
    public boolean expandImmediately()
    {
        // True means the escaping is applied to the raw value as it is generated.
        return true;
    }
}
