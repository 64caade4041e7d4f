/*
 * Extends SetExtraVariable with a regex rewrite. formatString replaces every match of pattern in
 * the value it is given with the replacement string, which may refer to groups as
 * Matcher.appendReplacement allows. The pattern is compiled on first use and cached. setPattern
 * clears that cache so a new pattern takes effect. expandImmediately returns true.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * A sub-class of {@link SetExtraVariable} that performs a regular expression replacement on the result
 * of the changes made in {@link SetExtraVariable}. The changes have a pattern replaced with a regex
 * pattern replacement string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extraVariableReplacement")
public class ReplaceExtraVariable extends SetExtraVariable
{
    @XmlAttribute(required = true)
    protected String pattern;
    @XmlAttribute(required = true)
    protected String replacement;
    
    /**
     * The transient modifier keeps this cache out of JAXB field binding and Java serialization. It
     * is null until formatString compiles the pattern.
     */
    private transient Pattern compiledPattern;

    public ReplaceExtraVariable() { super(); }
    public ReplaceExtraVariable(String name) { super(name); }
    public ReplaceExtraVariable(String name, String pattern, String replacement, String value) {
        // The setters run here, so a blank pattern or null replacement throws
        // IllegalArgumentException. The other constructors, and JAXB field binding, skip these
        // checks.
        super(name, value); this.setPattern(pattern); setReplacement(replacement);
    }

    public String getPattern() {
        return pattern;
    }
    public void setPattern(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            throw new IllegalArgumentException("pattern cannot be null or blank");
        }
        this.pattern = pattern;
        compiledPattern = null;
    }

    public String getReplacement() {
        return replacement;
    }
    /**
     * An empty replacement is accepted and deletes each match.
     */
    public void setReplacement(String replacement) {
        if (replacement == null) {
            throw new IllegalArgumentException("replacement cannot be null");
        }
        this.replacement = replacement;
    }

    @Override
    public String formatString(String formattedValue)
    {
        String replaced = formattedValue;
        
        // A null value is returned unchanged, and the pattern is not compiled.
        if (formattedValue != null)
        {
            if (compiledPattern == null)
            {
                if (pattern == null) {
                    // This is reached only when no pattern was ever assigned, for example after
                    // the no-argument constructor with no XML value.
                    throw new IllegalStateException("pattern has not been set");
                }
                compiledPattern = Pattern.compile(pattern);
            }
            Matcher m = compiledPattern.matcher(formattedValue);
            StringBuffer builder = new StringBuffer();
            // Example: pattern (\d+) with replacement n$1 on a1b22 appends "an1", then "bn22", and
            // then the empty tail, giving an1bn22. A dollar sign or backslash in the replacement
            // is treated as a group reference or escape.
            while (m.find())
            {
                m.appendReplacement(builder, replacement);
            }
            m.appendTail(builder);
            replaced = builder.toString();
        }
        
        return replaced;
    }

    /**
     * This element requires substitution and evaluation to happen immediately.
     * @return True.
     * @see org.cyrelin.workflow.xml2.pipeline.SetExtraVariable#expandImmediately()
     */
    @Override
    public boolean expandImmediately() { return true; }

}
