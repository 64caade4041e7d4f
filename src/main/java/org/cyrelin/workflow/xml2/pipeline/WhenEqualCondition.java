/*
 * JAXB-mapped condition bound to the XML type whenEqualCondition. It holds two strings and an
 * optional case-sensitivity flag in AbstractEqualCondition. Each constructor forwards to the
 * superclass, passing null for any omitted outcome or flag. createController hands the condition
 * to a WhenEqualController, and getTaskBecomes resolves a missing outcome to REQUIRED.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenEqualController;

/**
 * Condition checking that one value is equal to another.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenEqualCondition")
public class WhenEqualCondition extends AbstractEqualCondition
{
    public WhenEqualCondition()
    {
        super();
    }
    
    public WhenEqualCondition(String first, String second)
    {
        super(null, first, second, null);
    }

    public WhenEqualCondition(String first, String second, Boolean caseSensitive)
    {
        super(null, first, second, caseSensitive);
    }


    public WhenEqualCondition(ConditionBecomes taskBecomes, String first, String second)
    {
        super(taskBecomes, first, second, null);
    }
    
    public WhenEqualCondition(ConditionBecomes taskBecomes, String first, String second, Boolean caseSensitive)
    {
        super(taskBecomes, first, second, caseSensitive);
    }
    
    
    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // With no configured outcome, for example after new WhenEqualCondition("a", "b"), this
        // returns REQUIRED.
        return taskBecomes == null ? ConditionBecomes.REQUIRED : taskBecomes;
    }

    @Override
    public TaskController createController()
    {
        return new WhenEqualController(this);
    }
}
