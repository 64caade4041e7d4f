/*
 * Runs one subtask set for each data row of a delimited table file that arrives as the loop's
 * control input. execute checks that control input, builds an opencsv reader with the configured
 * separator and quote, optionally reads a header row into the column-name map, and validates the
 * referenced columns against it. Each later row goes to makeMonitorSetForRow, which applies the
 * row filters and copies cell values into variables on a cloned configuration. The headers and
 * columnFilters fields are instance state shared by these methods and reset at the start of every
 * execute. All sets run only after the whole file has been read.
 */
package org.cyrelin.workflow.tasks;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.IncorrectInputsException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.TableFilter;
import org.cyrelin.workflow.xml2.pipeline.TableLoop;
import org.cyrelin.workflow.xml2.pipeline.TableVariable;

/**
 * Task that runs a task for each row in a tabular file (comma or tab separated).
 */
public class TableTask extends InbuiltLoopingJavaTask
{
    /**
     * Maps header text to its 1-based column number, keeping the first occurrence of a duplicated
     * name; it stays empty when the table has no header row, so lookups by name then miss and fall
     * back to column numbers.
     */
    private Map<String,Integer> headers = new HashMap<>();
    /**
     * Keyed by the table filter it was built for, so each filter on a column keeps its own.
     */
    private Map<TableFilter,IOFileFilter> columnFilters = new HashMap<>();

    /**
     * {@inheritDoc}
     * <p> Reads the given table file from top to bottom, and starts
     * a subtask set for each row.</p>
     */
    @Override
    public void execute( final TaskMonitor taskMonitor )
            throws Throwable
    {
        // The configured task is cast to TableLoop here and in each helper, so this class only
        // works for table loop tasks.
        TableLoop tableTask = (TableLoop) task;

        final String loopInputName = tableTask.getLoopInputName();
        if ( StringUtils.isEmpty( loopInputName ) )
            throw new ConfigurationErrorException( task, "Table loop has no control input defined." );

        // Null means no input has this name; an existing input with no files is handled separately
        // by the length check below.
        final File[] controlFileArray = taskMonitor.getInput( loopInputName );
        if ( controlFileArray == null )
            throw new ConfigurationErrorException( task, "There is no input called '" + loopInputName + "' for looping over a table." );

        // Both zero and several files are rejected; every Input declared under the loop name is
        // attached so the exception reports all of them.
        if ( controlFileArray.length != 1 )
        {
            IncorrectInputsException ie = new IncorrectInputsException( task, "Table loop needs exactly one file for its control file.",
                                                                      configuration );

            for ( Input i : task.getInput( loopInputName ) )
            {
                ie.addIncorrectInput( i );
            }

            throw ie;
        }

        // Existence and readability are checked before opening so the error names the absolute
        // path rather than a reader failure.
        final File csvFile = controlFileArray[0];
        if ( ! csvFile.exists() )
        {
            throw new FileNotFoundException( csvFile.getAbsolutePath() );
        }

        if ( ! csvFile.canRead() )
        {
            throw new IOException( "Cannot read " + csvFile.getAbsolutePath() );
        }

        final List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();

        final boolean hasHeaders = tableTask.hasHeader();

        // Both maps outlive a single run, so without clearing, a later execution would reuse stale
        // header positions or filters built from an earlier configuration.
        headers.clear();
        columnFilters.clear();

        // The LineNumberReader is kept as its own variable so its line count can be put into row
        // error messages; try-with-resources closes it even when a row throws.
        try ( LineNumberReader fileReader = new LineNumberReader( new FileReader( csvFile ) ) )
        {
            CSVParser parser = new CSVParserBuilder()
                                    .withSeparator( tableTask.getSeparator() )
                                    .withQuoteChar( tableTask.getQuote() )
                                    .build();

            CSVReader csvReader = new CSVReaderBuilder( fileReader )
                                        .withCSVParser( parser )
                                        .build();

            if ( hasHeaders )
            {
                // A null first record means the file is empty, which is an error only when a
                // header row is expected.
                String[] line = csvReader.readNext();
                if ( line == null )
                    throw new IOException( "There is no header row in " + csvFile.getAbsolutePath() );
                // The counter starts at 1 so stored numbers match user-facing column numbers; a
                // header "id,name,id" yields id to 1 and name to 2, and the third column only
                // produces a warning.
                for ( int column = 1 ; column <= line.length ; column++ )
                {
                    final String name = line[ column - 1 ];

                    if ( headers.containsKey( name ) )
                    {
                        logger.warn( csvFile.getName() + " has more than one column with the name '" + name + "'." );
                    }
                    else
                    {
                        headers.put( name, column );
                    }
                }

                // Up-front column validation happens only for files with a header, using its width
                // as the column count; headerless files are checked row by row in
                // makeMonitorSetForRow instead.
                checkColumns( csvFile, line.length );
            }

            String[] line;
            while ( ( line = csvReader.readNext() ) != null )
            {
                // The reader's current line count is passed along purely for error messages about
                // this row.
                MonitorSet set = makeMonitorSetForRow( line, fileReader.getLineNumber(), hasHeaders );
                if ( set != null )
                {
                    monitorSets.add( set );
                }
            }
        }

        // Subtasks start only after every row has been parsed, so any row exception aborts the
        // task before any subtask set runs.
        runSubtaskMonitorSets( "Task " + taskMonitor.getName() + " failed:", monitorSets );

        taskMonitor.setAnyWorkDone( haveAnySubtasksDoneWork( monitorSets ) );
    }

    /**
     * Checks all the columns required by the variables and filters against
     * the column headers.
     */
    private void checkColumns( final File csvFile,
                               final int columnCount )
        throws MissingTableColumnException
    {
         // Errors are gathered into one list so a single exception reports every unresolved column
         // at once.
         TableLoop tableTask = (TableLoop) task;

         final List<String> errors = new ArrayList<>();
         for ( TableVariable var : tableTask.getTableVariables() )
         {
             boolean nameVar       = StringUtils.isNotEmpty( var.getColumnName() );
             boolean numberVar     = var.getColumnNumber() != null;
             assert nameVar || numberVar
                     : "Table variable \"" + var.getName() + "\" is neither a name nor number. Should be caught already.";

             // A name lookup is tried first; when it misses, the configured column number is used
             // instead.
             Integer column = null;
             if ( nameVar )
                 column = headers.get( var.getColumnName() );
             if ( column == null )
                 column = var.getColumnNumber();
             // Variables that are not fail-if-missing never add an error here, so they may refer
             // to absent columns and fall back later.
             if ( column == null && var.isFailIfMissing() )
             {
                 StringBuilder message = new StringBuilder();
                 message.append( "There is no " );
                 if ( nameVar )
                     message.append( "column called \"" ).append( var.getColumnName() ).append( '"' );
                 if ( nameVar && numberVar )
                     message.append( " or " );
                 if ( numberVar )
                     message.append( "column number " ).append( var.getColumnNumber() );
                 errors.add( message.toString() );
             }
         }

         // Unlike variables, every filter must resolve to a column, and that column must lie
         // within the header's width.
         for ( TableFilter filter : tableTask.getFilters() )
         {
             boolean nameFilter = StringUtils.isNotEmpty( filter.getColumnName() );
             boolean numberFilter = filter.getColumnNumber() != null;
             assert nameFilter || numberFilter
                     : "Table filter is neither a name nor number. Should be caught already.";

             Integer column = null;
             if ( nameFilter )
                 column = headers.get( filter.getColumnName() );
             if ( column == null )
                 column = filter.getColumnNumber();
             if ( column == null )
             {
                 StringBuilder message = new StringBuilder();
                 message.append( "There is no " );
                 if ( nameFilter )
                     message.append( "column called \"" ).append( filter.getColumnName() ).append( '"' );
                 if ( nameFilter && numberFilter )
                     message.append( " or " );
                 if ( numberFilter )
                     message.append( "column number " ).append( filter.getColumnNumber() );
                 errors.add( message.toString() );
             }
             else if ( column < 1 )
             {
                 errors.add( "Column #" + column + " is too low. Minimum column number is 1." );
             }
             else if ( column > columnCount )
             {
                 errors.add( "Column #" + column + " is too high. Maximum column number is " + columnCount + "." );
             }
         }

         if ( ! errors.isEmpty() )
         {
             throw new MissingTableColumnException( task, "There are missing columns in " + csvFile.getAbsolutePath(), errors );
         }
    }

    /**
     * Creates a monitor set for the row described by <code>line</code>.
     * @param line                            The columns in the row, split and parsed.
     * @param lineNumber                      The number of the line this row was on.
     * @param hasHeaders                      True if the file has a header row.
     * @return Null if the line is skipped as blank or rejected by a filter, a monitor set otherwise.
     * @throws MissingTableColumnException    If a column for a required variable is not found.
     * @throws MissingTableValueException     If the table cell value is empty or missing, and the variable is marked as required.
     */
    private MonitorSet makeMonitorSetForRow( final String[] line,
                                             final int lineNumber,
                                             final boolean hasHeaders )
            throws MissingTableColumnException, MissingTableValueException, ExecutionException
    {
        TableLoop tableTask = (TableLoop) task;

        // opencsv returns an empty line as a single empty cell, so a row is skipped as blank only
        // when it is exactly one blank cell, such as "" or " ".
        if ( tableTask.isSkipBlank() && line.length == 1 && StringUtils.isBlank( line[0] ) )
        {
            return null;
        }

        // Filters combine with AND: one rejection makes the row skipped, but the loop does not
        // stop early, so later filters still check column ranges and may throw.
        boolean rowAccepted = true;

        for ( TableFilter filter : tableTask.getFilters() )
        {
            // A column name counts only when the file has headers; otherwise the filter's column
            // number is the only way to find its column.
            final boolean nameFilter = hasHeaders && StringUtils.isNotEmpty( filter.getColumnName() );
            final boolean numberFilter = filter.getColumnNumber() != null;

            Integer column = null;
            if ( nameFilter )
                column = headers.get( filter.getColumnName() );
            if ( column == null && numberFilter )
                column = filter.getColumnNumber();

            // A filter that resolves to no column is ignored for this row rather than rejecting
            // it.
            if ( column == null )
            {
                logger.debug( "Skipping filter as it cannot find a column by name or number." );
                continue;
            }
            if ( column < 1 )
            {
                throw new MissingTableFilterValueException( task, column,
                                                            "Column #" + column + " is too low for line "
                                                            + lineNumber + " for filter. Minimum column number is 1." );
            }
            if ( column > line.length )
            {
                throw new MissingTableFilterValueException( task, column,
                                                            "Column #" + column + " is too high for line "
                                                            + lineNumber + " for filter. Maximum column number is " + line.length + "." );
            }

            // The built filter is cached per TableFilter, so its value is formatted once against
            // the task configuration; row variables never reach a filter's pattern.
            IOFileFilter columnFilter = columnFilters.get( filter );
            if ( columnFilter == null )
            {
                // The value is formatted against the task's configuration, not the row's. This is
                // done once per filter and then cached.
                String filterValue = configuration.formatString( filter.getValue() );
                
                switch ( filter.getPatternType() )
                {
                    case EXACT:
                        columnFilter = new NameFileFilter( filterValue );
                        break;
                    case WILDCARD:
                        columnFilter = new WildcardFileFilter( filterValue );
                        break;
                    case REGEX:
                        columnFilter = new RegexFileFilter( filterValue );
                        break;
                    default:
                        throw new AssertionError( "The enumeration " + filter.getPatternType() + " is not supported." );
                }

                // An exclusion filter is some other wrapper object from Commons IO.
                if ( filter.isExclude() )
                    columnFilter = new NotFileFilter( columnFilter );                

                columnFilters.put( filter, columnFilter );
            }

            // Columns are 1-based while the array is 0-based; the range checks above guarantee the
            // index is valid.
            final String tableValue = line[ column - 1 ];

            // Commons IO name filters test only the name argument, so the cell text is matched as
            // if it were a file name and the null directory is unused.
            rowAccepted = rowAccepted && columnFilter.accept( null, tableValue );
        }

        if ( ! rowAccepted )
            return null;

        // Each accepted row gets its own clone, so variables set for one row never leak into
        // another row's subtasks.
        final PipelineConfig setConfig = configuration.clone();

        for ( TableVariable var : tableTask.getTableVariables() )
        {
            // Variable columns resolve the same way as filter columns: by header name when headers
            // exist, otherwise by column number.
            final boolean nameVar = hasHeaders && StringUtils.isNotEmpty( var.getColumnName() );
            final boolean numberVar = var.getColumnNumber() != null;

            Integer column = null;
            if ( nameVar )
                column = headers.get( var.getColumnName() );
            if ( column == null && numberVar )
                column = var.getColumnNumber();

            String value = null;

            if ( column == null )
            {
                // If fail if missing is true, this should have been caught by checkColumns above.
                if ( var.isFailIfMissing() )
                    throw new MissingTableColumnException( task, "Have no column for required variable. Should have been caught already." );
            }
            else if ( column < 1 )
            {
                // An out-of-range column is an error only for fail-if-missing variables; optional
                // ones keep a null value and take the fallback below.
                if ( var.isFailIfMissing() )
                {
                    throw new MissingTableValueException( task, column,
                                                          "Column #" + column + " is too low for line "
                                                          + lineNumber + ". Minimum column number is 1." );
                }
            }
            else if ( column > line.length )
            {
                if ( var.isFailIfMissing() )
                {
                    throw new MissingTableValueException( task, column,
                                                          "Column #" + column + " is too high for line "
                                                          + lineNumber + ". Maximum column number is " + line.length + "." );
                }
            }
            else
            {
                // An empty cell counts as missing, so for row "a,,c" an optional variable on
                // column 2 with fallback "none" is set to "none".
                value = line[ column - 1 ];
                if ( StringUtils.isEmpty( value ) )
                    value = null;
            }

            if ( value == null )
            {
                if ( var.isFailIfMissing() )
                {
                    throw new MissingTableValueException( task, column,
                                                          "There is no value for column #" + column + " on line " + lineNumber + "." );
                }
                // When the fallback is also null the variable is left unset on the clone rather
                // than set to an empty value.
                value = var.getFallbackValue();
            }

            if ( value != null )
                setConfig.setVariable( var.getName(), value );
        }

        // Extra loop variables are applied to the same clone after the row's variables and before
        // the monitor set is created from it.
        setExtraLoopVariables( setConfig );

        return createMonitorSet( setConfig );
    }
}
