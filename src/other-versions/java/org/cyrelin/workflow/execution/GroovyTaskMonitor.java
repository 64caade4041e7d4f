/*
 * Registers a Spring prototype bean for a Groovy task script the first time the script is needed,
 * under the executable's own name. It gets the directory list from the taskLoader bean and expands
 * each entry through pipelineConfig. It then searches the directories in order until a script
 * resource exists, using the classpath finder for "classpath:" entries and the file system for all
 * others. The script found is compiled into a class, wrapped in an autowire-by-name bean
 * definition and registered in the context's bean factory. Failures in lookup, compilation,
 * registration or reading become an ExecutionException for the current task.
 */
package org.cyrelin.workflow.execution;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Overrides only bean-definition creation; the task, applicationContext and pipelineConfig fields
 * it uses are inherited.
 */
public class GroovyTaskMonitor extends JavaTaskMonitor
{
    /**
     * Setup a bean definition for a Groovy executable class.
     * This is done in the same way as {@link JavaTaskMonitor}, except
     * that the class is compiled from source using the {@link GroovyClassLoader}.
     * @throws ExecutionException when the bean definition cannot be created.
     */
    @Override
    protected void createBeanDefinition(String taskExecutable) throws ExecutionException
    {
        // A script is located and compiled only while no definition of that name is registered, so
        // later calls reuse the first registration.
        if (!applicationContext.containsBeanDefinition(taskExecutable))
        {
            TaskLoader taskLoader = applicationContext.getBean("taskLoader", TaskLoader.class);
            List<String> scriptDirectories = taskLoader.getTaskDirectories();

            Resource scriptResource = null;
            Iterator<String> pathIter = scriptDirectories.iterator();
            while (pathIter.hasNext())
            {
                // Each entry is expanded before the classpath prefix test, so the prefix check
                // sees the formatted path.
                String path = pipelineConfig.formatString(pathIter.next());
                if (path.startsWith("classpath:"))
                {
                    // Resources in the class path... Find all possible locations
                    // and take the first one.
                        
                    path = path.substring("classpath:".length());
                    List<Resource> scripts =
                        taskLoader.getClasspathResourceFinder().findResources(path, taskExecutable);
                    
                    // Only the first match is tried; an empty result leaves null and the loop
                    // moves on to the next directory.
                    scriptResource = scripts.isEmpty() ? null : scripts.get(0);
                }
                else
                    scriptResource = new FileSystemResource(path + "/" + taskExecutable);
                    
                // Stopping at the first existing resource gives earlier directories priority: if
                // directories A and B both hold the script, A's copy is compiled.
                if (scriptResource != null && scriptResource.exists())
                    break;
            }
            
            
            // The loop also ends when the directories run out, leaving the last failed candidate
            // here, so existence must be checked again.
            if (scriptResource == null || !scriptResource.exists())
            {
                StringBuilder message = new StringBuilder();
                message.append("Cannot locate the Groovy script ").append(taskExecutable);
                // An empty directory list never enters the loop, leaving the resource null; else
                // the last candidate is null or does not exist.
                if (scriptDirectories.isEmpty())
                {
                    message.append(" because there are no task directories known to the task loader");
                    message.append(" containing task files.");
                }
                else
                {
                    message.append(" within any task directory (looked in");
                    for (String path : scriptDirectories)
                        message.append(' ').append(path);
                    message.append(").");
                }
                throw new ExecutionException(task, message.toString());
            }
            
            try
            {
                // A new loader is made for each definition, parented on this class's loader so the
                // script can resolve classes visible to it.
                GroovyClassLoader groovyLoader = new GroovyClassLoader(GroovyTaskMonitor.class.getClassLoader());
                GroovyCodeSource groovySource = new GroovyCodeSource(scriptResource.getURL());
                Class<?> clazz = groovyLoader.parseClass(groovySource);
                
                AnnotatedGenericBeanDefinition springBeanDef = new AnnotatedGenericBeanDefinition(clazz);
                // By-name autowiring fills script properties from beans with matching names, and
                // prototype scope yields a new instance on every getBean call.
                springBeanDef.setAutowireMode(GenericBeanDefinition.AUTOWIRE_BY_NAME);
                springBeanDef.setScope("prototype");
                
                // Either cast here can throw ClassCastException; the handler below works out which
                // one failed.
                AbstractApplicationContext genericAc = (AbstractApplicationContext) applicationContext;
                BeanDefinitionRegistry beanRegistry = (BeanDefinitionRegistry) genericAc.getBeanFactory();
                beanRegistry.registerBeanDefinition(taskExecutable, springBeanDef);
            }
            catch (CompilationFailedException e)
            {
                throw new ExecutionException(task, "Cannot compile the Groovy script " + taskExecutable, e);
            }
            catch (BeansException e)
            {
                throw new ExecutionException(task,
                                             "Cannot register a bean description for class " + taskExecutable, e);
            }
            catch (ClassCastException e)
            {
                // If the context has the expected type, the failing cast must have been the bean
                // factory one.
                if (! (applicationContext instanceof AbstractApplicationContext) )
                    throw new ExecutionException(task, "The application applicationContext is not an AbstractApplicationContext: " +
                                                 applicationContext.getClass().getName());
                throw new ExecutionException(task, "Bean factory does not implement BeanDefinitionRegistry.");
            }
            catch (IOException e)
            {
                // This also covers getURL failing on the resource, not only errors while parsing
                // the source.
                throw new ExecutionException(task, "Error reading the Groovy script file " + scriptResource + ":", e);
            }
        }
    }
}
