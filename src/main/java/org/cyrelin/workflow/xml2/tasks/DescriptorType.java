package org.cyrelin.workflow.xml2.tasks;

/**
 * Enum used to identify the input/output or argument type
 * of a particular descriptor.
 */
    
public enum DescriptorType
{
    INPUT,
    OUTPUT,
    /**
     * ArgumentDescriptor always reports this value.
     */
    ARGUMENT,
    IMPLICIT_OUTPUT;
}
