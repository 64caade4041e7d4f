/**
 * The task definition document: a {@link org.cyrelin.workflow.xml2.tasks.TaskDescriptor} is the
 * root element <code>task</code>. Elements are in the task namespace; attributes are in no
 * namespace.
 */
@XmlSchema(namespace = Bindings.TASK_NAMESPACE, elementFormDefault = XmlNsForm.QUALIFIED)
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

import org.cyrelin.workflow.xml2.Bindings;
