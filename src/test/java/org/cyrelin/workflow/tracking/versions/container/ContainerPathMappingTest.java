package org.cyrelin.workflow.tracking.versions.container;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.TreeMap;

import org.cyrelin.workflow.execution.container.ContainerSystemSupport;
import org.junit.Test;

/**
 * How a host path is remapped into a container: by the first mapping, in the order of
 * ContainerSystemSupport.PATH_MAP_COMPARATOR, whose host path starts it.
 */
public class ContainerPathMappingTest
{
    /**
     * The most specific mapping wins whatever order the mappings were added in, and distinct host
     * paths of the same length are kept apart.
     */
    @Test
    public void mostSpecificMappingWins()
    {
        DockerExtractor extractor = new DockerExtractor();
        // The map is sorted with the same comparator the extractor uses. The general /data mapping
        // is added first, so it cannot win by insertion order.
        extractor.mappings = new TreeMap<>(ContainerSystemSupport.PATH_MAP_COMPARATOR);
        extractor.mappings.put("/data", "/d");
        extractor.mappings.put("/data/run1", "/r1");
        extractor.mappings.put("/data/run2", "/r2");

        assertEquals(new File("/r1/a.txt"), extractor.remappedFile(new File("/data/run1/a.txt")));
        assertEquals(new File("/r2/b.txt"), extractor.remappedFile(new File("/data/run2/b.txt")));
        // No mapping covers /data/run3, so /data maps to /d and the rest of the path is kept.
        assertEquals(new File("/d/run3/c.txt"), extractor.remappedFile(new File("/data/run3/c.txt")));
        // With no mapping for its host path, a path comes back unchanged.
        assertEquals(new File("/other/e.txt"), extractor.remappedFile(new File("/other/e.txt")));
    }
}
