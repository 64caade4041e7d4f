package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A task that runs its subtasks once for each row of a delimited table (comma or
 * tab separated, for example). The table is the single file of the input named by
 * {@code loopInput}.
 * <p>
 * For each row that passes all the filters, the table variables are set from the
 * row's columns and the subtasks run with them.
 * </p>
 * <pre>
 * &lt;tableLoop name="perSample" loopInput="sheet" separator="\t"&gt;
 *   &lt;inputs&gt;&lt;input name="sheet"&gt;${dataDir}/samples.tsv&lt;/input&gt;&lt;/inputs&gt;
 *   &lt;subtasks&gt;...&lt;/subtasks&gt;
 *   &lt;variables&gt;&lt;var name="sample" columnName="Sample"/&gt;&lt;/variables&gt;
 *   &lt;filters&gt;&lt;filter columnName="Skip" exclude="true"&gt;yes&lt;/filter&gt;&lt;/filters&gt;
 * &lt;/tableLoop&gt;
 * </pre>
 * <p>
 * The separator and quote character are single characters; Java escapes such as
 * {@code \t} may be used. They default to a comma and a double quote. The table
 * has a header row unless {@code header} is false, and blank lines are skipped
 * unless {@code skipBlank} is false.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableLoop", propOrder = { "tableVariables", "filters" })
public class TableLoop extends LoopingTask
{
    // The value is collapsed like a schema Name. It must name one of this task's inputs, which
    // checkAdditionalConfiguration verifies.
    @XmlAttribute(name = "loopInput", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String loopInputName;

    // These attributes are stored as given, with null meaning unset. The getters supply the
    // defaults.
    @XmlAttribute
    protected Boolean header;

    @XmlAttribute
    protected String separator;

    @XmlAttribute
    protected String quote;

    @XmlAttribute
    protected Boolean skipBlank;

    @XmlElementWrapper(name = "variables")
    @XmlElement(name = "var")
    protected List<TableVariable> tableVariables;

    @XmlElementWrapper(name = "filters")
    @XmlElement(name = "filter")
    protected List<TableFilter> filters;

    /**
     * Create a new, empty table loop.
     */
    public TableLoop()
    {
        super();
    }

    /**
     * Table loops always run unless explicitly configured otherwise; their subtasks
     * decide for themselves whether they have work to do.
     * @return The configured run always flag, or {@code true} if it is unset.
     */
    @Override
    public boolean isRunAlways()
    {
        // Unlike Task, where an unset flag means false. Because checkOutputs calls isRunAlways, an
        // unset flag also keeps a table loop from getting the only-optional-outputs warning.
        return runAlways == null ? true : runAlways.booleanValue();
    }

    /**
     * Get the name of the input that supplies the table.
     * @return The input name.
     */
    public String getLoopInputName()
    {
        return loopInputName;
    }

    /**
     * Test whether the first row of the table holds the column names.
     * @return The flag; {@code true} when unset.
     */
    public boolean hasHeader()
    {
        return header == null ? true : header.booleanValue();
    }

    /**
     * Get the character separating the columns.
     * @return The separator; a comma when unset.
     */
    public char getSeparator()
    {
        // The attribute arrives as text, so a backslash followed by t is turned into a tab by
        // toCharacter.
        return toCharacter(separator, ',');
    }

    /**
     * Get the character quoting values.
     * @return The quote character; a double quote when unset.
     */
    public char getQuote()
    {
        return toCharacter(quote, '"');
    }

    /**
     * Test whether blank lines of the table are skipped.
     * @return The flag; {@code true} when unset.
     */
    public boolean isSkipBlank()
    {
        return skipBlank == null ? true : skipBlank.booleanValue();
    }

    /**
     * Get the variables set from the columns of each row.
     * @return The table variables. Never null.
     */
    public List<TableVariable> getTableVariables()
    {
        if (tableVariables == null)
        {
            // The list is stored, so additions made through the returned list are kept and
            // marshalled.
            tableVariables = new ArrayList<>();
        }
        return tableVariables;
    }

    /**
     * Get the filters a row must pass.
     * @return The filters. Never null.
     */
    public List<TableFilter> getFilters()
    {
        if (filters == null)
        {
            filters = new ArrayList<>();
        }
        return filters;
    }

    // An unset or empty attribute gives the default; otherwise the first character
    // after Java escapes have been turned into characters.
    private static char toCharacter(String attribute, char defaultValue)
    {
        String unescaped = attribute == null ? null : StringEscapeUtils.unescapeJava(attribute);
        // For example, a backslash followed by t gives a tab, ";;" gives ';', and an empty or
        // unset value gives the default.
        return StringUtils.isEmpty(unescaped) ? defaultValue : unescaped.charAt(0);
    }

    @Override
    public boolean isTypeRequired()
    {
        // Returning false lets a table loop leave out the type; this class builds its own
        // descriptor with makeDefaultTaskDescriptor.
        return false;
    }

    /**
     * The default task descriptor is an inbuilt program with the loop input as its
     * single-file input.
     */
    @Override
    public TaskDescriptor makeDefaultTaskDescriptor()
    {
        // The descriptor name is the task name plus a suffix; for example "perSample" gives
        // "perSampleDefaultDescriptor". Being INBUILT, it draws no "not defined" notes for
        // undeclared inputs, outputs or arguments.
        TaskDescriptor td = new TaskDescriptor(name + "DefaultDescriptor", ProgramType.INBUILT);
        // With no loop input name the descriptor has no inputs. checkAdditionalConfiguration
        // reports the missing name.
        if (StringUtils.isNotEmpty(loopInputName))
        {
            // SINGLE declares the loop input as exactly one file: the table.
            td.getInputs().add(new InputDescriptor(loopInputName, Fileset.SINGLE));
        }
        return td;
    }

    @Override
    public void checkAdditionalConfiguration(PipelineConfigurationException configurationException,
                                             ConfigurableApplicationContext applicationContext)
    {
        // The else-if reports an unset name once, without also reporting it as a missing input.
        if (StringUtils.isEmpty(loopInputName))
        {
            configurationException.add(this, "Table loop input is not defined.");
        }
        else if (getInput(loopInputName).isEmpty())
        {
            configurationException.add(this, "Table loop input \"" + loopInputName + "\" does not exist.");
        }

        // The table task relies on every variable and filter naming its column one way or
        // the other.
        for (TableVariable var : getTableVariables())
        {
            // This only requires that a column is named or numbered. Problems are collected rather
            // than thrown, so every variable and filter is checked.
            checkColumn("table variable \"" + var.getName() + "\"", var.getColumnName(), var.getColumnNumber(),
                        configurationException);
        }

        for (TableFilter filter : getFilters())
        {
            // Filters carry no name of their own, so this message cannot say which filter failed.
            checkColumn("table filter", filter.getColumnName(), filter.getColumnNumber(), configurationException);
        }
    }

    private void checkColumn(String description, String columnName, Integer columnNumber,
                             PipelineConfigurationException configurationException)
    {
        if (StringUtils.isEmpty(columnName) && columnNumber == null)
        {
            configurationException.add(this, "The " + description + " has neither a column name nor a column number.");
        }
    }
}
