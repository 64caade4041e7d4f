/*
 * JAXB-mapped condition bound to the XML type whenDefinedCondition. It names a token value and,
 * through AbstractDefinedCondition, an optional emptyIsDefined flag. Its constructors only pass
 * their arguments on to the superclass, filling any unspecified ones with null. createController
 * wraps the condition in a WhenDefinedController, and getTaskBecomes supplies REQUIRED when no
 * outcome was configured.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenDefinedController;

/**
 * Condition checking whether a parameter given by a token value
 * is "defined". Whether an empty value counts as defined is
 * controlled by <code>emptyIsDefined</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenDefinedCondition")
public class WhenDefinedCondition extends AbstractDefinedCondition
{
    public WhenDefinedCondition()
    {
        super();
    }
    
    public WhenDefinedCondition(ConditionBecomes taskBecomes)
    {
        super(taskBecomes, null, null);
    }
    
    public WhenDefinedCondition(String value)
    {
        super(null, value, null);
    }
    
    public WhenDefinedCondition(ConditionBecomes taskBecomes, String value)
    {
        super(taskBecomes, value, null);
    }
    
    public WhenDefinedCondition(ConditionBecomes taskBecomes, String value, Boolean emptyIsDefined)
    {
        super(taskBecomes, value, emptyIsDefined);
    }

    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // A null taskBecomes, as left by the no-argument or value-only constructors, reads as
        // REQUIRED.
        return taskBecomes == null ? ConditionBecomes.REQUIRED : taskBecomes;
    }

    @Override
    public TaskController createController()
    {
        return new WhenDefinedController(this);
    }
}
