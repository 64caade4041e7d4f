/*
 * Levels of log detail bound to the XML values "short", "normal" and "long". Their declaration
 * order ranks them, so a later constant logs whatever an earlier one does.
 */
package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum LogLevel
{
    @XmlEnumValue("short")
    SHORT("short"), @XmlEnumValue("normal")
    NORMAL("normal"), @XmlEnumValue("long")
    LONG("long");

    private final String value;

    LogLevel(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Compares by ordinal; NORMAL.log(SHORT) is true and NORMAL.log(LONG) false. Reordering the
     * constants changes these results.
     */
    public boolean log(LogLevel comparedTo)
    {
        return ordinal() >= comparedTo.ordinal();
    }

    public boolean logShort()
    {
        return log(SHORT);
    }

    public boolean logNormal()
    {
        return log(NORMAL);
    }

    public boolean logLong()
    {
        return log(LONG);
    }

    /**
     * Case-sensitive match on the XML value; an unknown string throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public static LogLevel fromValue(String v)
    {
        for (LogLevel c : LogLevel.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v.toString());
    }
}
