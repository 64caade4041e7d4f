package org.cyrelin.workflow.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ConfigurationErrorException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.IncorrectOutputsException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.SpecialisationSet;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Task that loops over specialisations of a specialisation set.
 */
public class SpecialisationDrivenJavaTask extends
        InbuiltLoopingJavaTask implements OutputChecking
{
    /** The task object in the pipeline XML file. Typed version of the super class task object. */
    protected SpecialisationSet specialisationSetTask;

    /**
     * The specialisation set from the specialisations this task runs over.
     * Selected in {@link #prepare(TaskMonitor)} and used again by
     * {@link #execute(TaskMonitor)}.
     */
    protected org.cyrelin.workflow.xml2.metadata.SpecialisationSet specialisationSetForLoop;

    /**
     * Assigns the task to fields within this object.
     * @param task  The task
     */
    @Override
    public void setTask( final Task task )
    {
        super.setTask( task );
        // The cast fails with ClassCastException unless the pipeline task is a SpecialisationSet.
        // Keeping a typed copy gives the getters below without a cast on every use.
        specialisationSetTask = (SpecialisationSet) task;
    }

    /**
     * Runs once after injection, so a missing factory fails when the object is built. The check in
     * execute is only an assert and does nothing when assertions are off.
     */
    @PostConstruct
    protected void checkMonitorSetFactory()
    {
        if ( monitorSetFactory == null )
            throw new IllegalStateException( "The monitor set factory was not injected." );
    }

    /**
     * Subclasses may optionally define this to check the selected specialisation set
     * for the correct type and number of specialisations.
     * @throws ExecutionException    If the set of specialisations is wrong.
     */
    protected void checkSpecialisationsInSelectedSet()
            throws ExecutionException
    {
        // Nothing here for the moment.
    }

    /**
     * Sets variables for the current specialisation on a pipeline configuration object.
     * The default implementation copies the "current specialisation" identifier to
     * a variable name specified by {@link SpecialisationSet#getVariableName()} if not
     * null or empty. The value is removed if <code>specialisation</code> is set to null.
     * @param pipelineConfig         The pipeline config to modify.
     * @param specialisation         The current specialisation.
     */
    protected void setCustomValues( final PipelineConfig pipelineConfig,
                                    final Specialisation specialisation )
    {
        // A null or empty variable name means this method neither sets nor removes anything.
        final String varName = specialisationSetTask.getVariableName();
        if ( StringUtils.isNotEmpty( varName ) )
        {
            if ( specialisation == null )
                pipelineConfig.removeVariable( varName );
            else
                pipelineConfig.setVariable( varName, specialisation.getIdentifier() );
        }
    }

    /**
     * Checks that the specialisation is applicable. Called before the subtask monitor
     * set is made - an extension point for subclasses to decide if a certain
     * specialisation should be run.
     * @param pipelineConfig    The cloned configuration for this run of the task.
     * @param specialisation    The current specialisation.
     * @return True if the specialisation is applicable; false if it should be skipped over.
     */
    protected boolean isApplicable( final PipelineConfig pipelineConfig,
                                    final Specialisation specialisation )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p> Populates the output arrays on the supplied {@link TaskMonitor} with all
     * the output locations that are to be written to.</p>
     * <p>This implementation requires a specialisation set to be selected. It checks
     * that the selected set has the correct type and number of specialisations
     * (by calling {@link #checkSpecialisationsInSelectedSet()}),
     * and collects the output files of every active specialisation.</p>
     */
    @Override
    public void prepare( final TaskMonitor taskMonitor )
            throws ExecutionException
    {
        assert task == taskMonitor.getTask() : "Mismatched tasks";

        MetaDefinitionRefinement currentDefinition = configuration.getCurrentMetaDefinition();
        assert currentDefinition != null : "No meta data definition set.";

        final String setId = specialisationSetTask.getSetIdentifier();
        specialisationSetForLoop = currentDefinition.getSpecialisationSet( setId );
        

        if ( specialisationSetForLoop == null )
        {
            final String message;
            // getSpecialisationSet returning null does not say which problem occurred. For an
            // empty identifier the message therefore names both possible causes.
            if ( StringUtils.isEmpty( setId ) )
                message = "There is no specialisation set in " + configuration.getCurrentSpecialisationId() +
                    " without an identifier, or there is more than one specialisation set in it.";
            else
                message = "There is no specialisation set in " + configuration.getCurrentSpecialisationId() +
                    " with the identifier \"" + setId + "\".";
            throw new ConfigurationErrorException( task, message );
        }

        // Runs after the set is chosen and before any output path is worked out, so a wrong set
        // fails before the monitor gets any outputs.
        checkSpecialisationsInSelectedSet();

        final Map<String,List<File>> outputFiles = new HashMap<>();

        for ( Output output : task.getOutputs() )
        {
            // Every output gets a list up front. An output with no active specialisations still
            // ends up with an empty array rather than none.
            outputFiles.put( output.getName(), new ArrayList<>( 8 ) );
        }

        // Applicability is not checked here. The outputs of every active specialisation are listed
        // even if execute later skips that specialisation.
        for ( Specialisation specialisation : specialisationSetForLoop.getSpecialisations() )
        {
            if ( specialisation.isActive() )
            {
                // Each specialisation gets its own clone. The pushed specialisation and its
                // variables then reach neither the next iteration nor this task's own
                // configuration.
                final PipelineConfig configClone = configuration.clone();
                configClone.pushSpecialisation( specialisation );

                setCustomValues( configClone, specialisation );
                // These are the same steps in the same order as in execute. The paths formatted
                // here therefore match the variables the subtasks see.
                setExtraLoopVariables( configClone );

                for ( Output output : task.getOutputs() )
                {
                    final String filename = configClone.formatString( output.getDestination() );
                    // Gives one file per active specialisation, in set order. With 3
                    // specialisations of which 2 are active, each output array has length 2.
                    outputFiles.get( output.getName() ).add( new File( filename ) );
                }
            }
        }

        for ( Output output : task.getOutputs() )
        {
            List<File> files = outputFiles.get( output.getName() );

            taskMonitor.setOutput( output.getName(),
                                   files.toArray( new File[ files.size() ] ) );
        }
    }

    /**
     * {@inheritDoc}
     * <p>Initiates a set of subtasks using a {@link MonitorSet} object
     * for each active and applicable specialisation.</p>
     */
    @Override
    public void execute( final TaskMonitor taskMonitor )
            throws Throwable
    {
        assert task == taskMonitor.getTask() : "Mismatched tasks";
        assert monitorSetFactory != null : "No monitor set factory";

        final List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();

        // Set by prepare, which must run before this method.
        assert specialisationSetForLoop != null : "No specialisation set selected";

        boolean anyActive    = false;
        boolean anyApplicable = false;

        for ( Specialisation specialisation : specialisationSetForLoop.getSpecialisations() )
        {
            if ( specialisation.isActive() )
            {
                // These flags are used only to choose the warning below.
                anyActive = true;

                final PipelineConfig configClone = configuration.clone();
                configClone.pushSpecialisation( specialisation );

                setCustomValues( configClone, specialisation );
                setExtraLoopVariables( configClone );

                if ( isApplicable( configClone, specialisation ) )
                {
                    final MonitorSet set = (MonitorSet) monitorSetFactory.getObject();
                    set.afterCreation( configClone, task );
                    
                    // The name carries the specialisation id pushed onto this clone.
                    set.setName( "MonitorSet " + configClone.getCurrentSpecialisationId() );
    
                    monitorSets.add( set );
    
                    anyApplicable = true;
                }
                else
                {
                    logger.debug( "Specialisation {} has been found to be not applicable.",
                                  configClone.getCurrentSpecialisationId() );
                }
            }
        }

        // Inside this guard, the case where nothing is applicable is logged at debug level only,
        // and only when warn is enabled.
        if ( logger.isWarnEnabled() )
        {
            // Why are there no subtasks...

            if ( specialisationSetForLoop.getSpecialisations().isEmpty() )
            {
                logger.warn( "There are no specialisations defined in task {}, so no subtasks will be started.",
                             task.getName() );
            }
            else if ( !anyActive )
            {
                logger.warn( "All of the specialisations for task {} are flagged as inactive, so no subtasks will be started.",
                             task.getName() );
            }
            else if ( !anyApplicable )
            {
                logger.debug( "No specialisations for task {} are applicable, so no subtasks will be started.",
                              task.getName() );
            }
        }

        // Runs even when the list is empty.
        executeMonitorSets( monitorSets );
        
        taskMonitor.setAnyWorkDone( haveAnySubtasksDoneWork( monitorSets ) );
    }

    /**
     * Allows subclasses to run the subtask monitor sets in a different manner.
     * @param monitorSets                     The subtask monitor sets for the selected specialisations.
     * @throws ExecutionException             If a subtask or monitor throws it.
     * @throws InterruptedException           If a subtask or monitor throws it.
     */
    protected void executeMonitorSets( final List<MonitorSet> monitorSets )
            throws ExecutionException, InterruptedException
    {
        runSubtaskMonitorSets( "Task " + task.getName() + " failed.", monitorSets );       
    }

    /**
     * {@inheritDoc}
     * <p>This implementation just checks for required outputs with
     * existing files on their arrays.</p>
     */
    @Override
    public boolean outputsCorrect( final TaskMonitor taskMonitor,
                                   final IORequired minimumRequired )
    {
        for ( Output out : task.getOutputs() )
        {
            if ( out.isRequired( minimumRequired ) )
            {
                // Not null here because prepare sets an array for every output, even an empty one.
                final File[] files = taskMonitor.getOutput( out.getName() );

                // A required output with an empty array counts as incorrect. This happens, for
                // example, when no specialisation is active.
                if ( files.length == 0 )
                    return false;

                for ( File f : files )
                    if ( ! f.exists() )
                        return false;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     * <p>This implementation reports required outputs whose arrays are
     * empty or contain files that do not exist.</p>
     */
    @Override
    public void getIncorrectOutputs( final TaskMonitor taskMonitor,
                                     final IORequired minimumRequired,
                                     final IncorrectOutputsException exception )
    {
        for ( Output out : task.getOutputs() )
        {
            if ( out.isRequired( minimumRequired ) )
            {
                final File[] files = taskMonitor.getOutput( out.getName() );

                if ( files.length == 0 )
                {
                    exception.addMissingOutput( out );
                }
                else
                {
                    for ( File f : files )
                    {
                        if ( ! f.exists() )
                        {
                            exception.addMissingOutput( out );
                            // Each output is reported at most once, however many of its files are
                            // missing.
                            break;
                        }
                    }
                }
            }
        }        
    }
}
