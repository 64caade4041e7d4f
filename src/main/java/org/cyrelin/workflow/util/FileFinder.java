package org.cyrelin.workflow.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;

public class FileFinder
{

    protected static final Pattern WINDOWS_DRIVE_PATTERN = Pattern.compile("^([A-Za-z]:)/.*");

    @Deprecated
    public List<File> findFiles(String path, FilenamePattern pattern)
    {
        // The old signature behaves as OUTPUT, so an EXACT path is returned even when nothing
        // exists there.
        return findFiles(path, pattern, TaskVariableSet.OUTPUT);
    }

    public List<File> findFiles(String path, FilenamePattern pattern, TaskVariableSet variableType)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }
        if (pattern == null)
        {
            throw new IllegalArgumentException("pattern cannot be null");
        }
        if (variableType == null)
        {
            throw new IllegalArgumentException("variableType cannot be null");
        }

        switch(variableType)
        {

            case INPUT:
            case OUTPUT:
            {
                ArrayList<File> files = new ArrayList<File>();

                if (pattern == FilenamePattern.EXACT)
                {
                    File f = new File(path);
                    // For INPUT an EXACT path is returned only if it exists. For OUTPUT it is
                    // returned regardless.
                    if (variableType == TaskVariableSet.OUTPUT || f.exists())
                    {
                        files.add(f.getAbsoluteFile());
                    }
                }
                else
                {
                    // startDepth skips the leading element that names the root. "C:/x/y" splits to
                    // ["C:", "x", "y"] and "/x/y" to ["", "x", "y"], so both start at 1. The
                    // relative "x/y" gives ["x", "y"] and starts at 0.
                    int startDepth = 1;

                    File root;

                    // Try to figure out how to get to the root of the path.
                    Matcher m = WINDOWS_DRIVE_PATTERN.matcher(path);

                    if (m.matches())
                    {
                        // Looks like a start of path, e.g. "C:/junk"
                        // Just make sure there is a root since that is
                        // the only known way of doing this besides using
                        // File.listRoots() which seems like a bit of a
                        // toad when we want the one root if we know how
                        // to get to it on this platform simply by looking
                        // at the path...
                        root = new File(m.group(1));
                    }
                    else if (path.charAt(0) == '/')
                    {
                        // Looks like a Unix path.
                        root = File.listRoots()[0];
                    }
                    else
                    {
                        // We didn't force a root with the user path.
                        // Just have to assume it is a relative path.

                        root = new File(System.getProperty("user.dir"));
                        startDepth = 0;
                    }

                    String[] pathParts = path.split("/+");
                    files.ensureCapacity(200);
                    findFiles(pathParts, startDepth, root, pattern, files);
                }

                return files;

            }

            default:
                throw new IllegalArgumentException("variableType of INPUT or OUTPUT only is sensible for this method.");
        }
    }

    protected void findFiles(String[] path, int depth, File parentDir, FilenamePattern pattern, List<File> files)
    {
        String currentPathPart = path[depth];
        // Every element except the last must match a directory. Only the last can match plain
        // files.
        boolean directoriesOnly = depth < path.length - 1;

        IOFileFilter nameFilter;
        switch(pattern)
        {
            case WILDCARD:
                nameFilter = new WildcardFileFilter(currentPathPart);
                break;

            case REGEX:
                // Each path element is its own pattern. A regex can therefore never match across a
                // slash.
                nameFilter = new RegexFileFilter(currentPathPart);
                break;

            default:
                throw new AssertionError("Should never be able to get into this switch block " +
                        "with an EXACT filename pattern.");
        }

        if (directoriesOnly)
        {
            nameFilter = new AndFileFilter(
                    Arrays.asList(DirectoryFileFilter.DIRECTORY, nameFilter));
        }

        File[] foundFiles = parentDir.listFiles((FileFilter)nameFilter);
        if (foundFiles != null)
        {
            for (File found : foundFiles)
            {
                if (found.isDirectory() && directoriesOnly)
                {
                    findFiles(path, depth + 1, found, pattern, files);
                }
                else
                {
                    // In the last element, directories that match are returned alongside files.
                    files.add(found.getAbsoluteFile());
                }
            }
        }
    }
}
