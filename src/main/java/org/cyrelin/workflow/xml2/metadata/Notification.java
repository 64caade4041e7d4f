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

import org.cyrelin.workflow.xml2.Bindings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A notification sent when a pipeline run ends. The <code>type</code> selects the listener that
 * sends it (the Spring bean <code><i>type</i>NotificationBean</code>); <code>success</code> and
 * <code>failure</code> say whether it is sent after a successful and after a failed run. The
 * child elements are configuration for the listener, such as the <code>recipient</code> and
 * <code>subject</code> of an e-mail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "notification")
public class Notification
{
    /**
     * The kind of notification, which names the listener bean.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String type;

    /**
     * Whether to notify after a successful run. Defaults to true.
     */
    @XmlAttribute
    protected Boolean success;

    /**
     * Whether to notify after a failed run. Defaults to true.
     */
    @XmlAttribute
    protected Boolean failure;

    /**
     * Configuration for the listener, one element per setting.
     */
    @XmlAnyElement
    protected List<Element> configurationElements;

    /**
     * Creates new configuration elements; made when the first one is added.
     */
    private transient Document elementSource;

    /**
     * JAXB needs a no-argument constructor to unmarshal this type.
     */
    public Notification()
    {
    }

    /**
     * @param type The kind of notification, which names the listener bean.
     */
    public Notification(String type)
    {
        // Not checked; the type is required by the schema, and it names the listener bean by
        // adding "NotificationBean".
        this.type = type;
    }

    /**
     * Gets the kind of notification.
     * @return
     * The type, which with "NotificationBean" appended names the listener bean.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Gets whether to notify after a successful run.
     * @return
     * The flag; true when it has not been set.
     */
    public boolean isSuccess()
    {
        // The field stays null when the attribute is absent, so the default of true is applied
        // here and an unset flag is not written back.
        return success == null ? true : success.booleanValue();
    }

    /**
     * Sets whether to notify after a successful run.
     * @param success
     * The flag.
     */
    public void setSuccess(boolean success)
    {
        // Once set, the attribute is written even when its value is the default, true.
        this.success = success;
    }

    /**
     * Gets whether to notify after a failed run.
     * @return
     * The flag; true when it has not been set.
     */
    public boolean isFailure()
    {
        // Same default as isSuccess: an absent attribute means notify.
        return failure == null ? true : failure.booleanValue();
    }

    /**
     * Sets whether to notify after a failed run.
     * @param failure
     * The flag.
     */
    public void setFailure(boolean failure)
    {
        this.failure = failure;
    }

    /**
     * Gets the configuration elements, in document order. This is the live list.
     * @return
     * The list of elements, never null.
     */
    public List<Element> getConfigurationElements()
    {
        if (configurationElements == null)
        {
            configurationElements = new ArrayList<>();
        }
        return configurationElements;
    }

    /**
     * Adds a configuration setting as a new element after the existing ones. A name may be
     * given more than once, e.g. for several recipients.
     *
     * @param name The element name, which names the setting.
     * @param text The value of the setting.
     * @throws IllegalStateException if no XML document can be created for the element.
     */
    public void addConfigurationElement(String name, String text)
    {
        // Made once per notification and reused. The field is transient, so JAXB never marshals
        // it.
        if (elementSource == null)
        {
            try
            {
                elementSource = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            }
            catch (ParserConfigurationException e)
            {
                // Unlike MetaVariables, which only logs, a failure here is thrown, as no element
                // could be added.
                throw new IllegalStateException("Cannot create an XML document for notification configuration.", e);
            }
        }

        // Made in the meta data namespace, as the elements read from a meta data file are.
        Element element = elementSource.createElementNS(Bindings.METADATA_NAMESPACE, name);
        element.setTextContent(text);
        // Appended, never replaced, so repeated names stay in the order they were added.
        getConfigurationElements().add(element);
    }
}
