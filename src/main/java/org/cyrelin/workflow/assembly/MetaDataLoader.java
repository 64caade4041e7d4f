package org.cyrelin.workflow.assembly;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.jaxp.validation.XMLSchema11Factory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.LocalResourceResolver;
import org.cyrelin.workflow.xml2.WarningErrorHandler;
import org.cyrelin.workflow.xml2.XercesFeatures;
import org.cyrelin.workflow.xml2.metadata.MetaData;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.metadata.ModeSpecific;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads meta data for pipelines from XML files.
 * <p>
 * This will load the file, and return the definition stored within it.
 * This class implements {@link InitializingBean}, so the schema, JAXB context and unmarshaller can be
 * set up correctly when dependencies are provided.
 * <p>
 * This will attempt to resolve URIs in meta data files to resources on the class path.
 * </p>
 */
public class MetaDataLoader implements InitializingBean
{
    /** Default character set for storing and transferring meta data. */
    public static final String DEFAULT_CHARSET = StandardCharsets.UTF_8.displayName();

    /** The class package where all the meta data classes are located. */
    protected static final Package metaDataPackage = MetaData.class.getPackage();

    // Not autowired to allow use without Spring.
    /** Logger for this class and subclasses. */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** Resolver to retrieve relative resources from local files. */
    private LocalResourceResolver resourceResolver;

    /** XML schema used to validate the meta data when it is being loaded and saved. */
    private Schema metaDataSchema;

    /** Configured XML reader to load meta data files, using the {@linkplain #metaDataSchema meta data schema}. */
    private XMLReader xmlReader;

    /** Context for working with the meta data objects. */
    private JAXBContext jaxbContext;

    /** Configured unmarshaller for loading meta data from XML. */
    private Unmarshaller unmarshaller;

    /** The namespace prefix mapper for XML persistence. Set externally with Spring. */
    private NamespacePrefixMapper namespaceMapper;

    /** Error handler and logger for schema validation issues. */
    private WarningErrorHandler errorHandler = new WarningErrorHandler(logger);

    /**
     * Sets up the JAXB unmarshaller.
     * This method must be called after all properties have been set up and is part of
     * the Spring interface.
     * @throws ParserConfigurationException If the SAX XML parser cannot be initialised correctly.
     * @throws SAXException If the schema cannot be located or set up.
     * @throws JAXBException If the JAXB persistence cannot be set up.
     */
    @Override
    public void afterPropertiesSet() throws ParserConfigurationException, SAXException, JAXBException
    {
        // Locate the schema on the class path.
        URL schemaUrl = getClass().getResource("/xsd/metadata-1.8.xsd");

        // Class.getResource returns null rather than throwing, so fail early here with the path
        // named.
        if (schemaUrl == null)
            throw new SAXException("Cannot locate schema /xsd/metadata-1.8.xsd on class path.");

        // Load and validate the schema.
        SchemaFactory factory = SchemaFactory.newInstance(Constants.W3C_XML_SCHEMA11_NS_URI);
        // Only checked when assertions are enabled; the factory is requested for the XML Schema
        // 1.1 namespace.
        assert factory instanceof XMLSchema11Factory : "Not an XML 1.1 schema factory.";
        // The resolver must already be injected. Spring calls afterPropertiesSet after the
        // setters, so it is set by then when the class is used as a bean.
        factory.setResourceResolver(resourceResolver);

        // The schema URL is used as the system ID, so relative references inside the schema
        // resolve against its location.
        Source source = new SAXSource(new InputSource(schemaUrl.toExternalForm()));

        metaDataSchema = factory.newSchema(source);

        // Set up the SAX parser using the schema and the LocalResourceResolver.

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Schema validation comes from setSchema. setValidating(false) only turns off DTD
        // validation, which is separate from schema validation.
        saxFactory.setSchema(metaDataSchema);
        saxFactory.setValidating(false);
        // Namespace awareness is needed for schema validation and for JAXB to match elements to
        // its classes. XInclude directives are expanded during the parse.
        saxFactory.setNamespaceAware(true);
        saxFactory.setXIncludeAware(true);

        SAXParser saxParser = saxFactory.newSAXParser();
        xmlReader = saxParser.getXMLReader();
        xmlReader.setFeature("http://apache.org/xml/features/validation/schema", XercesFeatures.SCHEMA_FEATURE_ON);
        // External entities are routed through the local resolver instead of being fetched by
        // their own protocol.
        xmlReader.setEntityResolver(resourceResolver);
        xmlReader.setErrorHandler(errorHandler);

        // Set up the JAXB context and unmarshaller.
        jaxbContext = JAXBContext.newInstance(metaDataPackage.getName());
        unmarshaller = jaxbContext.createUnmarshaller();
        // The unmarshaller validates against the same schema as the SAX reader.
        unmarshaller.setSchema(metaDataSchema);

        // This handles stopping on catching validation errors during unmarshalling.
        unmarshaller.setEventHandler(errorHandler);
    }

    /**
     * Sets up the object that will resolve resources on the local file system.
     * This is not due to it's capability to read different URI formats, rather it's used to force
     * it not to read a protocol at all, using local files instead.
     * @param resourceResolver Thingy to turn URIs into resources.
     * @throws IllegalArgumentException If {@code resourceResolver} is {@code null}.
     */
    @Required
    public void setResourceResolver(LocalResourceResolver resourceResolver)
    {
        // Null is rejected here because afterPropertiesSet passes the resolver to both the schema
        // factory and the reader.
        if (resourceResolver == null)
            throw new IllegalArgumentException("The XML resource resolver cannot be set to null.");

        this.resourceResolver = resourceResolver;
    }

    /**
     * Sets up the namespace prefix mapper for nice XML.
     * @param mapper The namespace mapper set up with prefix-namespace associations.
     * @throws IllegalArgumentException If {@code mapper} is {@code null}.
     */
    @Required
    public void setNamespaceMapper(NamespacePrefixMapper mapper)
    {
        if (mapper == null)
            throw new IllegalArgumentException("The namespace mapper cannot be set to null.");

        this.namespaceMapper = mapper;
    }

    /**
     * Load and validate meta definition data from an XML file.
     * @param metaFile The file to load the meta definition data from.
     * @return An object of type {@link MetaData}, which contains the imported meta data.
     * @throws SAXException If the meta data cannot be found or fails to validate.
     * @throws JAXBException If the meta data cannot be parsed or cast into the meta definitions.
     * @throws MetaDataException If the meta data fails structural or sanity checks.
     * @throws IOException If the file cannot be opened.
     */
    public MetaData loadMetaData(File metaFile) throws SAXException, JAXBException, MetaDataException, IOException
    {
        // Made absolute so that error messages and the stored meta file URI carry the full path.
        metaFile = metaFile.getAbsoluteFile();
        errorHandler.setCurrentFile(metaFile);

        // The stream overload closes this FileInputStream.
        MetaData meta = loadMetaData(new FileInputStream(metaFile), metaFile);
        meta.setMetaFileURI(metaFile.toURI());
        return meta;
    }

    /**
     * Load and validate the meta data from a URL, usually a file.
     * @param url URL pointing to the XML file to load the meta data from.
     * @return An object of type {@link MetaData}, which contains the imported meta data.
     * @throws SAXException If the meta data cannot be found or fails to validate.
     * @throws JAXBException If the meta data cannot be parsed or cast into the meta definitions.
     * @throws MetaDataException If the meta data fails structural or sanity checks.
     * @throws IOException If the URL cannot be opened.
     */
    public MetaData loadMetaData(URL url) throws SAXException, JAXBException, MetaDataException, IOException
    {
        // uri stays null if the URL cannot be converted, and the meta file URI is then set to
        // null.
        URI uri = null;

        try
        {
            uri = url.toURI();
            errorHandler.setCurrentURI(uri);
        }
        catch (URISyntaxException e)
        {
            logger.debug("Cannot convert URL {} to a URI: {}", url, e.getMessage());
        }

        // The stream opened here is closed by the stream overload.
        MetaData meta = loadMetaData(url.openStream(), url);
        meta.setMetaFileURI(uri);
        return meta;
    }

    /**
     * Load and validate a pipeline definition from a stream.
     * @param in The input stream to read from (which will be closed at the end).
     * @param origin A meaningful string or object used to describe the origin of the data
     *     (usually a filename but potentially something else).
     * @return An object of type {@link MetaData}, which contains the imported meta data.
     * @throws JAXBException If the meta data cannot be parsed or cast into the meta definitions.
     * @throws MetaDataException If the meta data fails structural or sanity checks.
     * @throws IOException If the input stream can't be closed at the end.
     */
    public synchronized MetaData loadMetaData(InputStream in, Object origin)
                                                 throws JAXBException, MetaDataException, IOException
    {
        MetaData metaData;
        try
        {
            // Pairing the configured reader with the stream means schema validation, XInclude and
            // entity resolution all apply during the parse.
            SAXSource source = new SAXSource(xmlReader, new InputSource(in));
            JAXBElement<MetaData> rootElement
                = unmarshaller.unmarshal(source, MetaData.class);

            metaData = rootElement.getValue();
        }
        finally
        {
            // The stream is closed even when unmarshalling throws.
            in.close();
        }

        // Wiring happens before the checks, which walk the sets and their specialisations.
        wireSpecialisationsToSets(metaData);

        // Check stuff in here.
        MetaDataException exception = new MetaDataException();
        // Both checks add to the same exception, so mode and structure problems are reported
        // together.
        checkModeConfigurations(metaData, exception);
        checkVariablesAndSpecialisations(metaData, exception);

        if (exception.hasErrors())
            throw exception;

        return metaData;
    }

    /**
     * Wires up all child specialisations to their corresponding parent set object.
     * This modifies all contained specialisation sets in the top-level definition.
     * @param metaDef Meta definition containing the sets and specialisations.
     * @see SpecialisationSet#wireSpecialisations()
     */
    protected void wireSpecialisationsToSets(MetaDefinitionRefinement metaDef)
    {
        for(SpecialisationSet set : metaDef.getSpecialisationSets())
        {
            set.wireSpecialisations();
        }
    }

    /**
     * Checks variables in mode configurations and mode variables.
     * @param metaData A loaded set of meta data
     * @param exception The repository for any exceptions that may occur.
     */
    protected void checkModeConfigurations(MetaData metaData, MetaDataException exception)
    {
        // Both sets are reused across the two loops. vars is cleared after each block, so a
        // variable counts as duplicated only within one block.
        Set<String> modes = new HashSet<>();
        Set<String> vars = new HashSet<>();

        for (ModeSpecific mc : metaData.getModeConfigurations())
        {
            // Check the mode itself hasn't been declared before.
            String mode = mc.getMode();
            // Set.add returns false when the mode is already present.
            boolean duplicate = !modes.add(mode);

            if (duplicate)
            {
                exception.addVariable(mode, "There is more than one mode configuration with the name \"" + mode + "\".");
            }

            // Check variables within the mode configurations haven't been redeclared.
            for (Element element : mc.getVars())
            {
                String var = element.getNodeName();
                if (vars.contains(var))
                {
                    exception.addVariable(var, "There is more than one variable \"" + var +
                            "\" in the configuration for mode \"" + mode + "\".");
                }
                vars.add(var);
            }

            vars.clear();
        }

        // Cleared so that mode variables blocks are checked separately. The same mode name may
        // appear once among configurations and once among variables blocks.
        modes.clear();

        for (ModeSpecific mc : metaData.getModeVariables())
        {
            // Check the mode itself hasn't been declared before.
            String mode = mc.getMode();
            boolean duplicate = !modes.add(mode);

            if (duplicate)
            {
                exception.addVariable(mode, "There is more than one mode variables block with the name \"" + mode + "\".");
            }

            // Check variables within the mode configurations haven't been redeclared.
            for (Element element : mc.getVars())
            {
                String var = element.getNodeName();
                if (vars.contains(var))
                {
                    exception.addVariable(var, "There is more than one variable \"" + var +
                            "\" in the configuration for mode \"" + mode + "\".");
                }
                vars.add(var);
            }

            vars.clear();
        }
    }

    /**
     * Checks specialisations in meta data structure.
     * Interface point tp begin checking sets of specialisations within a set of meta data.
     * Here we just create a meta data processing configuration object to allow pushing and popping
     * and off we go.
     * @param metaData A loaded set of meta data
     * @param exception The repository for any exceptions that may occur.
     */
    protected void checkVariablesAndSpecialisations(MetaData metaData, MetaDataException exception)
    {
        // This configuration serves only as a push/pop stack for the walk.
        PipelineConfig configForStack = PipelineConfig.createConfigForInitialisation();
        configForStack.setMetaData(metaData);

        // A null set marks the top level, which is not pushed.
        recursiveValidation(metaData, null, configForStack, exception);
    }

    /**
     * Checks a level of the meta data for duplicated variables and for missing or duplicated
     * specialisation set identifiers, then recurses into every specialisation of every
     * specialisation set at that level.
     * <p>
     * The top level of meta data will have <code>currentSet</code> being <code>null</code>.
     * </p>
     * @param currentSpec The meta data or specialisation being checked.
     * @param currentSet The specialisation set that contains <code>currentSpec</code>. This is
     *     <code>null</code> when we're at the top, so the top level meta data is being checked.
     * @param configForStack The currently active meta data configuration for pushing and popping
     *     as we delve into the tree of meta data.
     * @param exception The repository for any exceptions that may occur.
     */
    private void recursiveValidation
    (
        final MetaDefinitionRefinement currentSpec,
        final SpecialisationSet         currentSet,
        final PipelineConfig            configForStack,
        final MetaDataException         exception
    )
    {
        String setDescription;

        if (currentSet == null)
            setDescription = "top level meta data";
        else
        {
            configForStack.pushSpecialisation((Specialisation) currentSpec);
            setDescription = "specialisation[" + configForStack.getCurrentSpecialisationId() + "]";
        }

        // Grab the current specialisation ID as an explicit variable
        // to remove any chance of being out of sync.
        String identifier = configForStack.getCurrentSpecialisationId();

        try
        {
            // Variable checks.

            // Check we've not got multiple variables declared in one level.
            Set<String> knownVariables = new HashSet<>();
            Set<String> errorVariables = new HashSet<>();

            for (Element var : currentSpec.getVariables())
            {
                String name = var.getTagName();

                // errorVariables limits the error to one per duplicated name per level, so three
                // "x" variables give a single error.
                if (knownVariables.contains(name) && !errorVariables.contains(name))
                {
                    exception.addVariable(name, identifier,
                                "Variable \"" + name + "\" has been declared in the " +
                                setDescription + " more than once.");
                    errorVariables.add(name);
                }

                knownVariables.add(name);
            }

            // Find out if we need an identifier on specialisation sets.
            // Remember: There can be an unnamed set in amongst named ones.
            int numberOfSetsInMetaData = currentSpec.getSpecialisationSets().size();

            if (numberOfSetsInMetaData > 1)
            {
                // If there is more than one specialisation set here then every one must have an identifier, including the first.
                for (SpecialisationSet subset : currentSpec.getSpecialisationSets())
                {
                    String id = subset.getIdentifier();
                    if (StringUtils.isEmpty(id))
                    {
                        exception.addVariable(null, identifier,
                                "More than one specialisation set is defined within " + setDescription +
                                ", so an identifier for each is required.");
                        // One error per level is enough, however many sets lack an identifier.
                        break;
                    }
                }
            }

            Set<String> metadataSetIds = new HashSet<>();
            Set<String> errorSetIds = new HashSet<>();

            // Set identifier name checks.
            for (SpecialisationSet subset : currentSpec.getSpecialisationSets())
            {
                String id = subset.getIdentifier();

                if (StringUtils.isNotEmpty(id))
                {
                    // As with variables, each duplicated identifier is reported once per level.
                    if (metadataSetIds.contains(id) && !errorSetIds.contains(id))
                    {
                        exception.addVariable(
                                null, identifier,
                                "More than one specialisation set is defined within " + setDescription +
                                " with the identifier \"" + id + "\". Set identifiers must be unique.");
                        errorSetIds.add(id);
                    }

                    metadataSetIds.add(id);
                }
            }

            // Specialisation checks.

            for (SpecialisationSet specialisationSet : currentSpec.getSpecialisationSets())
            {
                for (Specialisation specialisation : specialisationSet.getSpecialisations())
                {
                    // The child call pushes the specialisation and pops it in its own finally
                    // block.
                    recursiveValidation(specialisation, specialisationSet, configForStack, exception);
                }
            }
        }
        finally
        {
            // No matter what, if we've switched a specialisation on then switch it off again.
            configForStack.popSpecialisation();
        }
    }

    /**
     * Write a set of meta data to an open text stream in XML format.
     * The writes will be done using UTF-8 character encoding.
     * <p>
     * When writing meta data consumers need to know what character encoding was used,
     * so UTF-8 will be used for every stored meta data file. This includes descriptions,
     * sample names, comments, etc.
     * </p>
     * @param metaData The meta data to write to XML.
     * @param writer The writer/stream to write the XML into.
     * @throws IOException If an I/O error occurs when reading or writing.
     * @throws JAXBException If a JAXB exception occurs (hopefully serialisation related!).
     * @throws XMLStreamException If an XML stream error occurs.
     * @throws IllegalArgumentException If {@code metaData} or {@code writer} are {@code null}.
     */
    public void writeMetaData(MetaData metaData, Writer writer)
                                             throws IOException, JAXBException, XMLStreamException
    {
        writeMetaData(metaData, writer, DEFAULT_CHARSET);
    }

    /**
     * Write a set of meta data to an open text stream in XML format.
     * The specified character set will be passed on to the XML writer but not to the actual
     * stream, so the necessary steps must be taken to ensure encoding is correct.
     * @param metaData The meta data to write to XML.
     * @param writer The writer/stream to write the XML into.
     * @param charset The character set to use for encoding any text written out.
     *     If not supplied, UTF-8 will be used so it is safe not to provide an encoding.
     * @throws IOException If an I/O error occurs when reading or writing.
     * @throws JAXBException If a JAXB exception occurs (hopefully serialisation related!).
     * @throws XMLStreamException If an XML stream error occurs.
     * @throws IllegalArgumentException If {@code metaData} or {@code writer} are {@code null}.
     */
    public void writeMetaData(MetaData metaData, Writer writer, String charset)
                                                  throws IOException, JAXBException, XMLStreamException
    {
        if (metaData == null)
            throw new IllegalArgumentException("metaData cannot be null");

        if (writer == null)
            throw new IllegalArgumentException("writer cannot be null");

        if (charset == null)
        {
            logger.warn("No character set provided for meta data writing. Defaulting to " + DEFAULT_CHARSET);
            // A null charset falls back to UTF-8 instead of failing.
            charset = DEFAULT_CHARSET;
        }

        // Set up the JAXB serialiser to produce an XML fragment.
        XmlSchema schemaAnnotation = metaDataPackage.getAnnotation(XmlSchema.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        // In fragment mode the marshaller writes no XML declaration of its own. The declaration
        // comes from writeStartDocument below, with this charset and version 1.1.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        // The encoding only goes into the declaration; the Writer does the actual encoding, and
        // the caller must make the two match.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, charset);
        marshaller.setProperty(
                Marshaller.JAXB_SCHEMA_LOCATION,
                schemaAnnotation.namespace() + " " + Bindings.METADATA_URL);

        // This property name belongs to the JAXB reference implementation; the mapper chooses the
        // namespace prefixes in the output.
        marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", namespaceMapper);
        // Output is validated against the schema as it is marshalled.
        marshaller.setSchema(metaDataSchema);

        // Set up the XML writer for pretty-printed XML.
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        IndentingXMLStreamWriter xmlStream
            = new IndentingXMLStreamWriter(xmlOutputFactory.createXMLStreamWriter(writer));

        xmlStream.setIndentStep("    "); // Four spaces.
        xmlStream.writeStartDocument(charset, "1.1");
        marshaller.marshal(metaData, xmlStream);
        xmlStream.writeEndDocument();
        // The writer is flushed but not closed; the caller still owns it.
        xmlStream.flush();
    }

    /**
     * Write a set of meta data to an open stream in XML format.
     * The writes will be done using UTF-8 character encoding.
     * <p>
     * When writing meta data consumers need to know what character encoding was used,
     * so UTF-8 will be used for every stored meta data file. This includes descriptions,
     * sample names, comments, etc.
     * </p>
     * @param metaData The meta data to write to XML.
     * @param out The stream to write the serialised XML to.
     * @throws IOException If an I/O error occurs when reading or writing.
     * @throws JAXBException If a JAXB exception occurs (hopefully serialisation related!).
     * @throws XMLStreamException If an XML stream error occurs.
     * @throws IllegalArgumentException If {@code metaData} or {@code out} are {@code null}.
     */
    public void writeMetaData(MetaData metaData, OutputStream out)
                                             throws IOException, JAXBException, XMLStreamException
    {
        writeMetaData(metaData, out, DEFAULT_CHARSET);
    }

    /**
     * Write a set of meta data to an open stream in XML format.
     * @param metaData The meta data to write to XML.
     * @param out The stream to write the serialised XML to.
     * @param charset The character set to use for encoding any text written out.
     *     If not supplied, UTF-8 will be used so it is safe not to provide an encoding.
     * @throws IOException If an I/O error occurs when reading or writing.
     * @throws JAXBException If a JAXB exception occurs (hopefully serialisation related!).
     * @throws XMLStreamException If an XML stream error occurs.
     * @throws IllegalArgumentException If either {@code metaData} or {@code out} are {@code null}.
     */
    public void writeMetaData(MetaData metaData, OutputStream out, String charset)
                                                  throws IOException, JAXBException, XMLStreamException
    {
        if (metaData == null)
            throw new IllegalArgumentException("metaData cannot be null");

        if (out == null)
            throw new IllegalArgumentException("out cannot be null");

        if (charset == null)
        {
            // A null charset falls back to UTF-8 instead of failing.
            logger.warn("No character set provided for meta data writing. Defaulting to {}.", DEFAULT_CHARSET);
            charset = DEFAULT_CHARSET;
        }

        // Wrap the supplied output stream in an OutputStreamWriter with
        // the specified character encoding, as the XML writing needs a Writer.

        OutputStreamWriter writer = new OutputStreamWriter(out, charset);

        writeMetaData(metaData, writer, charset);
    }
}
