/*
 * Tests that task definition XML, from a resource or from inline strings, becomes a TaskDescriptor
 * with the right enumeration constants, version subclasses and descriptor settings. It also tests
 * that namespace and parse errors end the read. setUp hands one WarningErrorHandler to both the
 * SAX reader and the unmarshaller, so parser problems and binding events reach the same handler.
 * read pairs that reader with each input in a SAXSource. JUnit builds a new instance for each
 * test, so handler state such as a URI set in one test is not carried into another.
 */
package org.cyrelin.workflow.xml2.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.cyrelin.workflow.xml2.Bindings;
import org.cyrelin.workflow.xml2.WarningErrorHandler;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Reads task definitions the way TaskLoader does: a JAXB context made from the package name, a
 * namespace-aware SAX reader and the shared warning/error handler, unmarshalling into
 * TaskDescriptor. Checks that the XML words of the enumerations arrive as the right constants.
 */
public class TaskDefinitionXmlTest
{
    /**
     * Shared by the reader and the unmarshaller. A test may give it the URI of the file being
     * read.
     */
    private WarningErrorHandler errorHandler;
    private Unmarshaller unmarshaller;
    private XMLReader xmlReader;

    @Before
    public void setUp() throws Exception
    {
        errorHandler = new WarningErrorHandler(LoggerFactory.getLogger(getClass()));

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // JAXB matches elements by namespace URI, which a SAX parser reports only when it is
        // namespace aware.
        saxFactory.setNamespaceAware(true);
        xmlReader = saxFactory.newSAXParser().getXMLReader();
        // Receives the parser's warnings, errors and fatal errors.
        xmlReader.setErrorHandler(errorHandler);

        JAXBContext context = JAXBContext.newInstance("org.cyrelin.workflow.xml2.tasks");
        unmarshaller = context.createUnmarshaller();
        // As the event handler, it decides whether each unmarshalling event lets the read go on or
        // stops it.
        unmarshaller.setEventHandler(errorHandler);
    }

    private TaskDescriptor read(InputSource input) throws Exception
    {
        // A SAXSource carrying this reader makes JAXB parse with it, so its namespace awareness
        // and error handler apply.
        return unmarshaller.unmarshal(new SAXSource(xmlReader, input), TaskDescriptor.class).getValue();
    }

    @Test
    public void programAndDescriptorsUseTheDeclaredWords() throws Exception
    {
        TaskDescriptor task;
        try (InputStream in = getClass().getResourceAsStream("align-task.xml"))
        {
            task = read(new InputSource(in));
        }

        assertEquals("align reads", task.getName());

        Program program = task.getProgram();
        assertEquals(ProgramType.COMMAND_LINE, program.getType());
        assertEquals(Shell.BASH, program.getShell());
        assertEquals("/bin/bash", program.getShell().path);
        assertTrue("command line programs are logged by default", task.isLogged());

        InputDescriptor reads = task.getInput("reads");
        assertEquals(Fileset.MULTIPLE, reads.getPlurality());
        assertEquals(IORequired.NICE, reads.getRequired());
        // The cases in this test show how isRequired compares levels: NICE meets NICE but not
        // MUST, MUST meets MUST, and OPTIONAL does not meet NICE.
        assertTrue(reads.isRequired(IORequired.NICE));
        assertFalse(reads.isRequired(IORequired.MUST));
        assertEquals(",", reads.getFileSeparator());

        InputDescriptor reference = task.getInput("reference");
        assertEquals("-r", reference.getFlag());
        assertEquals(Fileset.SINGLE, reference.getPlurality());
        assertEquals(IORequired.MUST, reference.getRequired());
        assertTrue(reference.isRequired(IORequired.MUST));

        OutputDescriptor alignment = task.getOutput("alignment");
        assertEquals(IORequired.OPTIONAL, alignment.getRequired());
        assertFalse(alignment.mustBeDefined());
        assertFalse(alignment.isRequired(IORequired.NICE));

        ImplicitOutput index = task.getImplicitOutput("index");
        assertEquals(ImplicitOutputNumber.FIRST, index.getWhich());
        // With FIRST only the first match is replaced: of the two ".txt" in "x.txt.txt", only the
        // first becomes ".gz", giving "x.gz.txt".
        assertEquals("x.gz.txt", index.doReplacement("x.txt.txt"));

        ArgumentDescriptor threads = task.getArgument("threads");
        assertEquals(ArgumentType.INTEGER, threads.getType());
        // The default is held as text, and the INTEGER type converts it to a Long, here 4L.
        assertEquals(4L, threads.getType().convert(threads.getDefault()));

        ArgumentDescriptor regions = task.getArgument("regions");
        assertEquals(ArgumentType.STRING_LIST, regions.getType());
        assertFalse(regions.isRequired());
        // The converted value is a String array, split on the descriptor's own list delimiter.
        assertArrayEquals(new String[] { "chr1", "chr2" },
                (String[]) regions.getType().convert("chr1;chr2", regions.getListDelimiter()));

        ArgumentDescriptor verbose = task.getArgument("verbose");
        assertEquals(ArgumentType.BOOLEAN, verbose.getType());
        assertTrue(verbose.hasNoValue());
    }

    @Test
    public void eachVersionElementGivesItsOwnKind() throws Exception
    {
        TaskDescriptor task;
        try (InputStream in = getClass().getResourceAsStream("align-task.xml"))
        {
            task = read(new InputSource(in));
        }

        List<ProgramVersion> versions = task.getVersions();
        // The five version elements arrive in document order as subclasses of ProgramVersion. Each
        // cast below fails if an element was bound to the wrong kind.
        assertEquals(5, versions.size());

        ExternalProgramVersion aligner = (ExternalProgramVersion) versions.get(0);
        assertEquals("aligner", aligner.getName());
        assertEquals("aligner --version", aligner.getExecutable());

        ExpressionVersion java = (ExpressionVersion) versions.get(1);
        assertEquals("java", java.getName());
        assertEquals("@{java.version}", java.getExpression());

        // This compares the exact class rather than using instanceof.
        assertEquals(RScriptVersion.class, versions.get(2).getClass());
        assertEquals("Biostrings", versions.get(2).getName());

        JarVersion jar = (JarVersion) versions.get(3);
        assertEquals("aligner.jar", jar.getName());
        assertEquals("lib", jar.getClasspath());

        FileVersion file = (FileVersion) versions.get(4);
        assertEquals("reference", file.getName());
        assertEquals("/refs/current", file.getPath());
    }

    /**
     * Every program type, shell and plurality word in turn, so a word that does not map to its
     * constant is caught.
     */
    @Test
    public void everyProgramShellAndPluralityWordIsRead() throws Exception
    {
        // Each row holds the XML program type word, its constant name, the XML shell word and its
        // constant name. valueOf throws if a constant name is misspelt.
        String[][] programs = {
            { "inbuilt", "INBUILT", "standard", "STANDARD" },
            { "javaClass", "JAVA_CLASS", "csh", "CSH" },
            { "groovy", "GROOVY", "bash", "BASH" },
            { "commandLine", "COMMAND_LINE", "standard", "STANDARD" },
            { "externalJava", "EXTERNAL_JAVA", "standard", "STANDARD" },
        };

        for (String[] p : programs)
        {
            // A minimal definition with a name, the program and one input. Only the program type
            // and shell vary between rows; plurality and required stay the same.
            String xml = "<task xmlns='" + Bindings.TASK_NAMESPACE + "'><name>t</name>" +
                    "<program type='" + p[0] + "' shell='" + p[2] + "'/>" +
                    "<inputs><input name='i' plurality='single' required='must'/></inputs></task>";

            TaskDescriptor task = read(new InputSource(new StringReader(xml)));

            // The XML word is the assertion message, so a failure names the row it came from.
            assertEquals(p[0], ProgramType.valueOf(p[1]), task.getProgram().getType());
            assertEquals(p[2], Shell.valueOf(p[3]), task.getProgram().getShell());
            assertEquals(Fileset.SINGLE, task.getInput("i").getPlurality());
            assertEquals(IORequired.MUST, task.getInput("i").getRequired());
        }
    }

    /**
     * A definition whose elements are outside the task namespace is rejected, as the error
     * handler stops unmarshalling on errors; the same definition in the task namespace is read.
     */
    @Test
    public void elementsMustBeInTheTaskNamespace() throws Exception
    {
        String body = "<name>t</name><program type='commandLine'/>";

        try
        {
            // fail sits inside the try, so it runs only if read returns. Its AssertionError is not
            // a JAXBException, so it escapes the catch.
            read(new InputSource(new StringReader("<task>" + body + "</task>")));
            fail("A task definition in no namespace was read.");
        }
        catch (JAXBException e)
        {
            // Expected.
        }

        TaskDescriptor task = read(new InputSource(new StringReader(
                "<task xmlns='" + Bindings.TASK_NAMESPACE + "'>" + body + "</task>")));
        assertEquals("t", task.getName());
    }

    /**
     * A parse error stops the read with the SAX exception, which gives the line, as cause; TaskLoader
     * reports that as a schema mismatch.
     */
    @Test
    public void parseErrorsStopTheRead() throws Exception
    {
        errorHandler.setCurrentURI(new URI("file:/tasks/broken.xml"));

        try
        {
            read(new InputSource(new StringReader("<task xmlns='" + Bindings.TASK_NAMESPACE + "'><name>t</task>")));
            fail("A malformed task definition was read.");
        }
        catch (JAXBException e)
        {
            // The message is the cause's text, so a failing check shows what was actually thrown.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SAXParseException);
            assertEquals(1, ((SAXParseException) e.getCause()).getLineNumber());
        }
    }
}
