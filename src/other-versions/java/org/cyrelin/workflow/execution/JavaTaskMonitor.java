package org.cyrelin.workflow.execution;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.tasks.InputChecking;
import org.cyrelin.workflow.tasks.JavaTask;
import org.cyrelin.workflow.tasks.OutputChecking;
import org.cyrelin.workflow.util.CollectionChecks;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * Runs a pipeline task whose program is a Java class, creating one bean of that class per task
 * through the Spring context and passing inputs, outputs and arguments to it as bean properties.
 */
public class JavaTaskMonitor extends TaskMonitor
{
    private JavaTask executable;
    
    /**
     * Maps the short class name of an inbuilt task type to the name of the class that implements
     * it; read from the "inbuiltTaskClassRegistry" bean.
     */
    private Map<String, String> inbuiltClasses;
    
    private Log logger = LogFactory.getLog(JavaTaskMonitor.class);
    
    /**
     * Creates a monitor for a task implemented by a Java task class.
     * 
     * @param context the Spring application context used by this monitor.
     * @param config the pipeline configuration.
     * @param task the task to monitor.
     * @throws ExecutionException 
     */
    public JavaTaskMonitor(final ApplicationContext context, final PipelineConfig config, final Task task)
    throws ExecutionException
    {
        super(context, config, task);
        
        // The registry bean is checked so that every key and value is a String before it is used
        // as a map of class names.
        inbuiltClasses = CollectionChecks.check(
                context.getBean("inbuiltTaskClassRegistry", Map.class),
                String.class, String.class);
        
        TaskDescriptor td = task.getDescriptor();
        Program p = td.getProgram();
        String taskClass = p.getExecutable();
        
        // Command line programs are handled by another monitor, so only Java or inbuilt programs
        // should get here.
        assert p.getType() != ProgramType.COMMAND_LINE;
        // An inbuilt task may leave its executable empty, and the class is then looked up by the
        // short name of the task's own class; a task type with no registered class is an error.
        if (p.getType() == ProgramType.INBUILT && StringUtils.isEmpty(taskClass))
        {
            taskClass = inbuiltClasses.get(ClassUtils.getShortName(task.getClass()));
            if (taskClass == null)
                throw new ExecutionException(task, "There is no default implementation registered for inbuilt tasks of type " +
                                                   task.getClass().getName());
        }
        
        // If the task class is not registered with the bean factory, do so.
        // This allows all the autowiring etc. stuff to be done for us.
        createBeanDefinition(taskClass, context, config);
        
        // Each task instance gets its own instance of a task class.
        createInstanceOfTaskBean(taskClass, context, config);
    }

    /**
     * Creates a bean definition in the Spring context for the task class.
     * If a bean is already defined with that name, it does nothing.
     * Thus multiple instances of the same task class can exist in one
     * pipeline.
     * @param taskClass the name of the Java class for the task program.
     */
    protected void createBeanDefinition(String taskClass,
                                        ApplicationContext context,
                                        PipelineConfig config)
    throws ExecutionException
    {
        // The bean is named after the class name, so it is registered only the first time; later
        // tasks using the same class reuse the definition.
        if (!context.containsBeanDefinition(taskClass))
        {
            try
            {
                Class<?> clazz = Class.forName(taskClass);
                
                // clazz is probably a JavaTask. No problem: the create bean definition
                // doesn't care.
                
                AnnotatedGenericBeanDefinition springBeanDef = new AnnotatedGenericBeanDefinition(clazz);
                // Autowiring by name lets a task class get context beans through setters whose
                // names match bean names.
                springBeanDef.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_NAME);
                // Prototype scope is what gives each getBean call a new instance, so that two
                // tasks sharing a class never share state.
                springBeanDef.setScope("prototype");
                
                // Get the bean registry that all beans (including this one) will be defined in.
                // Then we set up the definition of the bean corresponding to the task we are
                // going to run.
                BeanDefinitionRegistry beanRegistry = (BeanDefinitionRegistry)((AbstractApplicationContext)context).getBeanFactory();
                // This cast needs the context to be an AbstractApplicationContext whose bean
                // factory is also a BeanDefinitionRegistry; either failure becomes a
                // ClassCastException, handled below.
                beanRegistry.registerBeanDefinition(taskClass, springBeanDef);
            }
            catch(ClassNotFoundException e)
            {
                throw new ExecutionException(task, "Cannot find task class " + taskClass +
                                                   " on the class path.");
            }
            catch(BeansException e)
            {
                throw new ExecutionException(task, "Cannot register a bean description for class " + taskClass,
                                             e);
            }
            catch(ClassCastException e)
            {
                // A ClassCastException may come from either cast, so the context type is checked
                // again to report which one failed.
                if (!(context instanceof AbstractApplicationContext))
                {
                    throw new ExecutionException(task, "The application context is not an AbstractApplicationContext: " +
                                                       context.getClass().getName());
                }
                else
                {
                    // This is desperately hypothetical. If something gets thrown here,
                    // it will indicate something weird going on.
                    throw new ExecutionException(task, "Bean factory does not implement BeanDefinitionRegistry.");
                }
            }
        }
    }
    
    /**
     * Creates a new instance of the task class bean for this task instance.
     * @param taskClass
     * @param context
     * @param config
     * @throws ExecutionException
     */
    protected void createInstanceOfTaskBean(String taskClass,
                                            ApplicationContext context,
                                            PipelineConfig config)
    throws ExecutionException
    {
        try
        {
            // A bean that is not a JavaTask is reported as such; any other Spring failure is
            // wrapped with its cause.
            executable = context.getBean(taskClass, JavaTask.class);
        }
        catch(BeanNotOfRequiredTypeException e)
        {
            throw new ExecutionException(task, taskClass +
                                               " does not implement the " + JavaTask.class.getName() +
                                               " interface.");
        }
        catch(BeansException e)
        {
            throw new ExecutionException(task, "Cannot instantiate a new bean of type " + taskClass,
                                         e);
        }
        
        // We set the Task. This is mostly for initialisation of defaults. It is not good practice
        // to rely on this in the execute() method. The TaskMonitor passed into execute() is the
        // means by which the Task is passed in.
        try
        {
            // BeanUtils only reports an IllegalAccessException when the property cannot be
            // accessed, so that case is logged and setup goes on; an exception thrown by the
            // setter itself stops setup.
            BeanUtils.setProperty(executable, "task", task);
        }
        catch(IllegalAccessException e)
        {
            logger.debug("The executable " + executable.getClass().getName() +
                         " does not provide a setTask(Task) method, so no Task has been set on it.");
        }
        catch(InvocationTargetException e)
        {
            throw new ExecutionException(task, "Exception while setting the \"task\" property on the instance of " +
                                               taskClass,
                                         e.getTargetException());
        }

        // We set the PipelineConfiguration.
        // This can be used as a setting for defaults, if required.
        try
        {
            // As with "task", the "configuration" setter is optional, but if the setter fails,
            // setup stops.
            BeanUtils.setProperty(executable, "configuration", config);
        }
        catch(IllegalAccessException e)
        {
            logger.debug("The executable " + executable.getClass().getName() +
                        " does not provide a setConfiguration(PipelineConfiguration) method," +
                        " so no PipelineConfiguration has been set on it.");
        }
        catch(InvocationTargetException e)
        {
            throw new ExecutionException(task, "Exception while setting the \"configuration\" property on the instance of " +
                                               taskClass,
                                         e.getTargetException());
        }
        
        // The prepare() method can be used to do anything before the inputs and outputs are set
        // on the task class instance.
        try
        {
            // prepare() is called after task and configuration are set but before
            // prepareInputsAndOutputs assigns inputs and outputs, so it can rely on the first two
            // but not on the rest.
            executable.prepare(this);
        }
        catch(Exception e)
        {
            throw new ExecutionException(task, "Exception while preparing the instance of " +
                                               taskClass,
                                         e);
        }
    }
    
    /**
     * Uses the maps filled by the superclass to set each argument, input and output as a property
     * with the same name on the task bean.
     */
    @Override
    public void prepareInputsAndOutputs() throws ExecutionException
    {
        // The constructor must have created the bean before this is called.
        assert executable != null : "executable is not yet set";
        // The superclass call must run first, as it fills the arguments, inputs and outputs maps
        // read below.
        super.prepareInputsAndOutputs();
        
        TaskDescriptor td = task.getDescriptor();
        Program p = td.getProgram();
        String taskClass = p.getExecutable();
        
        // Task runner objects just get the inputs and outputs set as standard Java properties.
        
        for(Argument arg : task.getArguments())
        {
            try
            {
                // A missing value is passed as null; an inaccessible setter fails the task, unlike
                // the optional "task" and "configuration" properties.
                BeanUtils.setProperty(executable, arg.getName(), arguments.get(arg.getName()));
            }
            catch(IllegalAccessException e)
            {
                throw new ExecutionException(task, "Cannot access the setter for the property \"" +
                                                   arg.getName() +
                                                   "\" on " +
                                                   taskClass);
            }
            catch(InvocationTargetException e)
            {
                throw new ExecutionException(task, "Exception while setting the property \"" +
                                                   arg.getName() +
                                                   "\" on the instance of " +
                                                   taskClass,
                                             e.getTargetException());
            }
        }
        
        for(Input id : task.getInputs())
        {
            try
            {
                BeanUtils.setProperty(executable, id.getName(), inputs.get(id.getName()));
            }
            catch(IllegalAccessException e)
            {
                throw new ExecutionException(task, "Cannot access the setter for the input \"" +
                                                   id.getName() +
                                                   "\" on " +
                                                   taskClass);
            }
            catch(InvocationTargetException e)
            {
                throw new ExecutionException(task, "Exception while setting the input \"" +
                                                   id.getName() +
                                                   "\" on the instance of " +
                                                   taskClass,
                                             e.getTargetException());
            }
        }

        for(Output od : task.getOutputs())
        {
            try
            {
                BeanUtils.setProperty(executable, od.getName(), outputs.get(od.getName()));
            }
            catch(IllegalAccessException e)
            {
                throw new ExecutionException(task, "Cannot access the setter for the output \"" +
                                                   od.getName() +
                                                   "\" on " +
                                                   taskClass);
            }
            catch(InvocationTargetException e)
            {
                throw new ExecutionException(task, "Exception while setting the output \"" +
                                                   od.getName() +
                                                   "\" on the instance of " +
                                                   taskClass,
                                             e.getTargetException());
            }
        }
    }
    
    @Override
    protected TestForSuccessResult testForSuccess()
    {
        // Success needs both the overall flag and no failure recorded, for example by fail() in
        // run().
        boolean success = overallSuccess && !hasFailure();
        
        return success ? TestForSuccessResult.SUCCESS : TestForSuccessResult.FAILURE;
    }

    @Override
    public <T> T getProperty(String name, Class<T> clazz)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        // The bean property must exist; if there is no readable descriptor, the call below that
        // dereferences it fails.
        PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(executable, name);
        
        Class<?> descriptorClass = descriptor.getPropertyType();
        // The check is that the requested class can accept the property type, not the reverse.
        // Asking for an Object from a String property passes, but asking for a String from an
        // Object property throws.
        if (!clazz.isAssignableFrom(descriptorClass))
            throw new ClassCastException("Error getting property \"" + name + "\" on " +
                                         executable.getClass().getName() +
                                         ": cannot assign a " +
                                         descriptorClass.getName() +
                                         " as a " +
                                         clazz.getName());
        
        // It is safe to do this cast because Java uses type erasure with Generics,
        // and we know the cast must be correct because of the above test.
        
        @SuppressWarnings("unchecked")
        T result = (T)PropertyUtils.getProperty(executable, name);
        
        return result;
    }

    @Override
    public void run()
    {
        // A monitor runs its task once; running, complete or finalised monitors only log an error.
        switch(getStatus())
        {
        case RUNNING:
        case COMPLETE:
        case FINALISED:
            logger.error("Cannot re-run a Java task monitor. State is " + getStatus());
            break;
            
        default:
            try
            {
                // Any throwable from execute() is recorded through fail(), and the status ends as
                // COMPLETE whether or not it failed, so success is decided only by
                // testForSuccess().
                setStatus(ExecutionStatus.RUNNING);
                executable.execute(this);
            }
            catch(Throwable e)
            {
                fail(e);
            }
            finally
            {
                setStatus(ExecutionStatus.COMPLETE);
            }
            break;
        }
    }
    
    /*************************************************************************************/
    
    /**
     * Input checking.
     */

    @Override
    public boolean inputsCorrect()
    {
        // A task class that implements InputChecking replaces the standard input checks; otherwise
        // the superclass applies them.
        if (executable instanceof InputChecking)
            return ((InputChecking)executable).inputsCorrect(this);
        else
            return super.inputsCorrect();
    }

    @Override
    public void getIncorrectInputs(boolean requiredOnly, IncorrectInputsException exception)
    {
        if (executable instanceof InputChecking)
            ((InputChecking)executable).getIncorrectInputs(this, requiredOnly, exception);
        else
            super.getIncorrectInputs(requiredOnly, exception);
    }

    /**
     * Output checking.
     */

    @Override
    public boolean outputsCorrect()
    {
        // A task class that implements OutputChecking replaces the standard output checks;
        // otherwise the superclass applies them.
        if (executable instanceof OutputChecking)
            return ((OutputChecking)executable).outputsCorrect(this);
        else
            return super.outputsCorrect();
    }

    @Override
    public void getIncorrectOutputs(IncorrectOutputsException exception)
    {
        if (executable instanceof OutputChecking)
            ((OutputChecking)executable).getIncorrectOutputs(this, exception);
        else
            super.getIncorrectOutputs(exception);
    }
}
