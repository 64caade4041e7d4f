package org.cyrelin.workflow.assembly;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.tasks.JavaTask;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.ArgumentLoop;
import org.cyrelin.workflow.xml2.pipeline.Dependencies;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;
import org.cyrelin.workflow.xml2.pipeline.VariableOrigin;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.IODescriptor;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * This class validates an assembly of {@link Task}, ensuring that it
 * has no flaws. The categories of problems that might be encountered
 * are warnings and errors.
 * <dl>
 *   <dt>Warnings</dt>
 *   <dd>There is something that should be brought to the user's attention
 *   but it's not a problem that will prevent processing. This might be
 *   implied declarations (see below) or logical conflicts (such as only
 *   having non-required outputs but not being set to run in every case).</dd>
 *   <dt>Errors</dt>
 *   <dd>These are problems that will prevent processing. This might be
 *   missing dependencies or required inputs, outputs or arguments that are
 *   not defined.</dd>
 * </dl>
 * <p>Validation adds to the problem list added to the {@link PipelineConfigurationException}
 * throughout the session.
 * </p>
 * <p>In several locations, schema declarations of inputs, outputs and arguments can be
 * omitted. This is described as an 'implied declaration'. For such variables a default
 * descriptor is generated and a warning is produced. Where an input, output or argument
 * is taken from a dependency or a parent task, its information is copied from the
 * source variable.
 * </p>
 */
public class TaskValidator
{
    /**
     * Warnings accumulate across every call to validateTasks and are never cleared.
     */
    private Log logger = LogFactory.getLog( getClass() );

    private TaskLoader taskLoader;

    /**
     * The context in which the tasks check their own additional configuration.
     */
    private ConfigurableApplicationContext applicationContext;

    /**
     * This holds the enclosing tasks of the subtask list being validated. It is empty for
     * top-level tasks, so INHERITED variables there cannot be wired.
     */
    private Stack<Task> taskStack = new Stack<Task>();
    
    private List<PipelineConfigurationError> warnings = new ArrayList<PipelineConfigurationError>();

    /**
     * This is the exception for the call in progress. The check and wire methods add errors to it.
     * Because it is per-call state, validateTasks is synchronized.
     */
    private PipelineConfigurationException exception;


    /**
     * Creates a new instance.
     * 
     * @param taskLoader the task loader used to get task descriptors for
     * each task in a pipeline configuration.
     * @param applicationContext the application context in which the tasks check
     * their additional configuration.
     */
    public TaskValidator(TaskLoader taskLoader, ApplicationContext applicationContext)
    {
        this.taskLoader = taskLoader;
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    
    /**
     * Returns the warnings produced by validation.
     * 
     * @return a list of warnings. This is never null but may be empty.
     */
    public List<PipelineConfigurationError> getWarnings()
    {
        return warnings;
    }
    

    /**
     * Validates the task assembly passed.
     * 
     * @param tasks a list of tasks in the assembly.
     * @param exception an exception to add any errors and/or warnings to.
     * The same exception can be passed to multiple calls to this method if
     * needed, all errors will be merged into the same exception.
     *
     * @throws IllegalArgumentException if exception is null.
     */
    public synchronized void validateTasks(List<Task> tasks, PipelineConfigurationException exception)
    {
        if (exception == null)
        {
            throw new IllegalArgumentException("exception cannot be null");
        }
        
        Map<String,Task> taskMap = new HashMap<String,Task>();

        this.exception = exception;

        for (Task t : tasks)
        {
            TaskDescriptor td = t.isTypeRequired() ? taskLoader.getDescriptor(t.getType()) : t.makeDefaultTaskDescriptor();
            if (td == null)
            {
                exception.add(t, "There is no task descriptor for " + t + ".");
            }
            else
            {
                t.setDescriptor(td);

                // Name clashes are found only among tasks that have a descriptor. The later task
                // replaces the earlier one in the map used for wiring.
                Task previous = taskMap.put(t.getName(), t);
                if (previous != null)
                {
                    exception.add(t, "Duplicate task descriptors with the name " + t.getName());
                }
            }
        }

        // Subtasks and wiring are processed only when no errors have been recorded yet. Because
        // the same exception can be shared between calls, errors left from an earlier call, or
        // from an earlier sibling's subtasks, stop this pass after descriptors are attached.
        if (exception.getErrors().isEmpty())
        {
            for (Task t : tasks)
            {
                if (t.getDescriptor() != null)
                {
                    // The order matters. The check methods attach descriptors and add inherited
                    // and default arguments. The wire methods then read those descriptors and wire
                    // the added arguments too.
                    checkProgram(t);
                    checkInputs(t);
                    checkOutputs(t);
                    checkArguments(t);
                }
            }

            // A task may take its variables from a task listed after it, so every task at this
            // level has its descriptors before any is wired.
            for (Task t : tasks)
            {
                if (t.getDescriptor() != null)
                {
                    try
                    {
                        // Preceding tasks are resolved here. The cycle check below relies on them,
                        // so it runs only after every task at this level has been wired.
                        t.getDependencies().wireDependencies(taskMap);
                    }
                    catch (NoSuchElementException e)
                    {
                        exception.add(t, e.getMessage());
                    }

                    wireDependencyInputs(t);
                    wireDependencyOutputs(t);
                    wireDependencyArguments(t);

                    t.checkAdditionalConfiguration(exception, applicationContext);
                    checkArgumentLoopTask(t);
                }
            }

            cyclicDependencyChecks(tasks);

            // Subtasks are validated only after every task at this level has been wired. Parent
            // variables, which may themselves come from a dependency or a parent, are therefore
            // already filled in when a subtask inherits from them.
            for (Task t : tasks)
            {
                if (t.getDescriptor() != null)
                {
                    // The stack holds the chain of enclosing tasks with the innermost on top.
                    // checkArguments and wireVariable search it from the top down, so the nearest
                    // parent that defines a name wins.
                    taskStack.push(t);
                    validateTasks(t.getTasks(), exception);
                    taskStack.pop();
                }
            }
        }
        
        exception = null;
    }

    
    /**
     * Each task is a start point with a fresh visited set, so a cycle is reported by each task on
     * it. For A and B depending on each other, starting at A adds the error to B, and starting at
     * B adds it to A. A task that depends on itself is reported against itself.
     */
    private void cyclicDependencyChecks(List<Task> tasks)
    {
        Set<String> encounteredTaskIds = new HashSet<String>();

        for (Task startPoint : tasks)
        {
            encounteredTaskIds.clear();
            encounteredTaskIds.add(startPoint.getName());

            cyclicDependencyCheck(startPoint.getName(), startPoint, encounteredTaskIds);
        }
    }


    /**
     * This is a depth-first walk over predecessors. The visited set stops revisits and keeps a
     * cycle that does not pass through startId from recursing forever. Only a cycle that returns
     * to startId is reported.
     */
    private void cyclicDependencyCheck(String startId, Task task, Set<String> encounteredTaskIds)
    {
        for (Task predecessor : task.getDependencies().getPrecedingTasks())
        {
            String id = predecessor.getName();

            if (id.equals(startId))
            {
                exception.add(task, "Cyclic dependency around task");
            }
            else if (! encounteredTaskIds.contains(id))
            {
                encounteredTaskIds.add(id);
                cyclicDependencyCheck(startId, predecessor, encounteredTaskIds);
            }
        }
    }


    private void checkProgram(Task t)
    {
        TaskDescriptor td = t.getDescriptor();
        Program p = td.getProgram();
        switch (p.getType())
        {
            case INBUILT:
                checkForJavaTask(t);
                break;

            case JAVA_CLASS:
                // An empty class name is reported here. checkForJavaTask skips empty names, so
                // that gives only one error. For INBUILT an empty name is not reported.
                if (StringUtils.isEmpty(p.getExecutable()))
                {
                    exception.add(t, "No class name set for execution.");
                }

                // If we're running a thing explicitly with this class, it has to be a JavaTask.
                // However for a standalone program, we don't really care.
                checkForJavaTask(t);
                break;

            case COMMAND_LINE:
                if (StringUtils.isEmpty(p.getExecutable()))
                {
                    exception.add(t, "No command line set for execution.");
                }
                break;
        }
    }


    private void checkForJavaTask(Task t)
    {
        TaskDescriptor td = t.getDescriptor();
        Program p = td.getProgram();

        String className = p.getExecutable();
        if (StringUtils.isNotEmpty(className))
        {
            try
            {
                // Class.forName loads and initialises the class, so its static initialisers run
                // during validation. Only a missing class or the wrong type is caught. Linkage and
                // initialiser errors propagate.
                Class.forName(className).asSubclass(JavaTask.class);
            }
            catch (ClassNotFoundException e)
            {
                exception.add(t, "Class specified cannot be found: " + className);
            }
            catch (ClassCastException e)
            {
                exception.add(t, "Class specified does not implement JavaTask: " + className);
            }
        }
    }


    private void checkInputs(Task t)
    {
        TaskDescriptor td = t.getDescriptor();

        Map<String, Input> implementations = new HashMap<String, Input>();
        // Inputs are keyed by name, so if two inputs share a name only the last is kept. The
        // descriptor below still goes to every input of that name.
        for (Input input : t.getInputs())
        {
            implementations.put(input.getName(), input);
        }

        Map<String, InputDescriptor> definitions = new HashMap<String, InputDescriptor>();
        for (InputDescriptor inputDesc : td.getInputs())
        {
            definitions.put(inputDesc.getName(), inputDesc);
        }

        // Check all the inputs specified in the pipeline configuration are
        // defined by the task definition.
        Iterator<Entry<String,Input>> inputIter = implementations.entrySet().iterator();
        while (inputIter.hasNext())
        {
            Entry<String,Input> entry = inputIter.next();
            if (definitions.containsKey(entry.getKey()))
            {
                // Connect the inputs from the pipeline configuration to the
                // corresponding entry in the task definition.
                t.getInput(entry.getKey()).forEach(input -> input.setDescriptor(definitions.get(entry.getKey())));

                // Remove from the definitions map. Once this loop is complete,
                // any remaining entries are not implemented.
                inputIter.remove();
                // Once the loop ends, definitions holds only the declared inputs that the
                // configuration did not supply.
                definitions.remove(entry.getKey());
            }
            else
            {
                // This input is not defined by the task definition.
                warnings.add(new PipelineConfigurationError(t, entry.getValue(),
                        "The input '" + entry.getKey() + "' is not defined by the corresponding task definition."));

                // Supply a dummy definition that we can attach information to where
                // it's needed later.
                InputDescriptor dummy = new InputDescriptor(entry.getKey());
                dummy.setDescription("Auto generated default descriptor for input \"" + entry.getKey() + "\"");
                t.getInput(entry.getKey()).forEach(input -> input.setDescriptor(dummy));
            }
        }

        // Now check for definitions that weren't implemented by the pipeline configuration.
        for (InputDescriptor def : definitions.values())
        {
            if (def.isRequired(IORequired.NICE))
            {
                exception.add(t, def, "Required input \"" + def.getName() + "\" is undefined.");
            }
        }
    }


    private void checkOutputs(Task t)
    {
        TaskDescriptor td = t.getDescriptor();
        int requiredOutputCount = 0;

        Map<String, Output> implementations = new HashMap<String, Output>();
        for (Output output : t.getOutputs())
        {
            implementations.put(output.getName(), output);
        }

        Map<String, OutputDescriptor> definitions = new HashMap<String, OutputDescriptor>();
        for (OutputDescriptor outputDesc : td.getOutputs())
        {
            definitions.put(outputDesc.getName(), outputDesc);

            if (outputDesc.isRequired(IORequired.NICE))
            {
                requiredOutputCount++;
            }
        }

        // Only outputs declared in the descriptor are counted. Configured outputs without a
        // declaration do not stop this warning.
        if (!t.isRunAlways() && requiredOutputCount == 0)
        {
            warnings.add(new PipelineConfigurationError(t,
                    "Task has no required outputs. This may result in the task not running when one would otherwise expect it to."));
        }

        Iterator<Entry<String,Output>> outputIter = implementations.entrySet().iterator();
        while (outputIter.hasNext())
        {
            Entry<String,Output> entry = outputIter.next();
            if (definitions.containsKey(entry.getKey()))
            {
                entry.getValue().setDescriptor(definitions.get(entry.getKey()));
                outputIter.remove();
                definitions.remove(entry.getKey());
            }
            else
            {
                warnings.add(new PipelineConfigurationError(t, entry.getValue(),
                        "The output '" + entry.getKey() + "' is not defined by the corresponding task definition."));

                OutputDescriptor dummy = new OutputDescriptor(entry.getKey());
                dummy.setDescription("Auto generated default descriptor for output \"" + entry.getKey() + "\"");
                entry.getValue().setDescriptor(dummy);
            }
        }

        // As with inputs, a missing declared output is an error only if it is required.
        for (OutputDescriptor def : definitions.values())
        {
            if (def.isRequired(IORequired.NICE))
            {
                exception.add(t, def, "Required output \"" + def.getName() + "\" is undefined.");
            }
        }
    }


    private void checkArguments(Task t)
    {
        TaskDescriptor td = t.getDescriptor();
        
        Map<String,Argument> implementations = new HashMap<String, Argument>();
        for (Argument argument : t.getArguments())
        {
            implementations.put(argument.getName(), argument);
        }

        Map<String,ArgumentDescriptor> definitions = new HashMap<String, ArgumentDescriptor>();
        for (ArgumentDescriptor argumentDesc : td.getArguments())
        {
            definitions.put(argumentDesc.getName(), argumentDesc);
        }

        Iterator<Entry<String,Argument>> argumentIter = implementations.entrySet().iterator();
        while (argumentIter.hasNext())
        {
            Entry<String,Argument> entry = argumentIter.next();
            if (definitions.containsKey(entry.getKey()))
            {
                entry.getValue().setDescriptor(definitions.get(entry.getKey()));
                argumentIter.remove();
                definitions.remove(entry.getKey());
            }
            else
            {
                warnings.add(new PipelineConfigurationError(t, entry.getValue(),
                        "The argument '" + entry.getKey() + "' is not defined by the corresponding task definition."));

                ArgumentDescriptor dummy = new ArgumentDescriptor(entry.getKey());
                dummy.setDescription("Auto generated default descriptor for argument \"" + entry.getKey() + "\"");
                entry.getValue().setDescriptor(dummy);
            }
        }

        Iterator<Entry<String,ArgumentDescriptor>> descriptorIter = definitions.entrySet().iterator();

        // Handle implicit inheritance.
        while (descriptorIter.hasNext())
        {
            ArgumentDescriptor def = descriptorIter.next().getValue();

            boolean inherited = false;
            // An undeclared descriptor argument is filled from the nearest enclosing task that has
            // an argument of the same name. The new argument records the parent and reference, and
            // wireDependencyArguments copies the value later.
            ListIterator<Task> parentIter = taskStack.listIterator(taskStack.size());
            while (! inherited && parentIter.hasPrevious())
            {
                Task parentTask = parentIter.previous();
                for (Argument parentArg : parentTask.getArguments())
                {
                    if (parentArg.getName().equals(def.getName()))
                    {
                        Argument newArg = new Argument(def.getName(), def);
                        newArg.setOrigin(VariableOrigin.INHERITED);
                        newArg.setDependency(parentTask.getName());
                        newArg.setReference(parentArg.getName());
                        
                        int argumentIndex = td.getArguments().indexOf(def);
                        assert argumentIndex >= 0 : "Argument descriptor " + def.getName() + " not found.";
                        // The new argument is placed at its descriptor position, capped at the
                        // list end. For descriptors [a, b, c] with only a present, inheriting c
                        // gives index min(2, 1) = 1, so the list becomes [a, c]. def came from
                        // td.getArguments(), so indexOf finds it.
                        t.getArguments().add(Math.min(argumentIndex, t.getArguments().size()), newArg);

                        inherited = true;

                        warnings.add(new PipelineConfigurationError(t, newArg,
                                "Implicitly inherited argument " + def.getName() + " value from parent task " + parentTask));

                        // Remove this from the definitions map so we don't report it as missing.
                        descriptorIter.remove();
                        break;
                    }
                }
            }
        }

        for (ArgumentDescriptor def : definitions.values())
        {
            // A required argument is an error even if its descriptor has a default. A non-required
            // argument with no default is left out entirely.
            if (def.isRequired())
            {
                exception.add(t, def, "Required argument \"" + def.getName() + "\" is undefined.");
            }
            else if (StringUtils.isNotEmpty(def.getDefault()))
            {
                // Set default value.
                Argument newArg = new Argument(def.getName(), def);
                // Giving it the VALUE origin makes wireVariable skip it, so the default is not
                // overwritten by wiring.
                newArg.setOrigin(VariableOrigin.VALUE);
                newArg.setValue(def.getDefault());

                int argumentIndex = td.getArguments().indexOf(def);
                assert argumentIndex >= 0 : "Argument descriptor " + def.getName() + " not found.";
                t.getArguments().add(Math.min(argumentIndex, t.getArguments().size()), newArg);

                warnings.add(new PipelineConfigurationError(t, newArg,
                        "Argument " + def.getName() + " set from its descriptor's default value."));
            }
        }
    }


    private void wireDependencyInputs(Task t)
    {
        for (Input input : t.getInputs())
        {
            wireVariable(t, input);
        }
    }


    private void wireDependencyOutputs(Task t)
    {
        for (Output output : t.getOutputs())
        {
            wireVariable(t, output);
        }
    }


    private void wireDependencyArguments(Task t)
    {
        for (Argument arg : t.getArguments())
        {
            wireVariable(t, arg);
        }
    }


    private void wireVariable(Task task, TaskVariable variable)
    {
        // A VALUE variable keeps its own value. Only DEPENDENCY and INHERITED variables are wired,
        // and any other origin passes through unchanged.
        if (variable.getOrigin() == VariableOrigin.VALUE)
        {
            // The variable has its own explicit value, so there's nothing to do.
            return;
        }

        Dependencies depends = task.getDependencies();

        Task originating = null;

        // The default reference is filled in before either origin branch, so lookups and messages
        // below always use the reference.
        if (StringUtils.isEmpty(variable.getReference()))
        {
            // All variables have a reference attribute for flexible binding but this can be omitted if
            // it's the same as the variable name.
            variable.setReference(variable.getName());
        }

        final String printableType = variable.getClassification().toString().toLowerCase();

        if (variable.getOrigin() == VariableOrigin.DEPENDENCY)
        {
            // Find the task on which we depend, and the named input, output or argument
            // that we require from the source of the dependency.
            String dependId = variable.getDependency();
            if (dependId == null)
            {
                // An unnamed dependency is allowed only when there is exactly one preceding task.
                // That task is used, with a warning. None or several preceding tasks is an error.
                switch (depends.getPrecedingTasks().size())
                {
                    case 0:
                        exception.add(task, variable, task + " has no precedent tasks, " +
                                "so cannot wire up " + printableType + " \"" + variable.getName() + "\".");
                        break;

                    case 1:
                        String capital = WordUtils.capitalize(printableType);
                        originating = depends.getPrecedingTasks().get(0);
                        warnings.add(new PipelineConfigurationError(task, variable, capital + " \"" + variable.getName() +
                                "\" has not specified its source dependency, so using the implied single dependency " + originating));
                        break;

                    default:
                        exception.add(task, variable, task + " has more than one dependency, " +
                                "so cannot wire up " + printableType + " \"" + variable.getName() + "\".");
                        break;
                }
            }
            else
            {
                originating = depends.getPrecedentTask(dependId);
                if (originating == null)
                {
                    exception.add(task, variable, task + " has no dependency on task " + dependId +
                            " (" + printableType + " \"" + variable.getName() + "\").");
                }
            }

            if (originating != null)
            {
                TaskVariableSet sourceSet = variable.getClassification();
                // An input normally takes its value from an output of the task it depends on.
                // Outputs and arguments are looked up in the same set as their own.
                if (variable.getClassification() == TaskVariableSet.INPUT)
                {
                    // Inputs are first looked for among the outputs of the other task.
                    sourceSet = TaskVariableSet.OUTPUT;
                }

                String sourcePrintableType = sourceSet.toString().toLowerCase();
                TaskVariable originatingVar = originating.getVariable(sourceSet, variable.getReference()).stream().findFirst().orElse(null);
                // Only an input falls back to the other task's inputs. The message then mentions
                // both sets, since both were searched.
                if (originatingVar == null && variable.getClassification() == TaskVariableSet.INPUT)
                {
                    // We can also wire inputs to inputs.
                    sourceSet = TaskVariableSet.INPUT;
                    sourcePrintableType = "input or output";
                    originatingVar = originating.getVariable(sourceSet, variable.getReference()).stream().findFirst().orElse(null);
                }
                if (originatingVar == null)
                {
                    exception.add(task, variable, originating + " does not specify the " +
                            sourcePrintableType + " \"" + variable.getReference() + "\", so wiring " +
                            task + " " + printableType + " \"" + variable.getName() + "\" to it will fail.");
                }
                else
                {
                    wireVariable(task, variable, originating, originatingVar);
                }
            }
        }

        if (variable.getOrigin() == VariableOrigin.INHERITED)
        {
            TaskVariable originatingVar = null;
            ListIterator<Task> parentIter = taskStack.listIterator(taskStack.size());
            // Parents are searched from the innermost outwards in the variable's own set, by
            // reference. The first parent that has the variable is used.
            while (originating == null && parentIter.hasPrevious())
            {
                Task parentTask = parentIter.previous();
                TaskVariable parentVar = parentTask.getVariable(variable.getClassification(), variable.getReference()).stream().findFirst().orElse(null);
                if (parentVar != null)
                {
                    originating = parentTask;
                    originatingVar = parentVar;
                }
            }

            if (originating == null)
            {
                exception.add(task, variable, "There is no " + printableType + " \"" + variable.getReference() +
                        "\" provided by any of the parent tasks of " + task.getName() + " for wiring up " +
                        printableType + " \"" + variable.getName() + "\".");
            }
            else
            {
                assert originatingVar != null;
                wireVariable(task, variable, originating, originatingVar);
            }
        }
    }


    private void wireVariable(Task task, TaskVariable variable, Task originating, TaskVariable originatingVar)
    {
        switch (variable.getClassification())
        {
            case INPUT:
            case OUTPUT:
                // These casts rely on checkInputs and checkOutputs having already given this
                // task's variables a descriptor, declared or generated.
                IODescriptor variableDesc = (IODescriptor) variable.getDescriptor();
                IODescriptor originatingVarDesc = (IODescriptor) originatingVar.getDescriptor();

                // Equal plurality always wires. An input that takes multiple files may also take a
                // single file. Any other mismatch is an error, including a single-file input fed
                // from multiple files and any output mismatch.
                if (variableDesc.getPlurality() == originatingVarDesc.getPlurality())
                {
                    copyValue(task, variable, originating, originatingVar);
                }
                else if (variable.getClassification() == TaskVariableSet.INPUT &&
                         variableDesc.getPlurality() == Fileset.MULTIPLE &&
                         originatingVarDesc.getPlurality() == Fileset.SINGLE)
                {
                    // We can supply a single file for a multiple plurality input.
                    copyValue(task, variable, originating, originatingVar);
                }
                else
                {
                    String message = "The {0} \"{1}\" on task \"{2}\" specifies {3} files while the {4} \"{5}\" on " +
                            "task \"{6}\" specifies {7} files, so wiring them together will fail.";

                    String text = MessageFormat.format(
                            message,
                            originatingVar.getClassification().toString().toLowerCase(),
                            originatingVar.getName(),
                            originating.getName(),
                            originatingVarDesc.getPlurality().name().toLowerCase(),
                            variable.getClassification().toString().toLowerCase(),
                            variable.getName(),
                            task.getName(),
                            variableDesc.getPlurality().name().toLowerCase());

                    exception.add(task, variable, text);
                }
                break;

            // Arguments have no plurality, so their value is copied without checks.
            case ARGUMENT:
                copyValue(task, variable, originating, originatingVar);
                break;
        }
    }


    private void copyValue(Task task, TaskVariable variable, Task originating, TaskVariable originatingVar)
    {
        // Fill in the information for this entry from the information in the
        // originating information.
        switch (variable.getClassification())
        {
            case INPUT:
                Input input = (Input) variable;
                switch (originatingVar.getClassification())
                {
                    // An input wired to another input takes its pattern type, ordering and source.
                    case INPUT:
                        Input originatingInput = (Input) originatingVar;
                        input.setPatternType(    originatingInput.getPatternType());
                        input.setOrdered(        originatingInput.isOrdered());
                        input.getAcquiredDefinitions().addAll(originatingInput.getAcquiredDefinitions());
                        break;

                    // An input wired to an output uses the output's destination as its source.
                    // Ordering is not copied in this case.
                    case OUTPUT:
                        Output originatingOutput = (Output) originatingVar;
                        input.setPatternType(originatingOutput.getPatternType());
                        input.getAcquiredDefinitions().addAll(originatingOutput.getAcquiredDefinitions());
                        break;

                    default:
                        // We should never get into this function with anything other than these two types.
                        break;
                }
                break;

            case OUTPUT:
                Output output = (Output) variable;
                Output originatingOutput = (Output) originatingVar;
                output.setPatternType(originatingOutput.getPatternType());
                output.getAcquiredDefinitions().addAll(originatingOutput.getAcquiredDefinitions());

                // The source output is marked as inherited, not the output being filled in.
                originatingOutput.setInherited();
                break;

            case ARGUMENT:
                variable.getAcquiredDefinitions().addAll(originatingVar.getAcquiredDefinitions());
                break;
        }

        if (logger.isDebugEnabled())
        {
            String printableType = variable.getClassification().toString().toLowerCase();
            String source = "eh?";
            switch (variable.getOrigin())
            {
                case DEPENDENCY:
                    source = "dependency";
                    break;
                case INHERITED:
                    source = "parent";
                    break;
            }

            logger.debug(task + " " + printableType + " \"" + variable.getName() +
                    "\" set to " + originatingVar.getValue() + " from " + source + " " + originating);
        }
    }


    private void checkArgumentLoopTask(Task t)
    {
        if (t instanceof ArgumentLoop)
        {
            ArgumentLoop loop = (ArgumentLoop) t;
            String argName = loop.getLoopArgumentName();
            String loopVar = loop.getLoopVar();

            if (StringUtils.isEmpty(argName))
            {
                exception.add(t, "ArgumentLoop loop argument is not defined.");
            }
            else
            {
                Argument arg = loop.getArgument(argName);
                if (arg == null)
                {
                    exception.add(t, "The loop argument '" + argName + "' is not defined in the task.");
                }
                else
                {
                    // A descriptor is always present here, because checkArguments gave every
                    // argument a declared or generated one.
                    ArgumentDescriptor argDesc = arg.getDescriptor();
                    ArgumentType type = argDesc.getType();
                    // A non-list loop argument is only a warning. It is treated as a
                    // single-element list.
                    if (!type.isList())
                    {
                        warnings.add(new PipelineConfigurationError(t, "Loop argument '" + arg.getName() +
                                "' is not a list type. It will be interpreted as a list with one element."));
                    }
                }
            }

            // The loop variable is checked regardless of the argument result, so both errors can
            // be reported together.
            if (StringUtils.isEmpty(loopVar))
            {
                exception.add(t, "ArgumentLoop loop variable is not defined.");
            }
        }
    }
    
}
