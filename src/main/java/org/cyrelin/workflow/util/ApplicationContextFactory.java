package org.cyrelin.workflow.util;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Creates the Spring application contexts of the pipeline manager from the bean definition
 * files on the class path.
 * <p>
 * The start-up context holds only what is needed to read and write meta data. The context for
 * a pipeline run holds the start-up beans, the beans common to every execution mode and the
 * beans of one mode, all in a single bean factory, so that beans named by pipelines (such as
 * task controllers) and the task beans registered while the pipeline runs live beside the
 * runner's own beans.
 * </p>
 */
public final class ApplicationContextFactory
{
    /** Class path location of the start-up bean definitions. */
    private static final String STARTUP_CONFIGURATION = "workflow-startup.xml";

    /** Class path location of the bean definitions shared by every execution mode. */
    private static final String COMMON_CONFIGURATION = "workflow-common.xml";

    /** Prefix of the class path location of a mode's bean definitions. */
    private static final String MODE_CONFIGURATION_PREFIX = "workflow-";

    /** Suffix of the class path location of a mode's bean definitions. */
    private static final String MODE_CONFIGURATION_SUFFIX = ".xml";

    /**
     * Class path location of the user's own bean definitions, such as the task controllers that
     * pipelines name; every such file on the class path is read, and there need be none.
     */
    private static final String USER_CONFIGURATION = "classpath*:workflow-user.xml";

    /**
     * Holds only static methods and is never instantiated.
     */
    private ApplicationContextFactory()
    {
    }

    /**
     * Creates the start-up context, which holds the {@link org.cyrelin.workflow.assembly.MetaDataLoader}
     * and the XML support it needs.
     * @return A new, refreshed application context. The caller closes it.
     */
    public static ConfigurableApplicationContext createStartupApplicationContext()
    {
        // The constructor loads and refreshes at once. A missing file fails here with a Spring
        // bean definition exception.
        return new ClassPathXmlApplicationContext(STARTUP_CONFIGURATION);
    }

    /**
     * Gives the class path location of the bean definitions for an execution mode, for example
     * "{@code workflow-local.xml}" for the mode "{@code local}".
     * @param mode The name of the execution mode.
     * @return The class path location of the mode's bean definition file.
     */
    private static String getModeConfiguration(String mode)
    {
        // The mode is not checked. An unknown mode names a file that does not exist, so ask
        // isModeSupported first.
        return MODE_CONFIGURATION_PREFIX + mode + MODE_CONFIGURATION_SUFFIX;
    }

    /**
     * Tells whether there is a bean definition file for an execution mode on the class path.
     * @param mode The name of the execution mode.
     * @return true if the mode can be run.
     */
    public static boolean isModeSupported(String mode)
    {
        // The leading "/" looks the name up from the class path root, not from this class's
        // package.
        return ApplicationContextFactory.class.getResource("/" + getModeConfiguration(mode)) != null;
    }

    /**
     * Creates the context for running a pipeline in the given execution mode: the start-up beans,
     * the common beans, the beans of the mode and the user's beans, in that order, so that a mode
     * may replace a common bean by defining one with the same name.
     * @param mode The name of the execution mode, such as "{@code local}" or "{@code lsf}".
     * @return A new, refreshed application context. The caller closes it.
     * @see #isModeSupported(String)
     */
    public static ConfigurableApplicationContext createApplicationContext(String mode)
    {
        // A later file's bean replaces an earlier one of the same name. The classpath* pattern may
        // match no file without error. The other three files must exist.
        return new ClassPathXmlApplicationContext(STARTUP_CONFIGURATION, COMMON_CONFIGURATION,
                                                  getModeConfiguration(mode), USER_CONFIGURATION);
    }
}
