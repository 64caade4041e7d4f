package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Enumeration used to specify how a matching expression is to be
 * treated when matching.
 * 
 */
@XmlEnum
public enum ImplicitOutputMatch
{
	/**
	 * The match string will matched as a string literal with no
	 * regular expression interpreting.
	 */
	@XmlEnumValue("literal") LITERAL("literal"),
	
	/**
	 * The match string will be treated as a regular expression.
	 */
	@XmlEnumValue("regex") REGEX("regex")
	;
	private final String value;

    ImplicitOutputMatch(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ImplicitOutputMatch fromValue(String v) {
        for (ImplicitOutputMatch c: ImplicitOutputMatch.values()) {
            // Compares against the XML token ("literal" or "regex"), not the constant name; the
            // comparison is case sensitive.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Throws NullPointerException instead when v is null, because v.toString() is called on
        // the failing path.
        throw new IllegalArgumentException(v.toString());
    }

}
