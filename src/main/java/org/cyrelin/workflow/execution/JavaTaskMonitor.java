package org.cyrelin.workflow.execution;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean2;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.tasks.InputChecking;
import org.cyrelin.workflow.tasks.JavaTask;
import org.cyrelin.workflow.tasks.OutputChecking;
import org.cyrelin.common.collections.CollectionChecks;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * TaskMonitor implementation which runs pipeline tasks within Pipeline.
 */
public class JavaTaskMonitor extends TaskMonitor implements ApplicationContextAware {

	/**
	 * Logging.
	 */
	protected Logger logger = LoggerFactory.getLogger(JavaTaskMonitor.class);

	/**
	 * The Spring application context.
	 */
	protected ConfigurableApplicationContext context;

	/**
	 * The bean definition registry to register our beans with.
	 */
	private BeanDefinitionRegistry beanRegistry;

	/**
	 * The instance of the object which will run the task.
	 */
	private JavaTask executable;

	/**
	 * The names of executable classes within Pipeline
	 * for different inbuilt tasks. This is a map of
	 * &lt;class name, full class name&gt;
	 */
	private Map<String,String> inbuiltClasses;

	/**
	 * Property utilities used to access properties on the task instances.
	 */
	private static PropertyUtilsBean propertyUtils = new PropertyUtilsBean();

	/**
	 * Bean utilities used to set converted properties on the task instances.
	 */
	private static BeanUtilsBean beanUtils = new BeanUtilsBean(new ConvertUtilsBean2(), JavaTaskMonitor.propertyUtils);

	/**
	 * Sets the names of executable classes within Pipeline
	 * for different inbuilt tasks.
	 */
	@Required
	public void setInbuiltClasses(Map<?,?> inbuiltClasses) {
		this.inbuiltClasses = CollectionChecks.check(inbuiltClasses, String.class, String.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		try {
			// Both casts fail at bean creation time, so the rest of the class can rely on context
			// and beanRegistry being usable.
			context = (ConfigurableApplicationContext) applicationContext;
		}
		catch (ClassCastException e) {
			throw new BeanInstantiationException(
					getClass(),
					"The application context is not a ConfigurableApplicationContext.");
		}
		try {
			beanRegistry = (BeanDefinitionRegistry) context.getBeanFactory();
		}
		catch (ClassCastException e) {
			throw new BeanInstantiationException(
					getClass(),
					"The application context's bean factory is not a BeanDefinitionRegistry.");
		}
	}

	@Override
	protected void configure() throws ExecutionException {

		super.configure();

		TaskDescriptor td = task.getDescriptor();
		Program p = td.getProgram();
		String taskClass = p.getExecutable();

		// This monitor only runs code in-process. Command-line and external Java programs reaching
		// it is a wiring error, not a task error.
		switch (p.getType()) {
			case COMMAND_LINE:
			case EXTERNAL_JAVA:
				throw new AssertionError("Program type of " + td.getName()
						+ " is " + p.getType() + ", which is not allowed.");
			case INBUILT:
				// An inbuilt task with no explicit executable falls back to a default keyed by the
				// short name of the task object's class, e.g. a task of class a.b.SortTask looks
				// up "SortTask".
				if (StringUtils.isEmpty(taskClass)) {
					taskClass = inbuiltClasses.get(
							ClassUtils.getShortName(task.getClass()));
					if (taskClass == null) {
						throw new ExecutionException(task, "There is no default implementation registered for inbuilt tasks of type "
								+ task.getClass().getName());
					}
				}
				break;
			default:
				break;
		}

		// Add a bean for the task class.
		createBeanDefinition(taskClass);

		// Create the task instance.
		createInstanceOfTaskBean(taskClass);
	}

	/**
	 * Create a bean of the given class.
	 * @param taskClass The class to create the bean for.
	 * @throws ExecutionException if the class cannot be found or registered.
	 */
	protected void createBeanDefinition(String taskClass) throws ExecutionException {
		// Monitors can configure concurrently and share one context. Locking makes the check and
		// the registration a single step, so a class is registered once.
		synchronized(context) {
			if (!context.containsBeanDefinition(taskClass)) {
				try {
					// The bean name is the fully qualified class name, so the same string is used
					// for lookup in createInstanceOfTaskBean.
					Class<?> clazz = Class.forName(taskClass);

					AnnotatedGenericBeanDefinition springBeanDef =
							new AnnotatedGenericBeanDefinition(clazz);
					// Setters whose property names match bean names in the context are filled in
					// by Spring.
					springBeanDef.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_NAME);
					// Prototype scope: each monitor gets its own task instance, because arguments,
					// inputs and outputs are set on it per task.
					springBeanDef.setScope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE);

					beanRegistry.registerBeanDefinition(taskClass, springBeanDef);
				}
				catch (ClassNotFoundException e) {
					throw new ExecutionException(task, "Cannot find task class "
							+ taskClass + " on the class path.");
				}
				catch (BeansException e) {
					throw new ExecutionException(task, "Cannot register a bean description for class "
							+ taskClass, e);
				}
			}
		}
	}

	/**
	 * Create a new instance of the task bean, give it the task and
	 * configuration, and prepare it.
	 *
	 * @param taskClass The bean name of the task class.
	 * @throws ExecutionException if the instance cannot be created or prepared.
	 */
	protected void createInstanceOfTaskBean(String taskClass) throws ExecutionException {
		try {
			// BeanNotOfRequiredTypeException is a BeansException, so it must be caught first to
			// get the specific message.
			executable = context.getBean(taskClass, JavaTask.class);
		}
		catch (BeanNotOfRequiredTypeException e) {
			throw new ExecutionException(task, taskClass
					+ " does not implement the "
					+ JavaTask.class.getName()
					+ " interface.");
		}
		catch (BeansException e) {
			throw new ExecutionException(task, "Cannot instantiate a new bean of type " + taskClass, e);
		}

		try {
			// The task and configuration are set before prepare() so that prepare() can use them.
			beanUtils.setProperty(executable, "task", task);
		}
		catch (IllegalAccessException e) {
			// Tasks needn't recognise the setTask() method,
			// this isn't an error now.
			logger.debug("The executable " + executable.getClass().getName()
					+ " does not provide a setTask(Task)"
					+ " method, so no Task has been set on it.");
		}
		catch (InvocationTargetException e) {
			throw new ExecutionException(task,
					"Exception while setting the \"task\" property on the instance of "
					+ taskClass, e.getTargetException());
		}

		try {
			beanUtils.setProperty(executable, "configuration", pipelineConfig);
		}
		catch (IllegalAccessException e) {
			// Tasks needn't recognise the setConfiguration() method,
			// this isn't an error now.
			logger.debug("The executable " + executable.getClass().getName()
					+ " does not provide a setConfiguration(PipelineConfiguration)"
					+ " method, so no PipelineConfiguration has been set on it.");
		}
		catch (InvocationTargetException e) {
			throw new ExecutionException(task,
					"Exception while setting the \"configuration\" property on the instance of "
					+ taskClass, e.getTargetException());
		}

		try {
			// Any exception from prepare() is wrapped, so configure() fails with an
			// ExecutionException only.
			executable.prepare(this);
		}
		catch (Exception e) {
			throw new ExecutionException(task,
					"Exception while preparing the instance of "
					+ taskClass, e);
		}
	}

	@Override
	public void prepareInputsAndOutputs() throws ExecutionException {

		// configure() must have run first, since it creates the executable.
		if (executable == null) {
			throw new IllegalStateException("executable is not yet set");
		}

		super.prepareInputsAndOutputs();

		TaskDescriptor td = task.getDescriptor();
		Program p = td.getProgram();
		String taskClass = p.getExecutable();

		for (Argument arg : task.getArguments()) {
			Object argValue = arguments.get(arg.getName());
			try {
				// BeanUtils converts the argument value to the setter's declared type, e.g. a
				// String "5" to an int property.
				beanUtils.setProperty(executable, arg.getName(), argValue);
			}
			catch (IllegalAccessException e) {
				throw new ExecutionException(task,
						"Cannot access the setter for the property \""
						+ arg.getName() + "\" on " + taskClass);
			}
			catch (InvocationTargetException e) {
				throw new ExecutionException(task,
						"Exception while setting the property \""
						+ arg.getName() + "\" on the instance of "
						+ taskClass, e.getTargetException());
			}
			catch (ConversionException e) {
				throw new ExecutionException(task,
						"Cannot convert a " + ClassUtils.getShortName(argValue.getClass()) + " for the argument '" + arg.getName() + "':",
						e);
			}
		}

		for (Input id : task.getInputs()) {
			File[] files = inputs.get(id.getName());
			try {
				try {
					// Converting an empty File[] to a non-array property type fails with "No value
					// specified for". For zero files the property is then set to null directly,
					// bypassing conversion. NoSuchMethodException can only come from that direct
					// set.
					beanUtils.setProperty(executable, id.getName(), files);
				}
				catch (ConversionException e) {
					if (e.getMessage().startsWith("No value specified for")
					&& files.length == 0) {
						// No files: set the property to null instead.
						propertyUtils.setProperty(executable, id.getName(), null);
					}
					else {
						// Otherwise it's not our problem (but it probably will be).
						throw e;
					}
				}
			}
			catch (IllegalAccessException e) {
				throw new ExecutionException(task,
						"Cannot access the setter for the input \""
						+ id.getName() + "\" on " + taskClass);
			}
			catch (NoSuchMethodException e) {
				throw new ExecutionException(task,
						"There is no setter method for the input \""
						+ id.getName() + "\" on " + taskClass);
			}
			catch (InvocationTargetException e) {
				throw new ExecutionException(task,
						"Exception while setting the input \""
						+ id.getName() + "\" on the instance of "
						+ taskClass, e.getTargetException());
			}
			catch (ConversionException e) {
				throw new ExecutionException(task,
						"Cannot convert a file array for the input '" + id.getName() + "':",
						e);
			}
		}

		for (Output od : task.getOutputs()) {
			File[] files = outputs.get(od.getName());
			try {
				try {
					// Same empty-array handling as for inputs above.
					beanUtils.setProperty(executable, od.getName(), files);
				}
				catch (ConversionException e) {
					if (e.getMessage().startsWith("No value specified for")
					&& files.length == 0) {
						// No files: set the property to null instead.
						propertyUtils.setProperty(executable, od.getName(), null);
					}
					else {
						// Otherwise it's not our problem (but it probably will be).
						throw e;
					}
				}
			}
			catch (IllegalAccessException e) {
				throw new ExecutionException(task,
						"Cannot access the setter for the output \""
						+ od.getName() + "\" on " + taskClass);
			}
			catch (NoSuchMethodException e) {
				throw new ExecutionException(task,
						"There is no setter method for the output \""
						+ od.getName() + "\" on " + taskClass);
			}
			catch (InvocationTargetException e) {
				throw new ExecutionException(task,
						"Exception while setting the output \""
						+ od.getName() + "\" on the instance of "
						+ taskClass, e.getTargetException());
			}
			catch (ConversionException e) {
				throw new ExecutionException(task,
						"Cannot convert a file array for the output '" + od.getName() + "':",
						e);
			}
		}
	}

	@Override
	protected TestForSuccessResult testForSuccess() {
		// Success needs both the overall flag and no recorded failure.
		boolean success = overallSuccess && !hasFailure();
		return success ? TestForSuccessResult.SUCCESS :
			TestForSuccessResult.FAILURE;
	}

	/**
	 * Fetch a property from the Java task that we are asking to perform the work,
	 * and return it typed.
	 *
	 * @param name The name of the property.
	 * @param clazz The Java class to assign the result to.
	 * @return The value of the property.
	 * @throws NoSuchMethodException Thrown if there is no getter method or public property.
	 * @throws IllegalAccessException Thrown if there is no getter method and the property is not public.
	 * @throws InvocationTargetException Thrown if the property getter threw an exception.
	 * @throws ClassCastException Thrown if the property object cannot be coerced to the given class.
	 */
	@Override
	public <T> T getProperty(String name, Class<T> clazz)
	throws NoSuchMethodException, IllegalAccessException,
	InvocationTargetException
	{
		PropertyDescriptor descriptor =
				propertyUtils.getPropertyDescriptor(executable, name);
		if (descriptor == null) {
			throw new NoSuchMethodException("Unknown property \"" + name + "\" on "
					+ executable.getClass().getName());
		}
		Class<?> descriptorClass = descriptor.getPropertyType();

		// Passes when the requested class is the property's declared type or a supertype of it.
		// For example, a String property can be read as Object, but a property of type Object
		// cannot be read as String.
		if (!clazz.isAssignableFrom(descriptorClass)) {
			throw new ClassCastException("Error getting property \""
					+ name + "\" on " + executable.getClass().getName()
					+ ": cannot assign a " + descriptorClass.getName()
					+ " as a " + clazz.getName());
		}

		return (T) propertyUtils.getProperty(executable, name);
	}

	@Override
	public void run() {
		// A monitor runs at most once. A second call is only logged, and the status is left
		// unchanged.
		switch (getStatus()) {
			case RUNNING:
			case COMPLETE:
			case FINALISED:
				logger.error("Cannot re-run a Java task monitor. State is " + getStatus());
				break;
			default:
				try {
					File temp = getConfiguration().getTemporaryDirectory();
					// Every pipeline configuration must have a temporary directory property.
					assert temp != null : "No temporary directory set.";

					// Make sure that the temporary directory is ready for reading and writing.
					if (!temp.exists()) {
						// This need not be an error, other lines may be running simultaneously.
						boolean ok = temp.mkdir();
						// mkdir can fail because another thread created the directory first, so
						// existence is checked again before treating it as an error.
						if (!ok) {
							// Verify that the temporary directory exists now.
							// If it doesn't... something's gone wrong.
							if (!temp.isDirectory()) {
								throw new IOException("Could not create temporary directory "
										+ temp.getAbsolutePath());
							}
						}
					}
					else {
						if (!temp.isDirectory()) {
							throw new IOException("Temporary directory " + temp.getAbsolutePath()
									+ " is not a directory.");
						}
					}
					if (!temp.canRead()) {
						throw new IOException("Cannot read temporary directory "
								+ temp.getAbsolutePath());
					}
					if (!temp.canWrite()) {
						throw new IOException("Cannot write to temporary directory "
								+ temp.getAbsolutePath());
					}

					// RUNNING is set only after the directory checks. A failure before this point
					// still passes through fail() and ends as COMPLETE.
					setStatus(ExecutionStatus.RUNNING);

					executable.execute(this);
				}
				catch (Throwable e) {
					// Throwable is caught so Errors and assertion failures are recorded as the
					// task's failure instead of escaping the running thread.
					fail(e);
				}
				finally {
					// Always COMPLETE, whether or not the task failed. Success is judged
					// separately by testForSuccess().
					setStatus(ExecutionStatus.COMPLETE);
				}
		}
	}

	@Override
	public boolean inputsCorrect(IORequired minimumRequired) {
		// A task can supply its own input checks by implementing InputChecking. Otherwise the
		// monitor's default checks apply.
		if (executable instanceof InputChecking) {
			return ((InputChecking) executable).inputsCorrect(this, minimumRequired);
		}
		else {
			return super.inputsCorrect(minimumRequired);
		}
	}

	@Override
	public void getIncorrectInputs(IORequired minimumRequired,
			IncorrectInputsException exception) {
		if (executable instanceof InputChecking) {
			((InputChecking) executable).getIncorrectInputs(this, minimumRequired,
					exception);
		}
		else {
			super.getIncorrectInputs(minimumRequired, exception);
		}
	}

	@Override
	public boolean outputsCorrect(IORequired minimumRequired) {
		if (executable instanceof OutputChecking) {
			return ((OutputChecking) executable).outputsCorrect(this, minimumRequired);
		}
		else {
			return super.outputsCorrect(minimumRequired);
		}
	}

	@Override
	public void getIncorrectOutputs(IORequired minimumRequired,
			IncorrectOutputsException exception) {
		if (executable instanceof OutputChecking) {
			((OutputChecking) executable).getIncorrectOutputs(this, minimumRequired,
					exception);
		}
		else {
			super.getIncorrectOutputs(minimumRequired, exception);
		}
	}


}
