package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The input descriptor class.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inputDescriptor")
public class InputDescriptor extends AbstractIODescriptor
{
	/**
	 * Default constructor.
	 */
	public InputDescriptor()
	{
		// Empty
	}

	/**
	 * Constructor with name, flag and plurality all specified.
	 * @param name
	 * The input's name. Mustn't be empty or null.
	 * @param flag
	 * The flag to be used for this descriptor on the command line. May be null.
	 * @param plurality
	 * The plurality of this input's file list. Mustn't be null.
	 */
	public InputDescriptor(String name, String flag, Fileset plurality)
	{
		// Name, flag and plurality validation happen in AbstractIODescriptor; this class only
		// fixes the descriptor type as INPUT.
		super(name, flag, plurality);
	}

	/**
	 * Constructor with a name and plurality.
	 * @param name
	 * The input's name. Mustn't be empty or null.
	 * @param plurality
	 * The plurality of this input's file list. Mustn't be null.
	 * The default flag will be set.
	 */
	public InputDescriptor(String name, Fileset plurality)
	{
		super(name, plurality);
	}

	/**
	 * Constructor with a name and flag. Plurality will be set to SINGLE.
	 * @param name
	 * The input's name. Mustn't be empty or null.
	 * @param flag
	 * The flag to be used for this descriptor on the command line. May be null.
	 */
	public InputDescriptor(String name, String flag)
	{
		super(name, flag);
	}

	/**
	 * Constructor with name. Flag and plurality will be set to defaults.
	 * @param name
	 * The input's name. Mustn't be empty or null.
	 */
	public InputDescriptor(String name)
	{
		super(name);
	}

	/**
	 * Inputs and outputs share AbstractIODescriptor and are told apart only by this type.
	 */
	@Override
	public DescriptorType getDescriptorType()
	{
		return DescriptorType.INPUT;
	}
}
