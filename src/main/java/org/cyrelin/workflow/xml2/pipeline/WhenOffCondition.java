/*
 * JAXB-mapped condition bound to the XML type whenOffCondition. It holds a token value and an
 * optional outcome through SimpleTaskCondition. createController passes the condition to a
 * WhenSwitchController, the same controller that WhenOnCondition uses. When no outcome was
 * configured, getTaskBecomes returns OPTIONAL.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenSwitchController;

/**
 * Checks whether a particular switch (as described by
 * a token) <strong>has not</strong> been switched on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenOffCondition")
public class WhenOffCondition extends SimpleTaskCondition
{
    public WhenOffCondition()
    {
        super();
    }
    
    public WhenOffCondition(ConditionBecomes taskBecomes)
    {
        super(taskBecomes);
    }

    public WhenOffCondition(String value)
    {
        super(value);
    }

    public WhenOffCondition(ConditionBecomes taskBecomes, String value)
    {
        super(taskBecomes, value);
    }

    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // A null taskBecomes, as after the no-argument or value-only constructor, resolves to
        // OPTIONAL.
        return taskBecomes == null ? ConditionBecomes.OPTIONAL : taskBecomes;
    }
    
    @Override
    public TaskController createController()
    {
        return new WhenSwitchController(this);
    }
}
