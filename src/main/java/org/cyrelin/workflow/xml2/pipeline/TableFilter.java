package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A filter on the rows of the table a {@link TableLoop} reads. A row is used only
 * if the value in the filter's column matches the filter's value, or does not match
 * it when {@code exclude} is set:
 * <pre>
 * &lt;filter columnName="Type" patternType="wildcard"&gt;RNA*&lt;/filter&gt;
 * </pre>
 * <p>
 * The column is found as for a {@link TableVariable}. The value may contain pipeline
 * variables and is matched exactly (the default), as a wild card pattern or as a
 * regular expression.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableFilter")
public class TableFilter
{
    /**
     * The text is not collapsed. With EXACT, spaces around the value are part of what must match.
     */
    @XmlValue
    protected String value;

    /**
     * Neither column attribute is required, so both getters may return null.
     */
    @XmlAttribute
    protected String columnName;

    /**
     * Counting starts at 1: columnNumber="3" means the third column. The value is not checked
     * here.
     */
    @XmlAttribute
    protected Integer columnNumber;

    @XmlAttribute
    protected FilenamePattern patternType;

    @XmlAttribute
    protected Boolean exclude;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public TableFilter()
    {
    }

    /**
     * Get the header name of the column.
     * @return The column name, or {@code null} if not given.
     */
    public String getColumnName()
    {
        return columnName;
    }

    /**
     * Get the number of the column, counting from 1.
     * @return The column number, or {@code null} if not given.
     */
    public Integer getColumnNumber()
    {
        return columnNumber;
    }

    /**
     * Get the value or pattern to match.
     * @return The raw value, which may contain pipeline variables.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Get how the value is matched against the column's values.
     * @return The pattern type; {@code EXACT} when unset.
     */
    public FilenamePattern getPatternType()
    {
        // FilenamePattern is reused here, even though the match is on column values rather than
        // file names.
        return patternType == null ? FilenamePattern.EXACT : patternType;
    }

    /**
     * Test whether matching rows are excluded rather than included.
     * @return The flag; {@code false} when unset.
     */
    public boolean isExclude()
    {
        // This inverts the match: with "RNA*" as a wildcard and exclude="true", only rows whose
        // Type does not start with "RNA" are used.
        return exclude == null ? false : exclude.booleanValue();
    }
}
