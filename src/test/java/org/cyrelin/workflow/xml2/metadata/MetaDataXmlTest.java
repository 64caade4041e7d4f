/*
 * Tests the meta data XML binding against an example resource and against meta data built in code.
 * Every read goes through one unmarshal call with MetaData as the declared type, on a JAXB context
 * rebuilt before each test. The round trip marshals to a string with the schema location and
 * prefix mapper set, then reads that string back through the same context. The first test checks
 * set lookups before and after wiring, the second the values held at each level, and the third
 * what survives a write and a read.
 */
package org.cyrelin.workflow.xml2.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.transform.stream.StreamSource;

import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.WorkflowNamespacePrefixMapper;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Reads and writes meta data the way MetaDataLoader does: a JAXB context made from the name of
 * MetaData's package, unmarshalling into MetaData, and marshalling with the namespace prefix
 * mapper and the schema location taken from the package's XmlSchema annotation.
 */
public class MetaDataXmlTest
{
    /**
     * Every read, and the marshaller in the round trip, come from this context.
     */
    private JAXBContext context;

    @Before
    public void setUp() throws Exception
    {
        // A context path rather than a class list, so JAXB finds the bound classes through the
        // package's ObjectFactory or jaxb.index.
        context = JAXBContext.newInstance(MetaData.class.getPackage().getName());
    }

    private MetaData read(StreamSource source) throws Exception
    {
        // Unmarshalling with a declared type gives a JAXBElement whatever the root element is
        // named, so getValue yields the MetaData.
        return context.createUnmarshaller().unmarshal(source, MetaData.class).getValue();
    }

    private MetaData readExample() throws Exception
    {
        // The resource is resolved relative to this class's package. The stream is closed only
        // after read has returned its result.
        try (InputStream in = getClass().getResourceAsStream("run-meta.xml"))
        {
            return read(new StreamSource(in));
        }
    }

    /**
     * Sets are found by identifier; the set without identifier only when it is the one set of
     * its level. Wiring links every specialisation, at every depth, to its set.
     */
    @Test
    public void specialisationSetsAreFoundAndWired() throws Exception
    {
        MetaData meta = readExample();

        assertNull("two sets at the top, so no anonymous one", meta.getSpecialisationSet(null));
        assertNull(meta.getSpecialisationSet("samples"));

        SpecialisationSet lanes = meta.getSpecialisationSet("lanes");
        assertEquals(Arrays.asList("lane1", "lane2"),
                lanes.getSpecialisations().stream().map(Specialisation::getIdentifier).collect(Collectors.toList()));

        Specialisation lane1 = lanes.getSpecialisations().get(0);
        // The nested set is fetched with an empty identifier here and with null below. assertSame
        // shows that both lookups return the same set.
        SpecialisationSet samples = lane1.getSpecialisationSet("");
        assertEquals(2, samples.getSpecialisations().size());
        assertSame(samples, lane1.getSpecialisationSet(null));

        // Iterating the set itself must visit the same two specialisations as its list. Until
        // wiring, none of them knows its parent set.
        int count = 0;
        for (Specialisation sample : samples)
        {
            count++;
            assertNull(sample.getParentSet());
        }
        assertEquals(2, count);
        assertTrue(samples.getSpecialisations().get(0).isActive());
        assertFalse(samples.getSpecialisations().get(1).isActive());

        // Wiring is called only on the top-level sets, yet the checks below show that it also
        // reaches the nested samples set.
        for (SpecialisationSet set : meta.getSpecialisationSets())
        {
            set.wireSpecialisations();
        }
        assertSame(lanes, lane1.getParentSet());
        assertSame(samples, samples.getSpecialisations().get(1).getParentSet());
        assertSame(meta.getSpecialisationSet("controls"),
                meta.getSpecialisationSet("controls").getSpecialisations().get(0).getParentSet());
    }

    /**
     * Each level holds its own variables; transient values hide proper ones until removed.
     * Mode blocks, task settings and notifications carry what the runners read.
     */
    @Test
    public void variablesAndSettingsOfEachLevel() throws Exception
    {
        MetaData meta = readExample();

        // Variables are DOM elements whose tag name is the variable name, kept in document order;
        // getVariable returns the element's text.
        assertEquals(Arrays.asList("genome", "threads"),
                meta.getVariables().stream().map(Element::getTagName).collect(Collectors.toList()));
        assertEquals("4", meta.getVariable("threads"));

        Specialisation lane1 = meta.getSpecialisationSet("lanes").getSpecialisations().get(0);
        assertEquals("8", lane1.getVariable("threads"));
        assertNull("levels above are not consulted", lane1.getVariable("genome"));

        Specialisation lane2 = meta.getSpecialisationSet("lanes").getSpecialisations().get(1);
        assertTrue(lane2.getVariables().isEmpty());
        // getVariable also consults the transient values, which are kept apart from the element
        // list.
        lane2.setTransientVariable("genome", "mm10");
        assertEquals("mm10", lane2.getVariable("genome"));
        assertTrue("transient variables are not elements", lane2.getVariables().isEmpty());

        // A transient value hides the element: 16 while it is set. Setting it to null removes it,
        // and the element's 4 shows again.
        meta.setTransientVariable("threads", "16");
        assertEquals("16", meta.getVariable("threads"));
        meta.setTransientVariable("threads", null);
        assertEquals("4", meta.getVariable("threads"));

        // Keys missing from a mode block give null. A mode with no block gives null rather than an
        // empty configuration.
        ModeConfiguration lsf = meta.getModeConfiguration("lsf");
        assertEquals("normal", lsf.get("queue"));
        assertEquals("50", lsf.get("maximumSubmittedJobs"));
        assertNull(lsf.get("pollingInterval"));
        assertNull(meta.getModeConfiguration("local"));

        // isLogged has three states: false when the definition sets false, and null when it leaves
        // it out. A task with no specification gives no object at all.
        assertEquals(Boolean.FALSE, meta.getSpecificationForTask("align").isLogged());
        assertNull(meta.getSpecificationForTask("sort").isLogged());
        assertNull(meta.getSpecificationForTask("index"));

        Notification email = meta.getNotifications().get(0);
        assertEquals("email", email.getType());
        assertTrue(email.isSuccess());
        assertFalse(email.isFailure());
        // Configuration elements keep their order and element names, so each one is rendered as
        // name:text.
        assertEquals(Arrays.asList("recipient:ops@example.org", "subject:Run finished"),
                email.getConfigurationElements().stream()
                    .map(e -> e.getNodeName() + ":" + e.getTextContent()).collect(Collectors.toList()));

        assertEquals(VersionsFileFormat.XML, meta.getVersionsFile().getFormat());
        assertEquals("versions.xml", meta.getVersionsFile().getFile());
    }

    /**
     * Meta data built in code, as the meta file tools build it, is written and read back with
     * its variables, mode settings and notification configuration intact. Transient variables
     * are not written.
     */
    @Test
    public void builtMetaDataIsWrittenAndReadBack() throws Exception
    {
        MetaData meta = new MetaData();
        meta.setPipeline("pipeline.xml");
        // Passing true creates the block when it is missing, unlike the one-argument lookup used
        // on the example.
        meta.getModeConfiguration("local", true).setVariable("maxCpuResources", "4");
        meta.setVariable("genome", "hg38");
        // Setting a variable to null removes it, so it is absent after the read back.
        meta.setVariable("unused", "x");
        meta.setVariable("unused", null);
        // Transient, so it must not appear anywhere in the written text.
        meta.setTransientVariable("temporary", "t");
        // No format is given; the format read back is TEXT.
        meta.setVersionsFile("versions.txt", null);

        Notification failure = new Notification("email");
        // Only success is cleared here; the copy read back reports failure as true.
        failure.setSuccess(false);
        failure.addConfigurationElement("recipient", "a@example.org");
        failure.addConfigurationElement("recipient", "b@example.org");
        meta.getNotifications().add(failure);

        // The namespace comes from the package-level XmlSchema annotation.
        String namespace = MetaData.class.getPackage().getAnnotation(XmlSchema.class).namespace();
        assertEquals(Bindings.METADATA_NAMESPACE, namespace);

        Marshaller marshaller = context.createMarshaller();
        // JAXB_SCHEMA_LOCATION takes space-separated pairs of namespace and location; here there
        // is one pair.
        marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, namespace + " " + Bindings.METADATA_URL);
        // The property name comes from Bindings, and the mapper decides the prefix each namespace
        // is written with.
        marshaller.setProperty(Bindings.PREFIX_MAPPER_PROPERTY, new WorkflowNamespacePrefixMapper());
        StringWriter xml = new StringWriter();
        marshaller.marshal(meta, xml);

        // The meta data namespace is the default one, so its elements carry no prefix.
        assertTrue(xml.toString(), xml.toString().contains(" xmlns=\"" + Bindings.METADATA_NAMESPACE + "\""));
        assertTrue(xml.toString(), xml.toString().contains("<pipeline>pipeline.xml</pipeline>"));
        assertFalse(xml.toString(), xml.toString().contains("temporary"));

        MetaData back = read(new StreamSource(new StringReader(xml.toString())));

        assertEquals("pipeline.xml", back.getPipeline());
        assertEquals("hg38", back.getVariable("genome"));
        assertNull(back.getVariable("unused"));
        assertNull(back.getVariable("temporary"));
        assertEquals("4", back.getModeConfiguration("local").get("maxCpuResources"));
        assertEquals(VersionsFileFormat.TEXT, back.getVersionsFile().getFormat());

        Notification readFailure = back.getNotifications().get(0);
        assertFalse(readFailure.isSuccess());
        assertTrue(readFailure.isFailure());
        // Two elements of the same name both survive, in the order they were added.
        List<String> recipients = readFailure.getConfigurationElements().stream()
                .map(Element::getTextContent).collect(Collectors.toList());
        assertEquals(Arrays.asList("a@example.org", "b@example.org"), recipients);
    }
}
