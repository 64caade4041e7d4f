package org.cyrelin.workflow.xml2;

/**
 * Constants only. Values of the Xerces parser features set by the loaders.
 */
public abstract class XercesFeatures
{
    /**
     * Value for the feature "http://apache.org/xml/features/validation/schema": documents are
     * validated against their XML schema while they are parsed.
     */
    public static final boolean SCHEMA_FEATURE_ON = true;
}
