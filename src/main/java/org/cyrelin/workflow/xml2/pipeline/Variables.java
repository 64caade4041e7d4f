package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {@code variables} block of a pipeline. Each child element is a variable:
 * its element name is the variable name and its text the value.
 * <pre>
 * &lt;variables&gt;
 *   &lt;genome&gt;GRCh38&lt;/genome&gt;
 * &lt;/variables&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "variables")
public class Variables extends org.cyrelin.workflow.xml2.Variables
{
    private static final Logger logger = LoggerFactory.getLogger(Variables.class);

    @XmlAnyElement
    protected List<Element> vars;

    /**
     * The document used to create the elements of variables set through code.
     * Created on first use.
     */
    private transient Document elementSource;

    /**
     * Create an empty variables block.
     */
    public Variables()
    {
        super();
    }

    @Override
    protected Document getElementSource()
    {
        if (elementSource == null)
        {
            try
            {
                elementSource = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            }
            catch (ParserConfigurationException e)
            {
                logger.error("Cannot create a document to hold pipeline variables: {}", e.getMessage());
            }
        }
        return elementSource;
    }

    @Override
    public List<Element> getVars()
    {
        if (vars == null)
        {
            vars = new ArrayList<>();
        }
        return vars;
    }

    @Override
    protected boolean varsCreated()
    {
        return vars != null;
    }
}
