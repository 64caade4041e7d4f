/*
 * Runs pipeline tasks and passes pipeline and task lifecycle events to notification listeners;
 * concrete subclasses supply the per-task process and its execution. When registered with a
 * pipeline loader, the initial pipeline load fixes the job output directory and builds the
 * listener list from Spring-configured listeners plus those named in the pipeline metadata.
 * pipelineStarting creates that directory and then informs the listeners. runTask prepares a task
 * on a cloned config, then either marks it finalised when its outputs already exist or executes
 * it. Task threads are tracked in a list that also serves as the lock, so callers can block until
 * the list is empty.
 */
package org.cyrelin.workflow.execution;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoadedEvent;
import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.commandline.CommandLineOptions;
import org.cyrelin.workflow.commandline.CommandLineOptionsListener;
import org.cyrelin.workflow.logging.CentralTaskLogger;
import org.cyrelin.workflow.notification.NotificationConfigurationException;
import org.cyrelin.workflow.notification.NotificationListener;
import org.cyrelin.workflow.notification.NotificationListenerReceiver;
import org.cyrelin.workflow.util.CleanUpUtils;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.Notification;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Abstract: subclasses provide prepareProcess and the execution step used by runTask, and may
 * override the more* hooks to act after the listeners have been notified.
 */
public abstract class TaskRunnerImpl implements TaskRunner, CommandLineOptionsListener, ApplicationContextAware
{
    protected static final String JOB_DELAY_CONFIG_VAR = "jobDelay";
    protected static final String OUTPUT_DIR_CONFIG_VAR = "outputDirectory";

    /**
     * Uses getClass() rather than a fixed class, so log entries carry the concrete subclass's
     * name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    
    protected ApplicationContext applicationContext;
    
    @Autowired @Qualifier("centralLogger")
    protected CentralTaskLogger centralLogger;
    
    /**
     * Threads currently running tasks; the list is also the monitor for wait/notify, so every
     * access synchronizes on it.
     */
    private List<Thread>				taskThreads   = new LinkedList<>();
    /**
     * Looked up from the context on first use and cached afterwards.
     */
    private TaskRunner                  primaryTaskRunner;
    /**
     * Starts as an empty list so prepareNotificationListeners can always addAll; the setter
     * ignores null.
     */
    private Collection<NotificationListener> configuredListeners = Collections.emptyList();
    /**
     * Rebuilt on each initial pipeline load: configured listeners first, then metadata listeners
     * in metadata order, but only those that configured without error.
     */
    private List<NotificationListener>	notificationListeners = new LinkedList<>();
    /**
     * Null until set; getJobOutputDirectory then falls back to the config's temporary directory.
     */
    private File 						jobOutputDirectory;
    /**
     * Null means no delay was given; once set, it always lies between 0 and 60.
     */
    private Integer						jobDelayTime;
    /**
     * True by default; the never-delete command-line option turns off pipeline clean-ups.
     */
    private boolean						performCleanUps = true;
    
    @SuppressWarnings("unchecked")
    @Autowired @Qualifier("javaTaskMonitor")
    private ObjectFactory<JavaTaskMonitor> javaTaskMonitorFactory;
    
    // Groovy task monitor is optional. If it's not present, Groovy tasks will not work.
    private ObjectFactory<TaskMonitor> groovyTaskMonitorFactory;
    
    protected TaskRunnerImpl() { }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        
        // Look for the optional groovy task monitor.
        
        try {
            // Groovy support is optional: if the bean is absent, the field stays null and
            // getGroovyTaskMonitor throws an ExecutionException instead of creating a monitor.
            groovyTaskMonitorFactory = applicationContext.getBean("groovyTaskMonitorFactory", ObjectFactory.class);
        } catch (NoSuchBeanDefinitionException e) {
            // If this happens, then groovy is not configured.
        }
    }
    
    /**
     * Synchronized so that concurrent first calls perform one lookup; fails fast if called before
     * the context has been injected.
     */
    protected synchronized TaskRunner getPrimaryTaskRunner() {
        if (applicationContext == null)
            throw new IllegalStateException("Trying to get the primary task runner before Spring initialisation has finished.");
        if (primaryTaskRunner == null) {
            primaryTaskRunner = applicationContext.getBean("taskRunner", TaskRunner.class);
        }
        return primaryTaskRunner;
    }

    
    /**
     * Registers this runner so pipelineLoaded is called; a null loader is ignored.
     */
    public void setPipelineLoader(PipelineLoader pipelineLoader) {
        if (pipelineLoader != null) {
            pipelineLoader.addListener(this);
        }
    }
    
    public void setConfiguredListeners(Collection<NotificationListener> configuredListeners) {
        if (configuredListeners != null) {
            this.configuredListeners = configuredListeners;
        }
    }

    protected File getJobOutputDirectory(PipelineConfig config) {
        if (config == null)
            throw new IllegalArgumentException("config cannot be null");
        // For example, when no directory was set, the config's temporary directory is returned,
        // and that may itself be null.
        return jobOutputDirectory != null ? jobOutputDirectory : config.getTemporaryDirectory();
    }
    
    protected void setJobOutputDirectory(File dir) {
    	jobOutputDirectory = dir;
    }
    
    /**
     * Does nothing and logs nothing when there is no directory. An existing path must be a
     * writable directory; otherwise mkdirs creates it along with any missing parents.
     */
    protected void createJobOutputDirectory(PipelineConfig config) throws IOException {
        File outputDir = getJobOutputDirectory(config);
        
        if (outputDir != null) {
            if (outputDir.exists()) {
                if (!outputDir.isDirectory())
                    throw new IOException("Output directory " + outputDir.getAbsolutePath() + " is not a directory.");
                if (!outputDir.canWrite())
                    throw new IOException("Cannot write to output directory " + outputDir.getAbsolutePath());
            }
            else {
                boolean ok = outputDir.mkdirs();
                
                if (!ok)
                    throw new IOException("Could not create output directory " + outputDir.getAbsolutePath());
            }
            
            logger.info("Output directory set to " + outputDir.getAbsolutePath());
        }
    }
    
    public boolean isJobDelayTimeSet() {
    	return jobDelayTime != null;
    }

    public Integer getJobDelayTime() {
    	return jobDelayTime;
    }

    /**
     * A null time leaves the previous value unchanged. Values are truncated by intValue and then
     * clamped: -5 becomes 0, 90 becomes 60, 30.7 becomes 30.
     */
    protected void setJobDelayTime(Number time) {
        if (time != null) {
            int secs = time.intValue();
            
            if (secs < 0) {
                logger.warn("A negative value for the job delay time is not allowed. Defaulting to zero (no delay).");
                secs = 0;
            }
            else if (secs > 60) {
                logger.warn("A job delay time of more than a minute is unnecessary in local mode. Defaulting to one minute.");
                secs = 60;
            }
            
            jobDelayTime = secs;
            
            if (secs == 0)
                logger.info("Running with no delay on job completion.");
            else
                logger.info("Running with a delay of {} seconds after job completion.", jobDelayTime);
        }
    }
    
    // Methods from CommandLineOptionsListener
    
    @Override
    public void commandLineOptionsParsed(CommandLineOptions options) {
        // Clean-ups are on unless the option is present.
        performCleanUps = ! options.hasOption("never-delete");
    }
    

    // Methods from PipelineLoaderListener
    
    @Override
    public synchronized void pipelineLoaded(PipelineLoadedEvent event) throws Exception {
        
        // Only the initial pipeline sets the output directory and listeners, so later loads keep
        // what the first load chose.
        if (event.isInitialPipeline()) {
            
            PipelineConfig config = event.getConfig();
            File outputDir = config.getTemporaryDirectory();
            String path = config.getMetaData().getJobOutputDirectory();
            
            // A blank metadata path keeps the temporary directory; otherwise the path is first
            // formatted by the config before it is used.
            if (StringUtils.isNotBlank(path)) {
                path = config.formatString(path);
                outputDir = new File(path);
            }
            
            setJobOutputDirectory(outputDir);
            
            prepareNotificationListeners(event.getConfig().getMetaData());
        }
    }
    
    /**
     * Clearing first keeps repeated calls from adding duplicate listeners. A listener that cannot
     * be found, fetched or configured is logged and left out, while the rest continue.
     */
    protected void prepareNotificationListeners(MetaData metaData) {
        notificationListeners.clear();
        notificationListeners.addAll(configuredListeners);
        
        // Iterate over the notification listeners, get and configure them.
        
        for (Notification n : metaData.getNotifications()) {
            NotificationListenerReceiver listener = null;
            // The bean name is the notification type plus a fixed suffix: type "email" looks up
            // "emailNotificationBean".
            String longName = n.getType() + "NotificationBean";
            
            try {
                listener = applicationContext.getBean(longName, NotificationListenerReceiver.class);
            }
            catch (NoSuchBeanDefinitionException e) {
                logger.error("Cannot locate a NotificationListener with the bean name '" + longName + "'.");
            }
            catch (BeansException e) {
                logger.error("Cannot create or fetch the Notification listener '" + longName + "'.", e);
            }
            
            if (listener != null) {
                try {
                    listener.configure(n);
                    notificationListeners.add(listener);
                }
                catch (NotificationConfigurationException e) {
                    logger.error(n.getType() + " notification listener configuration problem:");
                    // Logs the configuration exception's message with its cause, not the wrapper
                    // itself.
                    logger.error(e.getMessage(), e.getCause());
                    logger.error("This notification listener will be disabled.");
                }
                catch (Exception e) {
                    logger.error("Failed to configure a " + n.getType() + " listener:", e);
                }
            }
        }
    }
    
    
    // Methods from NotificationListener
    
    
    @Override
    public final void pipelineStarting(PipelineConfig config) {
        try
        {
            // A directory failure is only logged, so the listeners are still told the pipeline is
            // starting.
            createJobOutputDirectory(config);
        }
        catch (IOException e) {
            logger.error("Could not create job output directory {}", getJobOutputDirectory(config).getAbsolutePath());
        }
        
        // Each call is wrapped in a catch for Throwable, so one failing listener cannot stop the
        // others or the subclass hook that follows.
        for (NotificationListener listener : notificationListeners) {
            assert(listener != null) : "Null in list of notification listeners";
            
            try {
                listener.pipelineStarting(config);
            }
            catch (Throwable e) {
                logger.error("pipelineStarting() resulted in an error when calling " + listener.getClass().getName(), e);
            }
        }
        
        morePipelineStarting(config);
    }
    
    protected void morePipelineStarting(PipelineConfig config) { }
    
    @Override
    public final void taskCompleted(TaskMonitor monitor) {
        // Same isolation as pipelineStarting: every listener is called even if an earlier one
        // throws.
        for (NotificationListener listener : notificationListeners) {
            assert(listener != null) : "Null in list of notification listeners";
            
            try {
                listener.taskCompleted(monitor);
            }
            catch (Throwable e) {
                logger.error("taskCompleted() resulted in an error when calling " + listener.getClass().getName(), e);
            }
        }
        
        moreTaskCompleted(monitor);
    }
    
    protected void moreTaskCompleted(TaskMonitor monitor) { }

    @Override
    public final void pipelineCompleted(PipelineConfig config, boolean pipelineSuccessful) {
        for (NotificationListener listener : notificationListeners) {
            assert(listener != null) : "Null in list of notification listeners";
            
            try {
                listener.pipelineCompleted(config, pipelineSuccessful);
            }
            catch (Throwable e) {
                logger.error("pipelineCompleted() resulted in an error when calling " + listener.getClass().getName(), e);
            }
        }
        
        // The subclass hook runs after every listener and before any clean-up.
        morePipelineCompleted(config, pipelineSuccessful);
        
        // Clean-ups use the current pipeline definition and receive the success flag; for a
        // pipeline named align the description is: pipeline "align".
        if (performCleanUps) {
            TaskContainer pipeline = config.getCurrentPipelineDefinition();
            
            CleanUpUtils.runCleanUps(pipeline, "pipeline \"" + pipeline.getName() + "\"",
                                     config, pipelineSuccessful);
        }
    }
    
    protected void morePipelineCompleted(PipelineConfig config, boolean pipelineSuccessful) { }
    
	/**
	 * Package-private and final. Null is ignored. notify wakes one waiter, which sees the list is
	 * not empty and waits again.
	 */
	final void registerTaskThread(Thread t) {
        if (t != null) {
            synchronized (taskThreads) {
                taskThreads.add(t);
                taskThreads.notify();
            }
        }
    }
    
    final void deregisterTaskThread(Thread t) {
        if (t != null) {
            synchronized (taskThreads) {
                // Notifies only when the thread was actually in the list, so a duplicate or
                // unknown deregistration wakes nobody. Every waiter is woken, as each waits for
                // the list to empty.
                if (taskThreads.remove(t)) {
                    taskThreads.notifyAll();
                }
            }
        }
    }
    
    @Override
    public final void waitForAllTasksToFinish() throws InterruptedException {
        // The loop rechecks the list after every wake-up, which covers spurious wake-ups and the
        // wake from registerTaskThread; it returns at once if no threads are registered.
        synchronized(taskThreads) {
            while (! taskThreads.isEmpty()) {
                taskThreads.wait();
            }
        }
    }

    
    // Methods from TaskRunner
    
    @Override
    public TaskMonitor prepareTask(PipelineConfig pipelineConfig, Task task) throws ExecutionException {
        // Cloning keeps the per-task "task" variable out of the caller's config, which is shared
        // across tasks.
        pipelineConfig = pipelineConfig.clone();
        pipelineConfig.setVariable("task", task.getName());
        
        TaskMonitor monitor = prepareProcess(pipelineConfig, task);
        
        // Requires prepareProcess to leave the monitor in a state ordered after NEW in the
        // ExecutionStatus enum.
        assert ExecutionStatus.NEW.compareTo(monitor.getStatus()) < 0
                :   "TaskMonitor has come back from prepareProcess still in the "
                        + monitor.getStatus() + " state.";
        
        // The job name is computed from the cloned config, so the naming service can see the task
        // variable.
        monitor.setJobName(pipelineConfig.getJobNamingService().getJobName(pipelineConfig, task));
        return monitor;
    }

    @Override
    public TaskMonitor runTask(PipelineConfig pipelineConfig, Task task) throws ExecutionException {
        final TaskMonitor monitor = prepareTask(pipelineConfig, task);
        
        // Execution is skipped only when the monitor does not insist on running and the outputs
        // pass the NICE check; the task is then marked FINALISED without running.
        if (! monitor.mustRun() && monitor.outputsCorrect(IORequired.NICE)) {
            logger.info("Task " + task.getName() + " outputs already present.");
            monitor.setStatus(ExecutionStatus.FINALISED);
        }
        else
            execute(monitor);
        
        return monitor;
    }
    
    /**
     * Must return a monitor already moved past NEW, as prepareTask asserts.
     */
    protected abstract TaskMonitor prepareProcess(PipelineConfig pipelineConfig, Task task)
    throws ExecutionException;
    
    protected JavaTaskMonitor getJavaTaskMonitor(PipelineConfig pipelineConfig, Task task)
    throws ExecutionException {
        // Each call obtains a new monitor from the factory and initializes it for this task.
        return getTaskMonitor(javaTaskMonitorFactory, pipelineConfig, task);
    }
    
    protected TaskMonitor getGroovyTaskMonitor(PipelineConfig pipelineConfig, Task task)
    throws ExecutionException {
    	// Throws ExecutionException rather than IllegalArgumentException, so a missing Groovy
    	// setup is reported against the task.
    	if (groovyTaskMonitorFactory == null)
    	    throw new ExecutionException(task, "Groovy support is not available. No bean 'groovyTaskMonitorFactory' defined.");
    	
        return getTaskMonitor(groovyTaskMonitorFactory, pipelineConfig, task);
    }

    /**
     * Arguments are checked before the factory is used. A new monitor must start in NEW and
     * receives afterCreation before it is returned. The two narrower Spring exceptions are caught
     * ahead of their superclass BeansException, which is reported as a configuration error.
     */
    protected <TM extends TaskMonitor> TM getTaskMonitor
        (ObjectFactory<TM> factory, PipelineConfig pipelineConfig, Task task)
    throws ExecutionException {
        if (factory == null)
            throw new IllegalArgumentException("factory cannot be null");
        if (pipelineConfig == null)
            throw new IllegalArgumentException("pipelineConfig cannot be null");
        if (task == null)
            throw new IllegalArgumentException("task cannot be null");

        try {
            TM monitor = factory.getObject();
            assert monitor.getStatus() == ExecutionStatus.NEW
                    :   "TaskMonitor has come back from prepareProcess in the "
                            + monitor.getStatus() + " state.";
            monitor.afterCreation(pipelineConfig, task);
            return monitor;
        } catch (BeanInstantiationException e) {
            // Reports the most specific cause rather than the Spring wrapper, so the underlying
            // construction error is shown.
            throw new ExecutionException(task, "Exception while instantiating TaskMonitor:", e.getMostSpecificCause());
        } catch (NoSuchBeanDefinitionException e) {
            throw new ExecutionException(task, "Missing a Spring bean:", e);
        } catch (BeansException e) {
            throw new ConfigurationErrorException(task, "TaskMonitor is not constructed as expected:", e.getMostSpecificCause());
        }
    }
}
