package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.cyrelin.workflow.xml2.pipeline.InnerPipeline;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Reading the properties of a task monitor and of a Java task's object by name: a property may be
 * read as its type or a supertype, not as a subtype.
 */
public class TaskMonitorPropertyTest
{
    /**
     * A Java task with a property of type String and one of type Object.
     */
    public static class Properties extends AbstractJavaTask
    {
        public String getText()
        {
            return "text";
        }

        public Object getValue()
        {
            return Integer.valueOf(1);
        }

        @Override
        public void execute(TaskMonitor taskMonitor)
        {
        }
    }

    @Test
    public void monitorProperty() throws Exception
    {
        TaskMonitor monitor = new PipelineXmlMonitor(null);

        assertSame(ExecutionStatus.NEW, monitor.getProperty("status", Object.class));
        assertRefused(monitor, "task", InnerPipeline.class);
    }

    @Test
    public void javaTaskProperty() throws Exception
    {
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        JavaTaskMonitor monitor = new JavaTaskMonitor();
        monitor.setApplicationContext(context);
        monitor.createBeanDefinition(Properties.class.getName());
        monitor.createInstanceOfTaskBean(Properties.class.getName());

        assertEquals("text", monitor.getProperty("text", Object.class));
        // getValue is declared as Object. Although it returns an Integer, reading it as Integer is
        // refused, so the check follows the declared type, not the value.
        assertRefused(monitor, "value", Integer.class);
    }

    private static void assertRefused(TaskMonitor monitor, String name, Class<?> type) throws Exception
    {
        try
        {
            monitor.getProperty(name, type);
        }
        catch (ClassCastException e)
        {
            // Only a ClassCastException counts as refused. Any other exception propagates, and a
            // normal return fails the test.
            return;
        }
        throw new AssertionError("Property " + name + " was read as " + type.getName());
    }
}
