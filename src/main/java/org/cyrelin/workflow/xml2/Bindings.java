package org.cyrelin.workflow.xml2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants only. Schema file names, remote URLs and classpath paths are all built from
 * SCHEMA_VERSION, so changing it renames every one of them together.
 */
public abstract class Bindings
{
    // The URL base location holding well-maintained schemas.
    public static final String SCHEMA_URL_BASE =
        "http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/";

    // URLs of the old schema storage location(s).
    static final Set<String> PREVIOUS_URL_BASES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "http://uk-cri-lbio01/schema/workflow/",
        "http://internal-bioinformatics.cruk.cam.ac.uk/schema/workflow/"
    )));

    // The default namespace base for the schemas.
    public static final String NAMESPACE_BASE =
        "http://cancerresearchuk.org/workflow/";

    // The version being used here.
    public static final String SCHEMA_VERSION =
        "1.8";

    // The previous version numbers that are functionally the same.
    static final Set<String> COMPATIBLE_VERSIONS =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "1.3.1", "1.4", "1.5", "1.6", "1.7"
        )));

    // Metadata versions that are functionally the same.
    static final Set<String> METADATA_COMPATIBLE_VERSIONS =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "1.5", "1.6", "1.7"
        )));


    // Root directory for entity resolution of XML includes or imports.
    public static final String LOCAL_URI_ROOT =
        "/xsd/";


    // Task definition schema bindings.
    public static final String TASK_XSD =
        "task-" + SCHEMA_VERSION + ".xsd";
    /**
     * Namespaces carry no version, so documents of every compatible schema version share the same
     * namespace.
     */
    public static final String TASK_NAMESPACE =
        NAMESPACE_BASE + "task";
    /**
     * For example, SCHEMA_URL_BASE followed by task-1.8.xsd.
     */
    public static final String TASK_URL =
        SCHEMA_URL_BASE + TASK_XSD;
    /**
     * Gives /xsd/task-1.8.xsd, a classpath resource path.
     */
    public static final String TASK_LOCAL_URL =
        LOCAL_URI_ROOT + TASK_XSD;

    // Pipeline description schema bindings.
    public static final String PIPELINE_XSD =
        "pipeline-" + SCHEMA_VERSION + ".xsd";
    public static final String PIPELINE_NAMESPACE =
        NAMESPACE_BASE + "pipeline";
    public static final String PIPELINE_URL =
        SCHEMA_URL_BASE + PIPELINE_XSD;
    public static final String PIPELINE_LOCAL_URL =
        LOCAL_URI_ROOT + PIPELINE_XSD;

    // Meta data file schema bindings.
    public static final String METADATA_XSD =
        "metadata-" + SCHEMA_VERSION + ".xsd";
    public static final String METADATA_NAMESPACE =
        NAMESPACE_BASE + "meta";
    public static final String METADATA_URL =
        SCHEMA_URL_BASE + METADATA_XSD;
    /**
     * Older metadata files are matched only against METADATA_COMPATIBLE_VERSIONS. That set omits
     * 1.3.1 and 1.4, which task and pipeline schemas still accept.
     */
    public static final String METADATA_LOCAL_URL =
        LOCAL_URI_ROOT + METADATA_XSD;

    // Special prefix mapping property for the marshaller.
    public static final String PREFIX_MAPPER_PROPERTY =
        "com.sun.xml.bind.namespacePrefixMapper";
}
