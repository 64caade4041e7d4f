package org.cyrelin.workflow.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Utility for searching the classpath for locatable resources, given a path and a wildcard expression.
 * 
 */
public class ClasspathResourceFinder
{
    /**
     * One or more slashes count as a single separator, so "a//b" splits into ["a", "b"] with no
     * empty element between them.
     */
    protected static final Pattern PATH_SPLITTER = Pattern.compile("/+");

    private Logger logger = LoggerFactory.getLogger(ClasspathResourceFinder.class);


    /**
     * Jar file listings are cached to speed things up a bit.
     * The key is the absolute path of the jar file and the
     * value is the list of entries within that jar file.
     */
    private Map<String,List<JarEntry>> jarFileEntries = new HashMap<String,List<JarEntry>>();

    /**
     * Default constructor.
     */
    public ClasspathResourceFinder()
    {
        super();
    }

    /**
     * See if any resources are found on the classpath under the parent path,
     * filtering the results with a wildcard pattern.
     * 
     * @param path   The path to search in.
     * @param wildcardPattern A wildcard pattern, e.g. *.xml.
     * 
     * @return A list of the matching resources.
     */
    public List<Resource> findResources(String path, String wildcardPattern)
    {
        return runFind(path, new WildcardFileFilter(wildcardPattern));
    }

    /**
     * See if any resources are found on the classpath under the parent path,
     * filtering the results with a regular expression pattern.
     * 
     * @param path   The path to search in.
     * @param regex A regular expression pattern, e.g. .*_0_[0-9]\.md5$
     * 
     * @return A list of the matching resources.
     */
    public List<Resource> findResources(String path, Pattern regex)
    {
        return runFind(path, new RegexFileFilter(regex));
    }

    protected List<Resource> runFind(String path, FilenameFilter filter)
    {
        List<Resource> resources = new LinkedList<Resource>();

        // Tidy up the path a little bit.
        // This doesn't seem to matter for directories but does for jar files.
        path = StringUtils.stripStart(path, "/");
        path = StringUtils.stripEnd(path, "/");
        path = StringUtils.trim(path);
        // For example, "/a//b/" is stripped to "a//b" and split to ["a", "b"]. An empty string
        // splits to [""], which is handled next.
        String[] pathElements = PATH_SPLITTER.split(path);
        // An empty path has no elements at all.
        if (pathElements.length == 1 && pathElements[0].length() == 0)
        {
            pathElements = new String[0];
        }

        // Falls back to the working directory when the property is unset. Each entry is searched
        // in turn, so a name found in several entries is listed several times.
        String[] classpath = System.getProperty("java.class.path", ".").split(File.pathSeparator);
        for (String element : classpath)
        {
            File cpentry = new File(element);
            if (cpentry.exists())
            {
                if (cpentry.isDirectory())
                {
                    // Depth 0 means no path elements have been consumed yet.
                    findInDirectory(cpentry, pathElements, 0, filter, resources);
                }
                else
                {
                    // Any existing entry that is not a directory is read as a jar. An unreadable
                    // one is logged and then skipped.
                    findInJar(cpentry, pathElements, filter, resources);
                }
            }
        }
        return resources;
    }

    protected void findInDirectory(File directory, String[] path, int depth,
            FilenameFilter filter, List<Resource> resources)
    {
        // Once every path element has been consumed, the files in this directory are filtered.
        // Until then the search only goes down into subdirectories.
        if (depth == path.length)
        {
            // Grab all of the matching files in the final directory hit.

            File[] files = directory.listFiles(filter);
            if (files != null)
            {
                for (File f : files)
                {
                    String resourceName = f.getName();
                    if (path.length > 0)
                    {
                        // The name is made relative to the classpath root so that
                        // ClassPathResource can resolve it. With an empty path it is just the file
                        // name.
                        resourceName = StringUtils.join(path, "/") + "/" + f.getName();
                    }
                    resources.add(new ClassPathResource(resourceName));
                }
            }
        }
        else
        {
            // Do recursive looks down the sub-directory named by the next path element.

            File[] subdirs = directory.listFiles((FileFilter)DirectoryFileFilter.DIRECTORY);
            if (subdirs != null)
            {
                for (File d : subdirs)
                {
                    if (d.getName().equals(path[depth]))
                    {
                        findInDirectory(d, path, depth + 1, filter, resources);
                    }
                }
            }
        }
    }

    protected void findInJar(File file, String[] path, FilenameFilter filter, List<Resource> resources)
    {
        // The absolute path is the cache key, so a relative and an absolute classpath entry for
        // the same jar share one listing.
        String jarPath = file.getAbsolutePath();
        List<JarEntry> entries;

        // The cache lookup and fill are synchronized to avoid
        // concurrent modification of the jar file cache Map.
        synchronized(jarFileEntries)
        {
            // containsKey, not get() != null, so that a cached null for an unreadable jar is found
            // and the jar is not opened again.
            if (jarFileEntries.containsKey(jarPath))
            {
                entries = jarFileEntries.get(jarPath);
            }
            else
            {
                try
                {
                    entries = new LinkedList<JarEntry>();
                    try (JarFile jar = new JarFile(file))
                    {
                        Enumeration<JarEntry> iter = jar.entries();
                        while (iter.hasMoreElements())
                        {
                            JarEntry entry = iter.nextElement();
                            entries.add(entry);
                        }
                    }

                    // Cache the file listing for later use.
                    jarFileEntries.put(jarPath, entries);
                }
                catch (IOException e)
                {
                    logger.warn("Cannot read from jar " + jarPath, e);
                    // Cache the null state so we don't try again.
                    jarFileEntries.put(jarPath, null);
                    entries = null;
                }
            }
        }

        if (entries != null)
        {
            for (JarEntry entry : entries)
            {
                String[] entryPath = PATH_SPLITTER.split(entry.getName());
                // If the entryPath length is only one more than the desired
                // path, then this could be a file in the directory we wanted
                // to look in.
                boolean match = path.length == (entryPath.length - 1);

                // Piece-by-piece match up paths except on the last element.
                for (int i = 0 ;
                        match && i < Math.min(path.length, entryPath.length) ;
                        i++)
                {
                    match = match && path[i].equals(entryPath[i]);
                }

                // Then perform this check on the filename.
                match = match && filter.accept(null, entryPath[entryPath.length - 1]);

                if (match)
                {
                    resources.add(new ClassPathResource(entry.getName()));
                }
            }
        }
    }
}
