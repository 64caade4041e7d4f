package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * Finding resources on the classpath under a path.
 */
public class ClasspathResourceFinderTest
{
    /**
     * Only the directory the path names is searched, not its siblings at the same depth: the test
     * resources hold XML files in several directories four levels down.
     */
    @Test
    public void nestedPathFindsOnlyItsOwnFiles()
    {
        // The finder gives classpath resources; their paths are relative to the classpath root
        // with no leading slash. They are sorted because the finder's order is not fixed.
        List<String> found = new ClasspathResourceFinder().findResources("org/cyrelin/workflow/tasks/loops", "*.xml")
                .stream().map(r -> ((ClassPathResource) r).getPath()).sorted().collect(Collectors.toList());

        assertEquals(Arrays.asList("org/cyrelin/workflow/tasks/loops/metadata-no-iterations.xml",
                                   "org/cyrelin/workflow/tasks/loops/metadata.xml",
                                   "org/cyrelin/workflow/tasks/loops/no-iterations.xml",
                                   "org/cyrelin/workflow/tasks/loops/pipeline.xml"), found);
    }
}
