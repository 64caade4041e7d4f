package org.cyrelin.workflow;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The local example (examples/local) copied into a folder of a test, and small changes to its
 * files. A change must find the text it changes, so that a change to the example shows up as a
 * failing test rather than as a test of something else.
 */
public final class LocalExampleFiles
{
    /**
     * Static helpers only; never instantiated.
     */
    private LocalExampleFiles()
    {
    }

    /**
     * Copies the local example into the folder, without the results of any earlier run.
     * @return The folder.
     */
    public static File copyExample(File into) throws IOException
    {
        PipelineRuns.copy("examples/local", into);
        // Deleting a folder that does not exist is not an error here.
        FileUtils.deleteDirectory(new File(into, "results"));
        return into;
    }

    /**
     * Replaces the first match of a regular expression in a file.
     * @param file The file to change.
     * @param regex The expression, which must match.
     * @param replacement The replacement, taken literally.
     */
    public static void replace(File file, String regex, String replacement) throws IOException
    {
        String text = read(file);
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue("No \"" + regex + "\" in " + file, matcher.find());
        // Spliced in with substrings rather than Matcher.replaceFirst, so "$" and "\" in the
        // replacement stay literal; "${results}" is inserted as written, not read as a group
        // reference.
        String changed = text.substring(0, matcher.start()) + replacement + text.substring(matcher.end());
        FileUtils.writeStringToFile(file, changed, StandardCharsets.UTF_8);
    }

    /**
     * Inserts text just after the first match of a regular expression in a file.
     * @param file The file to change.
     * @param regex The expression, which must match.
     * @param text The text to insert.
     */
    public static void insertAfter(File file, String regex, String text) throws IOException
    {
        String content = read(file);
        Matcher matcher = Pattern.compile(regex).matcher(content);
        assertTrue("No \"" + regex + "\" in " + file, matcher.find());
        FileUtils.writeStringToFile(file, content.substring(0, matcher.end()) + text + content.substring(matcher.end()),
                                    StandardCharsets.UTF_8);
    }

    /**
     * Sets the command of a task definition of the example.
     * @param directory The copy of the example.
     * @param definition The name of the task definition file, such as "count-words.xml".
     * @param executable The command, escaped for XML.
     */
    public static void setExecutable(File directory, String definition, String executable) throws IOException
    {
        // "." does not match a newline, so the element must be on one line. Being greedy, the
        // match runs to the last closing tag on that line.
        replace(new File(directory, "tasks/" + definition), "<executable>.*</executable>",
                "<executable>" + executable + "</executable>");
    }

    public static String read(File file) throws IOException
    {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * The names of the tasks the workflow log says were started.
     */
    public static List<String> startedTasks(File log) throws IOException
    {
        List<String> started = new ArrayList<String>();
        // (?m) makes ^ and $ match at each line, so every "Task NAME started." line after two
        // leading words counts, in log order.
        Matcher matcher = Pattern.compile("(?m)^\\S+ \\S+ Task (\\S+) started\\.$").matcher(read(log));
        while (matcher.find())
        {
            started.add(matcher.group(1));
        }
        return started;
    }

    /**
     * The row of a job in the table of a summary file, split at its tabs.
     * @return The cells, or null if the job is not in the table.
     */
    public static String[] summaryRow(File summary, String jobName) throws IOException
    {
        String text = read(summary);
        int table = text.indexOf("All jobs:");
        assertTrue("No table in the summary:\n" + text, table >= 0);
        // Searching starts at the table, and the tab after the name stops "count" from matching a
        // job such as "counter". The first matching row wins.
        for (String line : text.substring(table).split("\n"))
        {
            if (line.startsWith(jobName + "\t"))
            {
                return line.split("\t");
            }
        }
        return null;
    }
}
