package org.cyrelin.workflow.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineRuns;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the local example with a versions file in the meta data and, in the task definition
 * firstLines, one version of each kind: a program's output, an expression, an R package, a JAR
 * file and a file name. The run adds the Java version and the JARs of its own class path.
 */
public class VersionsFileRunTest
{
    /**
     * The versions the task definition declares: the second line of a program's output, whose
     * name holds a markup character; the task's argument lines, which the pipeline sets to 5;
     * R's package stats; a JAR; the part of a file name that a wildcard path finds.
     */
    private static final String VERSIONS =
        "<versions>\n"
        + "<program name=\"head &amp; co\"><executable>echo head tools; echo build 42</executable>"
        + "<extraction line=\"2\" group=\"1\">build (\\d+)</extraction></program>\n"
        + "<expression name=\"line count\">${lines}</expression>\n"
        + "<rscript name=\"stats\"/>\n"
        + "<java name=\"lib/tiny.jar\"/>\n"
        + "<file name=\"corpus\"><path>data/corpus-*.txt</path><name group=\"1\">corpus-(.+)\\.txt</name></file>\n"
        + "</versions>\n";

    /**
     * A loop over files that match nothing, so its firstLines task never runs, and the heap size of
     * that task's Java memory arguments as a version.
     */
    private static final String EMPTY_LOOP =
        "<pipeline xmlns='http://cancerresearchuk.org/workflow/pipeline'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://cancerresearchuk.org/workflow/pipeline"
        + " http://content.cruk.cam.ac.uk/bioinformatics/schema/workflow/pipeline-1.8.xsd'>\n"
        + "<name>loop</name><tasks><foreach name='each' loopInput='text'>"
        + "<inputs><input name='text'>${name}.txt</input></inputs><subtasks>"
        + "<task name='top' type='firstLines'><inputs><input name='input'>${name}.txt</input></inputs>"
        + "<outputs><output name='output'>${name}-top.txt</output></outputs>"
        + "<arguments><arg name='lines'>1</arg></arguments></task>"
        + "</subtasks><variables><var name='name' pattern='none'/></variables></foreach></tasks></pipeline>\n";
    /**
     * Takes the size after -Xmx from the memory arguments, so "-Xms64m -Xmx64m" gives "64m".
     */
    private static final String HEAP =
        "<program name=\"heap\"><executable>echo ${memory}</executable>"
        + "<extraction group=\"1\">-Xms\\S+ -Xmx(\\S+)</extraction></program>\n";

    /** How the run names the JAR files of a class path: name, hyphen, version from a digit on. */
    private static final Pattern JAR_NAME = Pattern.compile("(.+?)-(\\d.*)\\.jar");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception
    {
        // The example is copied into the temporary folder, so runs never write into the source
        // tree.
        dir = PipelineRuns.copy("examples/local", tmp.newFolder("run"));
        // Results of an earlier run of the example would make its tasks up to date.
        FileUtils.deleteDirectory(new File(dir, "results"));

        File definition = new File(dir, "tasks/first-lines.xml");
        String text = FileUtils.readFileToString(definition, StandardCharsets.UTF_8);
        // The versions block goes just before the closing task tag of the firstLines definition.
        FileUtils.writeStringToFile(definition, text.replace("</task>", VERSIONS + "</task>"), StandardCharsets.UTF_8);

        // A JAR whose name has no version: the version is taken from its manifest.
        new File(dir, "lib").mkdir();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "3.1");
        // This is an empty JAR with only a manifest. Its name has no version, so 3.1 must come
        // from Implementation-Version.
        new JarOutputStream(new FileOutputStream(new File(dir, "lib/tiny.jar")), manifest).close();

        // This is the one file the wildcard data/corpus-*.txt finds. Group 1 of the name pattern
        // turns it into "2024.05".
        FileUtils.touch(new File(dir, "data/corpus-2024.05.txt"));
    }

    /**
     * Runs the example with the versions file in the given format.
     * @return The lines of the versions file.
     */
    private List<String> run(String format) throws Exception
    {
        File metaData = new File(dir, "metadata.xml");
        String text = FileUtils.readFileToString(metaData, StandardCharsets.UTF_8);
        // The versionsFile element goes just before logFile in the meta data. Its path is relative
        // to the run directory.
        text = text.replace("<logFile", "<versionsFile format=\"" + format + "\">results/versions</versionsFile>\n    <logFile");
        FileUtils.writeStringToFile(metaData, text, StandardCharsets.UTF_8);

        PipelineRuns.Result result = PipelineRuns.run(dir, "metadata.xml");
        // The result's text is the failure message, so a failing run shows its output.
        assertEquals(result.toString(), 0, result.exitCode);
        return FileUtils.readLines(new File(dir, "results/versions"), StandardCharsets.UTF_8);
    }

    /** An expected line of the versions file. */
    private static final class Entry
    {
        final String name;
        /** 0 for a program, 1 for an R package, 2 for a JAR. */
        final int kind;
        final String version;

        Entry(String name, int kind, String version)
        {
            this.name = name;
            this.kind = kind;
            this.version = version;
        }

        String listedName()
        {
            // Kind indexes the suffix: 0 adds nothing, 1 " (R package)", 2 " (JAR)".
            return name + new String[] { "", " (R package)", " (JAR)" }[kind];
        }

        String xmlType()
        {
            return new String[] { "", " type=\"R package\"", " type=\"Java library\"" }[kind];
        }
    }

    /**
     * The expected entries, ordered by name with the default collator, then by kind.
     */
    private List<Entry> expected() throws Exception
    {
        List<Entry> entries = new ArrayList<>();
        // The name stays unescaped here; only the XML form escapes the ampersand. 42 is group 1 of
        // the second output line.
        entries.add(new Entry("head & co", 0, "42"));
        entries.add(new Entry("line count", 0, "5"));
        entries.add(new Entry("stats", 1, rVersion()));
        entries.add(new Entry("tiny", 2, "3.1"));
        entries.add(new Entry("corpus", 0, "2024.05"));
        // The run adds the Java version under the name "java" as a program entry.
        entries.add(new Entry("java", 0, System.getProperty("java.version")));

        // The run was given this JVM's class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            // Only class path entries named name-version.jar give an entry. Directories and JARs
            // without a version in the name are skipped.
            Matcher m = JAR_NAME.matcher(new File(entry).getName());
            if (m.matches())
            {
                entries.add(new Entry(m.group(1), 2, m.group(2)));
            }
        }

        Collator collator = Collator.getInstance();
        // Names compare with the default locale's collator. A tie on name puts a program before an
        // R package before a JAR.
        entries.sort(Comparator.<Entry, String>comparing(e -> e.name, collator).thenComparingInt(e -> e.kind));
        return entries;
    }

    /**
     * The version of R, which is that of its package stats.
     */
    private static String rVersion() throws Exception
    {
        // Error output is merged, so the version is found whichever stream Rscript prints it on.
        Process process = new ProcessBuilder("Rscript", "--version").redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The output is read to its end before waiting, so the process cannot block on a full
        // pipe.
        process.waitFor();
        Matcher m = Pattern.compile("version (\\S+)").matcher(output);
        assertTrue(output, m.find());
        return m.group(1);
    }

    /**
     * The versions of a task that never ran are taken with nominal resources, whose Java memory
     * arguments give sizes with their unit.
     */
    @Test
    public void nominalJavaMemoryOfATaskThatNeverRan() throws Exception
    {
        File definition = new File(dir, "tasks/first-lines.xml");
        // The memory argument defaults to the task's Java memory arguments. The HEAP program then
        // reports the -Xmx size from them.
        String text = FileUtils.readFileToString(definition, StandardCharsets.UTF_8)
            .replace("</arguments>", "<arg name=\"memory\" required=\"false\" default=\"${jvmMemoryArguments}\"/></arguments>")
            .replace("</versions>", HEAP + "</versions>");
        FileUtils.writeStringToFile(definition, text, StandardCharsets.UTF_8);
        // The loop input matches no file, so firstLines never runs and its versions come from
        // nominal resources.
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"), EMPTY_LOOP, StandardCharsets.UTF_8);

        List<String> lines = run("text");

        // The padding width depends on the longest name, so any run of spaces may follow the
        // colon.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("heap:\\s+64m")));
    }

    /**
     * In the text file each line is a name, with a colon, padded to the longest name, then the
     * version; the lines are in name order.
     */
    @Test
    public void textVersionsFile() throws Exception
    {
        List<String> lines = run("text");

        List<Entry> entries = expected();
        int width = 0;
        for (Entry entry : entries)
        {
            width = Math.max(width, entry.listedName().length());
        }
        List<String> expected = new ArrayList<>();
        for (Entry entry : entries)
        {
            // Padding to the longest name plus 2 leaves at least one space after the colon. With
            // width 10, "java:" is padded to 12 characters before the version.
            expected.add(StringUtils.rightPad(entry.listedName() + ":", width + 2) + entry.version);
        }
        assertEquals(expected, lines);
    }

    /**
     * The XML file has a program element for each name, in name order, with the type of the
     * JARs and R packages and the version as a child element; markup characters are escaped.
     */
    @Test
    public void xmlVersionsFile() throws Exception
    {
        List<String> lines = run("xml");

        List<String> expected = new ArrayList<>();
        expected.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        expected.add("<softwareVersions>");
        for (Entry entry : expected())
        {
            // Only "&" is replaced, as "head & co" is the one name holding a markup character.
            expected.add("    <program name=\"" + entry.name.replace("&", "&amp;") + "\"" + entry.xmlType() + ">");
            expected.add("        <version>" + entry.version + "</version>");
            expected.add("    </program>");
        }
        expected.add("</softwareVersions>");
        assertEquals(expected, lines);
    }
}
