/*
 * JAXB-mapped condition bound to the XML type whenNotEqualCondition. It stores two strings and an
 * optional case-sensitivity flag through AbstractEqualCondition. Its constructors forward to the
 * superclass with null for omitted arguments. It passes itself to the same WhenEqualController
 * that WhenEqualCondition uses, and its getTaskBecomes falls back to OPTIONAL instead of REQUIRED.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.tasks.TaskController;
import org.cyrelin.workflow.tasks.conditions.WhenEqualController;

/**
 * Condition checking whether one value is NOT equal to another.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whenNotEqualCondition")
public class WhenNotEqualCondition extends AbstractEqualCondition
{
    public WhenNotEqualCondition()
    {
        super();
    }

    public WhenNotEqualCondition(String first, String second)
    {
        super(null, first, second, null);
    }

    public WhenNotEqualCondition(String first, String second, Boolean caseSensitive)
    {
        super(null, first, second, caseSensitive);
    }


    public WhenNotEqualCondition(ConditionBecomes taskBecomes, String first, String second)
    {
        super(taskBecomes, first, second, null);
    }
    
    public WhenNotEqualCondition(ConditionBecomes taskBecomes, String first, String second, Boolean caseSensitive)
    {
        super(taskBecomes, first, second, caseSensitive);
    }
    
    @Override
    public ConditionBecomes getTaskBecomes()
    {
        // When the outcome was never set, for example via new WhenNotEqualCondition("a", "b"),
        // this returns OPTIONAL.
        return taskBecomes == null ? ConditionBecomes.OPTIONAL : taskBecomes;
    }

    @Override
    public TaskController createController()
    {
        return new WhenEqualController(this);
    }
}
