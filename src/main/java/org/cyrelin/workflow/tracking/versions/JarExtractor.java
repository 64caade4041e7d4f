package org.cyrelin.workflow.tracking.versions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;
import org.cyrelin.workflow.tracking.TaskDescriptorUsage;
import org.cyrelin.workflow.tracking.versions.container.ContainerExtractor;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.JarVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;

/**
 * An extractor of the versions of Java libraries, i.e. for a {@link JarVersion}.
 * <p>
 * The JAR file named by the version and the entries of its class path are expanded with the
 * configuration of each task that used the descriptor (or the fallback configuration for a
 * task that has not run), outside any container. Every JAR file they name is read, as are the
 * JAR files named by the <code>Class-Path</code> attribute of a JAR's manifest. A class path
 * entry whose last part holds the wildcards <code>*</code> or <code>?</code> stands for all the
 * JAR files in its directory that match it, so <code>lib/*</code> means every JAR in
 * <code>lib</code>. Entries that are not JAR files, such as directories of classes, are passed
 * over.
 * </p>
 * <p>
 * Each JAR file is reported as a library named after the file, without its version and the
 * ".jar" suffix (<code>commons-io-2.11.0.jar</code> is <code>commons-io</code> at version
 * 2.11.0). A file name without a version takes the version from the manifest's
 * <code>Implementation-Version</code>, <code>Bundle-Version</code> or
 * <code>Specification-Version</code>, in that order. A JAR with no version anywhere is left
 * out.
 * </p>
 * <p>
 * For more information see the documentation of the {@link Versions} interface.
 * </p>
 */
public class JarExtractor extends VersionExtractor
{
    /**
     * Splits a JAR file name into the library name and the version: the version starts at
     * the first hyphen followed by a digit.
     */
    private static final Pattern JAR_FILE_NAME = Pattern.compile("(.+?)-(\\d.*)\\.jar", Pattern.CASE_INSENSITIVE);

    /**
     * Compared and stripped ignoring case, so "LIB.JAR" counts as a JAR file too.
     */
    private static final String JAR_SUFFIX = ".jar";

    /**
     * Casts to JarVersion and turns a wrong type into an IllegalArgumentException instead of
     * a ClassCastException.
     */
    @Override
    public Versions extractVersion(TaskDescriptorUsage taskUsage, ProgramVersion version, PipelineConfig fallbackConfig)
    {
        JarVersion jarVersion;
        try
        {
            jarVersion = (JarVersion) version;
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("version must be a JarVersion");
        }

        return doExtractVersion(taskUsage, jarVersion, fallbackConfig);
    }

    private Versions doExtractVersion(TaskDescriptorUsage taskUsage, JarVersion version, PipelineConfig fallbackConfig)
    {
        // The class path is expanded once per monitor, or once with the fallback config for a
        // task that never ran. The same entry found through several configurations is read once.
        Set<String> classPathEntries = new LinkedHashSet<>();

        for (Map.Entry<Task, Collection<TaskMonitor>> mapEntry : taskUsage.getTaskMap().entrySet())
        {
            Task task = mapEntry.getKey();

            // A task with no monitors never ran, so its paths are expanded with the fallback
            // configuration instead.
            if (mapEntry.getValue().isEmpty())
            {
                addClassPathEntries(classPathEntries, version, task, fallbackConfig);
            }
            else
            {
                for (TaskMonitor monitor : mapEntry.getValue())
                {
                    addClassPathEntries(classPathEntries, version, task, monitor.getConfiguration());
                }
            }
        }

        // This is a work queue. readJar appends the JARs named by manifests to its tail, so they
        // are read after the JARs named directly.
        Deque<File> jarFiles = new ArrayDeque<>();
        for (String entry : classPathEntries)
        {
            // A wildcard entry gives its matches in name order. A plain entry gives at most one
            // file.
            jarFiles.addAll(findJarFiles(entry));
        }

        List<ProgramOrPackageInfo> libraries = new ArrayList<>();
        Set<File> seen = new HashSet<>();

        while (!jarFiles.isEmpty())
        {
            // Absolute paths let a relative and an absolute name for the same file count once. The
            // seen set also stops manifests that name each other, A naming B and B naming A, from
            // looping forever.
            File jar = jarFiles.removeFirst().getAbsoluteFile();
            if (seen.add(jar))
            {
                // This may add more files to the queue while it is being drained.
                ProgramOrPackageInfo library = readJar(jar, jarFiles);
                if (library != null)
                {
                    libraries.add(library);
                }
            }
        }

        if (libraries.isEmpty())
        {
            logger.warn("No versioned JAR files were found for {} of task type {}.",
                        version.getName(), taskUsage.getDescriptor().getName());
            // As for the other extractors, nothing found is a null result.
            return null;
        }

        // The list is not touched after this point, so the result sees exactly the libraries
        // found.
        return () -> libraries;
    }

    /**
     * Expand the JAR file name and the class path of the version with a task's configuration,
     * and add the class path entries they give to the set. A failed expansion is logged and
     * nothing is added.
     */
    private void addClassPathEntries(Set<String> entries, JarVersion version, Task task, PipelineConfig config)
    {
        try
        {
            ContainerExtractor extractor = extractorFactory.forTask(task, config);

            // The files are read here, so the paths are expanded as they are outside any container.
            entries.add(extractor.expandVersionExpression(version.getName(), false).trim());
            // The JAR name is always added. The class path is optional, and a blank one is
            // skipped.
            if (StringUtils.isNotBlank(version.getClasspath()))
            {
                String classPath = extractor.expandVersionExpression(version.getClasspath(), false);
                // split drops empty tokens, so "a.jar::b.jar" gives two entries. The separator is
                // the platform's, ':' or ';'.
                for (String entry : StringUtils.split(classPath, File.pathSeparator))
                {
                    // Trimmed so spaces around separators do not become part of a file name. The
                    // set keeps one copy of an entry in first-seen order.
                    entries.add(entry.trim());
                }
            }
        }
        catch (ExecutionException e)
        {
            // The name's entry may already be in the set when the class path expansion fails, and
            // it stays there.
            logger.error("Could not expand the class path for task '{}' of type '{}'.",
                         task.getName(), task.getDescriptor().getName());
            logger.error(ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
        }
    }

    /**
     * Find the JAR files a class path entry names. An entry whose last part holds wildcards
     * gives the matching JAR files of its directory, in name order.
     */
    private List<File> findJarFiles(String entry)
    {
        File file = new File(entry);
        String name = file.getName();

        if (name.indexOf('*') >= 0 || name.indexOf('?') >= 0)
        {
            // A bare pattern such as "*.jar" has no parent until made absolute; then its parent is
            // the working directory.
            File directory = file.getAbsoluteFile().getParentFile();
            FileFilter filter = new WildcardFileFilter(name);
            File[] matches = directory.listFiles(f -> filter.accept(f) && isJarFile(f));
            // listFiles gives null for a missing or unreadable directory, which counts as no
            // matches.
            if (matches == null)
            {
                return new ArrayList<>();
            }
            Arrays.sort(matches);
            return Arrays.asList(matches);
        }

        List<File> files = new ArrayList<>();
        // A missing file or a directory fails this test too, and is only logged at debug level.
        if (isJarFile(file))
        {
            files.add(file);
        }
        else
        {
            logger.debug("Class path entry '{}' is not a JAR file.", entry);
        }
        return files;
    }

    private boolean isJarFile(File file)
    {
        return file.isFile() && StringUtils.endsWithIgnoreCase(file.getName(), JAR_SUFFIX);
    }

    /**
     * Read the name and version of the library in a JAR file. The JAR files named by its
     * manifest's class path are added to the queue.
     *
     * @return The library with its version, or null if it has no version or cannot be read.
     */
    private ProgramOrPackageInfo readJar(File jar, Deque<File> jarFiles)
    {
        Attributes attributes = null;

        // The manifest is read into memory, so its attributes are still usable after the JAR is
        // closed.
        try (JarFile jarFile = new JarFile(jar))
        {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null)
            {
                attributes = manifest.getMainAttributes();
            }
        }
        catch (IOException e)
        {
            // An unreadable JAR is skipped, and so is any class path its manifest would have
            // named.
            logger.warn("Cannot read the JAR file {}: {}", jar.getAbsolutePath(), e.getMessage());
            return null;
        }

        String libraryName;
        String fileVersion = null;

        // "commons-io-2.11.0.jar" gives "commons-io" and "2.11.0". The name part is lazy, so
        // "log4j-1.2-api-2.17.jar" gives "log4j" and "1.2-api-2.17". A name beginning "-1" has no
        // library part and does not match.
        Matcher matcher = JAR_FILE_NAME.matcher(jar.getName());
        if (matcher.matches())
        {
            libraryName = matcher.group(1);
            fileVersion = matcher.group(2);
        }
        else
        {
            // With no version in the name, "guava.jar" gives "guava".
            libraryName = StringUtils.removeEndIgnoreCase(jar.getName(), JAR_SUFFIX);
        }

        String version = fileVersion;
        if (attributes != null)
        {
            // The manifest class path is followed even when this JAR has no version and is left
            // out.
            addManifestClassPath(jar, attributes.getValue(Attributes.Name.CLASS_PATH), jarFiles);

            // The version in the file name comes first: it is the one the file was deployed as,
            // and manifests are not always kept up to date.
            version = StringUtils.firstNonBlank(fileVersion,
                                                attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                                                attributes.getValue("Bundle-Version"),
                                                attributes.getValue(Attributes.Name.SPECIFICATION_VERSION));
        }

        // This is null when the name holds no version and the manifest is missing or its three
        // attributes are all blank.
        if (version == null)
        {
            logger.debug("No version found for the JAR file {}.", jar.getAbsolutePath());
            return null;
        }

        // One entry per JAR. Two JARs with the same library name are reported separately.
        ProgramOrPackageInfo library = new ProgramOrPackageInfo(libraryName, PackageType.JAR_FILE);
        library.add(version);
        return library;
    }

    /**
     * Add the JAR files of a manifest's class path to the queue. The entries are URLs,
     * relative to the JAR file that holds the manifest unless they are absolute.
     */
    private void addManifestClassPath(File jar, String classPath, Deque<File> jarFiles)
    {
        if (StringUtils.isBlank(classPath))
        {
            return;
        }

        // Relative entries resolve against the JAR's own location, so "lib/x.jar" in
        // /opt/app/a.jar becomes /opt/app/lib/x.jar.
        URI base = jar.toURI();
        // Manifest Class-Path entries are separated by spaces.
        for (String entry : StringUtils.split(classPath))
        {
            try
            {
                URI uri = base.resolve(entry);
                // Entries with any other scheme, such as http, are passed over.
                if ("file".equals(uri.getScheme()))
                {
                    // This throws IllegalArgumentException for a file URI with an authority, query
                    // or fragment. resolve throws the same for bad URI syntax. Both are caught
                    // below.
                    File file = new File(uri);
                    if (isJarFile(file))
                    {
                        // Appended to the tail. A JAR already read is dropped later by the seen
                        // set.
                        jarFiles.add(file);
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                logger.debug("Cannot use the manifest class path entry '{}' of {}.", entry, jar.getAbsolutePath());
            }
        }
    }
}
