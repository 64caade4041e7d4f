package org.cyrelin.workflow.xml2;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Chooses the namespace prefixes used when the workflow documents are written through JAXB
 * (set on the marshaller under {@link Bindings#PREFIX_MAPPER_PROPERTY}).
 * <p>
 * The meta data namespace becomes the default namespace, as meta data files are the documents
 * written; task and pipeline elements get the prefixes "task" and "pipeline". Where a prefix is
 * required, as for attributes, the meta data namespace gets "meta". Other namespaces keep the
 * prefix JAXB suggests.
 * </p>
 */
public class WorkflowNamespacePrefixMapper extends NamespacePrefixMapper
{
    /**
     * Prefix used for the meta data namespace when the default namespace cannot be used.
     */
    private static final String METADATA_PREFIX = "meta";

    /**
     * Prefix used for the task definition namespace.
     */
    private static final String TASK_PREFIX = "task";

    /**
     * Prefix used for the pipeline namespace.
     */
    private static final String PIPELINE_PREFIX = "pipeline";

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix)
    {
        // An element can use the default namespace, but an attribute in a namespace needs a
        // prefix; hence "meta" when requirePrefix is set.
        if (Bindings.METADATA_NAMESPACE.equals(namespaceUri))
        {
            // The empty prefix declares the default namespace.
            return requirePrefix ? METADATA_PREFIX : "";
        }
        // Task and pipeline always get their prefix, even when none is required, so they never
        // compete with meta data for the default namespace.
        if (Bindings.TASK_NAMESPACE.equals(namespaceUri))
        {
            return TASK_PREFIX;
        }
        if (Bindings.PIPELINE_NAMESPACE.equals(namespaceUri))
        {
            return PIPELINE_PREFIX;
        }

        // JAXB suggests this prefix, or gives null to invent one itself.
        return suggestion;
    }
}
