/**
 * The pipeline definition: the pipeline, its tasks and the variables, conditions and
 * clean ups that go with them, bound to the pipeline XML schema.
 */
@XmlSchema(namespace = Bindings.PIPELINE_NAMESPACE, elementFormDefault = XmlNsForm.QUALIFIED)
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import org.cyrelin.workflow.xml2.Bindings;
