/*
 * Holds an ordered list of IORelation rules bound from XML, where only elements named newerThan
 * are mapped, each to a NewerThanRelation. The list is created lazily. getRelations, add, iterator
 * and stream create an empty LinkedList on first use. isEmpty, size, get and remove read the field
 * directly and so never allocate it. Callers may change the list returned by getRelations, and
 * those changes are seen by every other method.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of {@link IORelation}s; a collection of rules that describe a relationship between inputs and outputs that should
 * exist in order for a task to complete successfully.
 * @see IORelation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ioRelationships")
public class IORelationships implements Iterable<IORelation>
{
    /**
     * JAXB binds each newerThan child element to a NewerThanRelation; this annotation maps no
     * other element name into the list.
     */
    @XmlElements(value = { @XmlElement(name = "newerThan", type = NewerThanRelation.class) })
    protected List<IORelation> relations;
    
    public List<IORelation> getRelations() {
        if (relations == null) {
            relations = new LinkedList<>();
        }
        return relations;
    }

    public void add(IORelation r) {
        // A null argument is dropped, so this method never puts a null into the list.
        if (r != null) getRelations().add(r);
    }
    
    public void remove(IORelation r) {
        if (relations != null) relations.remove(r);
    }

    @Override
    public Iterator<IORelation> iterator() {
        return getRelations().iterator();
    }

    public Stream<IORelation> stream() {
        return getRelations().stream();
    }
    
    public boolean isEmpty() { return relations == null ? true : relations.isEmpty(); }
    public int size() { return relations == null ? 0 : relations.size(); }
    public IORelation get(int index) {
        // Before any list exists, every index fails with NoSuchElementException rather than the
        // IndexOutOfBoundsException an empty list would throw.
        if (relations == null)
            throw new NoSuchElementException();
        else
            return relations.get(index);
    }
}
