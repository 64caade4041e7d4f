/*
 * JAXB-mapped condition bound to the XML type whenNotDefinedCondition. Like WhenDefinedCondition,
 * it keeps a token value and an optional emptyIsDefined flag in AbstractDefinedCondition, and it
 * builds a WhenDefinedController from itself. Its constructors pass omitted arguments as null. It
 * differs from WhenDefinedCondition in its default outcome: getTaskBecomes yields OPTIONAL rather
 * than REQUIRED.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenDefinedController;

/**
 * Condition checking whether a particular parameter with
 * a token value is <strong>not</strong> "defined".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenNotDefinedCondition")
public class WhenNotDefinedCondition extends AbstractDefinedCondition
{
    public WhenNotDefinedCondition()
    {
        super();
    }
    
    public WhenNotDefinedCondition(ConditionBecomes taskBecomes)
    {
        super(taskBecomes, null, null);
    }
    
    public WhenNotDefinedCondition(String value)
    {
        super(null, value, null);
    }
    
    public WhenNotDefinedCondition(ConditionBecomes taskBecomes, String value)
    {
        super(taskBecomes, value, null);
    }
    
    public WhenNotDefinedCondition(ConditionBecomes taskBecomes, String value, Boolean emptyIsDefined)
    {
        super(taskBecomes, value, emptyIsDefined);
    }

    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // A null taskBecomes reads as OPTIONAL; an explicit value given to a constructor overrides
        // it.
        return taskBecomes == null ? ConditionBecomes.OPTIONAL : taskBecomes;
    }

    @Override
    public TaskController createController()
    {
        return new WhenDefinedController(this);
    }
}
