/*
 * JAXB-mapped condition bound to the XML type whenOnCondition. It stores a token value and an
 * optional outcome via SimpleTaskCondition. It builds a WhenSwitchController from itself, sharing
 * that controller with WhenOffCondition, and getTaskBecomes falls back to REQUIRED when no outcome
 * is set.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenSwitchController;

/**
 * Checks whether a particular switch (as described by
 * a token) <strong>has</strong> been switched on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenOnCondition")
public class WhenOnCondition extends SimpleTaskCondition
{
    public WhenOnCondition()
    {
        super();
    }
    
    public WhenOnCondition(ConditionBecomes taskBecomes)
    {
        super(taskBecomes);
    }

    public WhenOnCondition(String value)
    {
        super(value);
    }

    public WhenOnCondition(ConditionBecomes taskBecomes, String value)
    {
        super(taskBecomes, value);
    }

    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // A null taskBecomes resolves to REQUIRED; values passed to the constructors take
        // precedence.
        return taskBecomes == null ? ConditionBecomes.REQUIRED : taskBecomes;
    }

    @Override
    public TaskController createController()
    {
        return new WhenSwitchController(this);
    }
}
