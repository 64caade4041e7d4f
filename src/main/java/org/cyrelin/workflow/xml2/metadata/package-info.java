/**
 * The meta data document, which sets up one run of a pipeline: a
 * {@link org.cyrelin.workflow.xml2.metadata.MetaData} is the root element <code>metadata</code>.
 * Elements are in the meta data namespace; attributes are in no namespace.
 */
@XmlSchema(namespace = Bindings.METADATA_NAMESPACE, elementFormDefault = XmlNsForm.QUALIFIED)
package org.cyrelin.workflow.xml2.metadata;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import org.cyrelin.workflow.xml2.Bindings;
