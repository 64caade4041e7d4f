/*
 * Lets a task's program be a Groovy script by overriding how bean definitions are made. The script
 * name is looked up in each task directory known to the "taskLoader" bean. The first file found is
 * compiled with a GroovyClassLoader, and the resulting class is registered in the context under
 * the script name. It uses the same settings as the inherited Java path, by-name autowiring and
 * prototype scope, so the inherited instance creation can then fetch a fresh task bean by that
 * name. Failures in lookup, reading, compiling or registration all become an ExecutionException
 * for the task.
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
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * An extension of JavaTaskMonitor which can use Groovy scripts as tasks.
 */
public class GroovyTaskMonitor extends JavaTaskMonitor {

	/**
	 * Create a bean described by the given name.
	 *
	 * @param scriptName The name of the script, used to reference the file.
	 * @throws ExecutionException if the script cannot be found, read, compiled or registered.
	 */
	@Override
	protected void createBeanDefinition(String scriptName) throws ExecutionException {
		// A script already registered under this name is reused, so only the first request for it
		// compiles the file.
		if (!context.containsBeanDefinition(scriptName)) {

			TaskLoader taskLoader = context.getBean("taskLoader", TaskLoader.class);
			List<String> scriptDirectories = taskLoader.getTaskDirectories();
			Resource scriptFile = null;

			Iterator<String> pathIter = scriptDirectories.iterator();
			while (pathIter.hasNext()) {
				String path = pipelineConfig.formatString(pathIter.next());
				// A "classpath:" prefix selects a classpath search, where only the first resource
				// the finder returns is tried. Any other entry is a file system directory, joined
				// to the script name with "/".
				if (path.startsWith("classpath:")) {
					path = path.substring("classpath:".length());
					List<Resource> scripts =
							taskLoader.getClasspathResourceFinder().findResources(path, scriptName);
					scriptFile = scripts.isEmpty() ? null : scripts.get(0);
				}
				else {
					scriptFile = new FileSystemResource(path + "/" + scriptName);
				}
				// Directories are searched in list order and the first existing script wins. If
				// none exists, scriptFile keeps the last candidate, which is null or does not exist.
				if (scriptFile != null && scriptFile.exists()) {
					break;
				}
			}

			if (scriptFile == null || !scriptFile.exists()) {
				StringBuilder message = new StringBuilder();
				message.append("Cannot locate the Groovy script ").append(scriptName);
				// The message tells an empty directory list apart from a search that found
				// nothing, and in the second case lists the directory entries as configured,
				// before formatString.
				if (scriptDirectories.isEmpty()) {
					message.append(" because there are no task directories known to the task loader containing task files.");
				}
				else {
					message.append(" within any task directory (looked in");
					for (String path : scriptDirectories) {
						message.append(' ').append(path);
					}
					message.append(").");
				}
				throw new ExecutionException(task, message.toString());
			}

			try {
				// A new loader is made on each call, with this class's loader as its parent, so
				// scripts can resolve the application's classes.
				GroovyClassLoader groovyLoader = new GroovyClassLoader(GroovyTaskMonitor.class.getClassLoader());
				GroovyCodeSource groovySource = new GroovyCodeSource(scriptFile.getURL());
				Class<?> clazz = groovyLoader.parseClass(groovySource);

				AnnotatedGenericBeanDefinition springBeanDef =
						new AnnotatedGenericBeanDefinition(clazz);
				springBeanDef.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_NAME);
				springBeanDef.setScope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE);

				// A failing cast here is reported by the ClassCastException handler below.
				BeanDefinitionRegistry beanRegistry = (BeanDefinitionRegistry)
						((AbstractApplicationContext)context).getBeanFactory();
				beanRegistry.registerBeanDefinition(scriptName, springBeanDef);
			}
			catch (CompilationFailedException e) {
				throw new ExecutionException(task, "Cannot compile the Groovy script "
						+ scriptName, e);
			}
			catch (BeansException e) {
				throw new ExecutionException(task, "Cannot register a bean description for class "
						+ scriptName, e);
			}
			catch (ClassCastException e) {
				// Works out which of the two casts failed, the context cast or the bean factory
				// cast.
				if (!(context instanceof AbstractApplicationContext)) {
					throw new ExecutionException(task, "The application context is not an AbstractApplicationContext: "
							+ context.getClass().getName());
				}
				else {
					throw new ExecutionException(task, "Bean factory does not implement BeanDefinitionRegistry.");
				}
			}
			catch (IOException e) {
				// Raised by getURL when the found resource cannot be resolved to a URL.
				throw new ExecutionException(task, "Error reading the Groovy script file "
						+ scriptFile + ":", e);
			}
		}
	}

}
