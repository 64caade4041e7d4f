/*
 * Redirects requests for the workflow XSDs from their published or older URLs to copies bundled on
 * the class path, for both SAX entity resolution and DOM Load and Save resource resolution. The
 * constructor fills mappedResources for the current schema base and each previous base, then
 * obtains a DOMImplementationLS used to build LSInput objects. Both resolve methods look up the
 * system id in that map. An unmapped id returns null, while a mapped path missing from the class
 * path throws. addLocalMapping can add or replace entries after construction.
 */
package org.cyrelin.workflow.xml2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocalEntityResolverImpl
    implements LocalResourceResolver
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keys are full schema URLs and values are class path resource paths; a later put for the same
     * URL replaces the earlier one.
     */
    protected Map<String, String> mappedResources = new HashMap<>();

    /**
     * Set once in the constructor, and construction fails rather than leave it null.
     */
    private DOMImplementationLS domLS;

    public LocalEntityResolverImpl()
    {
        addCompatibleMapping(Bindings.SCHEMA_URL_BASE);

        for (String base : Bindings.PREVIOUS_URL_BASES)
        {
            addCompatibleMapping(base);
        }

        DOMImplementationRegistry domImplReg;
        try
        {
            domImplReg = DOMImplementationRegistry.newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    "Something has gone wrong when fetching DOMImplementationRegistry:", e);
        }

        // The feature "LS" asks the registry for a Load and Save implementation; the registry
        // returns null when none is available, which the fallback below handles.
        domLS = (DOMImplementationLS) domImplReg.getDOMImplementation("LS");

        // Fall back to obtaining the DOMImplementationLS through a
        // DocumentBuilder when the registry does not provide one.
        if (domLS == null)
        {
            try
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                domLS = (DOMImplementationLS) db.getDOMImplementation();
            }
            catch (ParserConfigurationException e)
            {
                throw new RuntimeException(
                        "Something has gone wrong when initialising " +
                                "DocumentBuilderFactory:", e);
            }
        }

        if (domLS == null)
        {
            throw new RuntimeException("No DOMImplementationLS could be found");
        }
    }

    /**
     * Under one URL base, maps the current file name of each of the three schemas, and their older
     * version names, to the current local copy. Task and pipeline use COMPATIBLE_VERSIONS but
     * metadata uses its own list, so a metadata 1.4 URL stays unmapped.
     */
    private void addCompatibleMapping(String urlBase)
    {
        mappedResources.put(urlBase + Bindings.TASK_XSD,
                            Bindings.TASK_LOCAL_URL);

        mappedResources.put(urlBase + Bindings.PIPELINE_XSD,
                            Bindings.PIPELINE_LOCAL_URL);

        mappedResources.put(urlBase + Bindings.METADATA_XSD,
                            Bindings.METADATA_LOCAL_URL);

        for (String version : Bindings.COMPATIBLE_VERSIONS)
        {
            // Swaps the version text in the file name, so "task-1.8.xsd" becomes for example
            // "task-1.4.xsd", which is keyed to "/xsd/task-1.8.xsd".
            mappedResources.put(urlBase + Bindings.TASK_XSD
                                    .replace(Bindings.SCHEMA_VERSION, version),
                                Bindings.TASK_LOCAL_URL);

            mappedResources.put(urlBase + Bindings.PIPELINE_XSD
                                    .replace(Bindings.SCHEMA_VERSION, version),
                                Bindings.PIPELINE_LOCAL_URL);
        }

        for (String version : Bindings.METADATA_COMPATIBLE_VERSIONS)
        {
            mappedResources.put(urlBase + Bindings.METADATA_XSD
                                    .replace(Bindings.SCHEMA_VERSION, version),
                                Bindings.METADATA_LOCAL_URL);
        }
    }

    @Override
    public void addLocalMapping(String url, String localPath)
    {
        // Replaces any mapping the constructor made for the same URL.
        mappedResources.put(url, localPath);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException
    {
        InputSource source = null;
        // An exact string match on the whole systemId; a null or unlisted id finds nothing.
        String resourcePath = mappedResources.get(systemId);

        if (resourcePath != null)
        {
            // The leading "/" of the local path makes the lookup start at the class path root
            // rather than this class's package.
            InputStream in = LocalEntityResolverImpl.class.getResourceAsStream(resourcePath);
            if (in == null)
            {
                throw new SAXException(
                        "Cannot locate the XSD file " + resourcePath +
                                " on the class path.");
            }

            // The open stream passes to the parser, which reads it; this method does not close it.
            source = new InputSource(in);
            if (logger.isDebugEnabled())
            {
                logger.debug("XSD for systemId " + systemId + " loaded from the classpath as " + resourcePath);
            }
        }

        // Null lets the SAX parser resolve the entity in its own way.
        return source;
    }

    @Override
    public LSInput resolveResource(
            String type, String namespaceURI, String publicId,
            String systemId, String baseURI)
    {
        LSInput input = null;
        String resourcePath = mappedResources.get(systemId);

        if (resourcePath != null)
        {
            InputStream in = LocalEntityResolverImpl.class.getResourceAsStream(resourcePath);
            if (in == null)
            {
                // Unchecked because resolveResource declares no checked exceptions.
                throw new RuntimeException(
                        "Cannot locate the XSD file " + resourcePath +
                                " on the class path.");
            }

            // The requested ids and base URI are copied onto the input, so relative references
            // inside the loaded schema resolve against the requested URL and can be mapped again.
            input = domLS.createLSInput();
            input.setPublicId(publicId);
            input.setBaseURI(baseURI);
            input.setSystemId(systemId);
            input.setByteStream(in);

            if (logger.isDebugEnabled())
            {
                logger.debug("XSD for systemId " + systemId + " loaded from the classpath as " + resourcePath);
            }
        }

        return input;
    }
}
