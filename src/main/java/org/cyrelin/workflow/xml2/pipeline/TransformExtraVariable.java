package org.cyrelin.workflow.xml2.pipeline;

import java.util.function.Function;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.common.exception.ExceptionUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * This definition of an extra variable passes its expanded value through a
 * transformation supplied by the user: a {@code java.util.function.Function}
 * from string to string, given either as a class to instantiate or as a Spring
 * bean ({@code <transform name="id" class="org.example.ToSampleId">${file}</transform>}
 * or {@code <transform name="id" bean="sampleIdTransformer">${file}</transform>}).
 * <p>
 * The transformation is looked up when the pipeline's configuration is checked
 * ({@link #checkAndSetup}); if both a class and a bean are given, the bean is used.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "transformExtraVariable")
public class TransformExtraVariable extends SetExtraVariable
{
    @XmlAttribute(name = "class")
    protected String transformerClass;

    @XmlAttribute(name = "bean")
    protected String transformerBean;

    /**
     * The transformation found by checkAndSetup.
     */
    @XmlTransient
    private Function<String, String> transformer;

    /**
     * A no-argument constructor for JAXB, which fills the fields directly.
     */
    public TransformExtraVariable()
    {
        super();
    }

    /**
     * Find the transformation this variable names and check it is a string function.
     * Any problem is added to {@code exception}.
     */
    @Override
    public void checkAndSetup(ApplicationContext context, Task task, PipelineConfigurationException exception)
    {
        // Cleared first so that a failed re-check leaves no stale transformation; formatString
        // then throws instead of using the old one.
        transformer = null;
        Object candidate = null;
        // Says where the candidate came from, for use in every later message.
        String source = null;

        // A bean takes priority, so any class given with it is ignored.
        if (StringUtils.isNotBlank(transformerBean))
        {
            source = "bean \"" + transformerBean + "\"";
            try
            {
                // The name is trimmed only for the lookup; messages show it as written.
                candidate = context.getBean(transformerBean.trim());
            }
            catch (NoSuchBeanDefinitionException e)
            {
                exception.add(task, "There is no bean in the Spring application context called \""
                        + transformerBean + "\" for the transform variable \"" + name + "\".");
                return;
            }
            catch (Exception e)
            {
                // Other failures, such as errors while Spring creates the bean, are reported
                // through their innermost cause.
                reportCreationError(task, exception, source, e);
                return;
            }
        }
        else if (StringUtils.isNotBlank(transformerClass))
        {
            source = "class \"" + transformerClass + "\"";
            try
            {
                Class<?> type = Class.forName(transformerClass.trim());
                // A no-argument constructor is required. An abstract class, or a constructor that
                // cannot be accessed or that throws, ends in the catch below.
                candidate = type.getDeclaredConstructor().newInstance();
            }
            catch (ClassNotFoundException e)
            {
                exception.add(task, "There is no class \"" + transformerClass
                        + "\" on the class path for the transform variable \"" + name + "\".");
                return;
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                reportCreationError(task, exception, source, e);
                return;
            }
        }
        else
        {
            exception.add(task, "The transform variable \"" + name + "\" names neither a class nor a bean.");
            return;
        }

        // Only the raw type can be tested here. A Function of other generic types passes this
        // check and fails with ClassCastException when applied.
        if (candidate instanceof Function)
        {
            @SuppressWarnings("unchecked")
            Function<String, String> function = (Function<String, String>) candidate;
            transformer = function;
        }
        else
        {
            exception.add(task, "The " + source + " for the transform variable \"" + name
                    + "\" does not implement java.util.function.Function ("
                    + candidate.getClass().getName() + ").");
        }
    }

    private void reportCreationError(Task task, PipelineConfigurationException exception, String source, Exception e)
    {
        // The innermost cause names the real failure. Example: an InvocationTargetException
        // wrapping an IllegalArgumentException is reported as "IllegalArgumentException: "
        // followed by that exception's message.
        Throwable inner = ExceptionUtils.innermostThrowable(e);
        exception.add(task, "The " + source + " for the transform variable \"" + name
                + "\" raised an error on creation. "
                + ClassUtils.getShortClassName(inner.getClass()) + ": " + inner.getMessage());
    }

    /**
     * Apply the transformation to the expanded value.
     * @throws IllegalStateException If the transformation has not been set up.
     */
    @Override
    public String formatString(String formattedValue)
    {
        // This is reached when checkAndSetup has not run or did not succeed.
        if (transformer == null)
        {
            throw new IllegalStateException("The transformation for variable \"" + name + "\" has not been set up.");
        }
        return transformer.apply(formattedValue);
    }

    @Override
    public boolean expandImmediately()
    {
        return true;
    }
}
