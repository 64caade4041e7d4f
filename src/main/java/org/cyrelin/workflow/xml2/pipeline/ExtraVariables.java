/*
 * Holds the ordered list of extra variable definitions read from XML, where each child element
 * name, such as set, replace or dirname, picks the concrete class. The list is created only when
 * getVariables, add or iterator first needs it, and remove sets it back to null once it is
 * emptied. isEmpty, size and get read the field directly, so they never create the list.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of extra variable definitions of the supported kinds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extraVariableDefinitions")
public class ExtraVariables implements Iterable<ExtraVariable>
{
    @XmlElements({
        @XmlElement(name="set",               type=SetExtraVariable.class),
        @XmlElement(name="replace",           type=ReplaceExtraVariable.class),
        @XmlElement(name="fileSystemFriendly",type=FileSystemFriendlyExtraVariable.class),
        @XmlElement(name="dirname",           type=DirnameExtraVariable.class),
        @XmlElement(name="basename",          type=BasenameExtraVariable.class),
        @XmlElement(name="transform",         type=TransformExtraVariable.class)
    })
    protected List<ExtraVariable> variables;
    
    public List<ExtraVariable> getVariables()
    {
        if (variables == null)
            variables = new LinkedList<ExtraVariable>();
        return variables;
    }
    
    public void add(ExtraVariable var)
    {
        if (var != null)
            getVariables().add(var);
    }
    
    /**
     * Removes every entry with this name, not just the first, since add accepts several variables
     * with the same name.
     */
    public void remove(String varName)
    {
        if (variables != null)
        {
            Iterator<ExtraVariable> iter = variables.iterator();
            while (iter.hasNext())
            {
                ExtraVariable var = iter.next();
                if (var.getName().equals(varName))
                    iter.remove();
            }
            
            if (variables.isEmpty())
                variables = null;
        }
    }

    public Iterator<ExtraVariable> iterator()
    {
        return getVariables().iterator();
    }

    public boolean isEmpty()
    {
        return variables == null ? true : variables.isEmpty();
    }

    public int size()
    {
        return variables == null ? 0 : variables.size();
    }

    public ExtraVariable get(int index)
    {
        // With no list yet, any index fails with NoSuchElementException rather than creating an
        // empty list; otherwise an out-of-range index fails as List.get does.
        if (variables == null)
            throw new NoSuchElementException();
        return variables.get(index);
    }
}
