package org.cyrelin.workflow.xml2.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cyrelin.workflow.xml2.Variables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A block of variables that applies to one execution mode only. The meta data uses it twice: as
 * the execution configuration of a mode (<code>execution</code> elements) and as pipeline
 * variables overridden for a mode (<code>variables</code> elements within
 * <code>modeVariables</code>). Each child element is one variable: its name is the variable
 * name and its text the value, e.g.
 * <code>&lt;execution mode="lsf"&gt;&lt;queue&gt;normal&lt;/queue&gt;&lt;/execution&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modeSpecific")
public class ModeSpecific extends Variables implements ModeConfiguration
{
    /**
     * The execution mode these variables apply to.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String mode;

    /**
     * The variable elements.
     */
    @XmlAnyElement
    protected List<Element> vars;

    /**
     * Creates new variable elements; made when the first one is needed.
     */
    private transient Document elementSource;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public ModeSpecific()
    {
    }

    /**
     * @param mode The execution mode these variables apply to.
     */
    public ModeSpecific(String mode)
    {
        this.mode = mode;
    }

    /**
     * Gets the execution mode these variables apply to.
     * @return
     * The mode name.
     */
    public String getMode()
    {
        return mode;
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
                Logger logger = LoggerFactory.getLogger(getClass());
                logger.error("Cannot create an XML document for new variables: {}", e.getMessage());
            }
        }
        return elementSource;
    }
}
