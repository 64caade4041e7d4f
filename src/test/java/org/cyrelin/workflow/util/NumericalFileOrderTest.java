package org.cyrelin.workflow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The order in which ordered task inputs are handed to a task: files sorted with numbers in their
 * names compared by value, as TaskMonitor (through the common comparator) and the older
 * monitor delegates (through this package's deprecated comparator) sort them.
 */
public class NumericalFileOrderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Files found on disk come back in whatever order the file system gives; sorting puts
     * numbered names in numerical order and both comparators agree.
     */
    @Test
    public void foundFilesAreSortedByNumberInName() throws IOException
    {
        for (String name : Arrays.asList("sample10.fq", "sample2.fq", "sample1.fq", "sample100.fq", "sample9.fq"))
        {
            folder.newFile(name);
        }

        // listFiles gives no fixed order. Each comparator sorts its own clone of the same array.
        File[] found = folder.getRoot().listFiles();
        File[] sorted = found.clone();
        Arrays.sort(sorted, NumericalFileComparator.INSTANCE);

        assertArrayEquals(new String[] { "sample1.fq", "sample2.fq", "sample9.fq", "sample10.fq", "sample100.fq" },
                          names(sorted));

        File[] sortedByCommon = found.clone();
        Arrays.sort(sortedByCommon, org.cyrelin.common.comparators.numericname.NumericalFileComparator.INSTANCE);
        assertArrayEquals(sorted, sortedByCommon);
    }

    /**
     * Paths are compared directory by directory, so the number in a directory name decides
     * before the file name does, and a directory sorts by its own name, not by what follows it.
     */
    @Test
    public void pathsAreComparedElementByElement()
    {
        // As whole strings "lane1-extra/" would come first, since "-" is below "/". Compared by
        // directory name, "lane1" comes first as a prefix of "lane1-extra".
        List<File> files = new ArrayList<>(Arrays.asList(
                new File("/data/lane10/s1.fq"),
                new File("/data/lane2/s10.fq"),
                new File("/data/lane2/s9.fq"),
                new File("/data/lane1-extra/s1.fq"),
                new File("/data/lane1/s1.fq")));

        Collections.sort(files, NumericalFileComparator.INSTANCE);

        assertEquals(Arrays.asList(
                new File("/data/lane1/s1.fq"),
                new File("/data/lane1-extra/s1.fq"),
                new File("/data/lane2/s9.fq"),
                new File("/data/lane2/s10.fq"),
                new File("/data/lane10/s1.fq")), files);
    }

    /**
     * Several numbers in one name are compared in turn; leading zeros do not change a number's
     * value, and numbers too long for a long still compare by value. Names equal in value keep
     * a fixed order, so sorting is repeatable.
     */
    @Test
    public void numbersCompareByValueWhateverTheirLength()
    {
        List<String> names = new ArrayList<>(Arrays.asList(
                "run2_part10", "run10_part1", "run2_part9", "run02_part3",
                "id123456789012345678901234567890", "id99999999999999999999"));

        Collections.sort(names, NumericalFilenameComparator.INSTANCE);

        // The 20-digit and 30-digit numbers both exceed a long yet order by value. "run02_part3"
        // precedes "run2_part9" because 02 equals 2 and 3 is less than 9.
        assertEquals(Arrays.asList(
                "id99999999999999999999", "id123456789012345678901234567890",
                "run02_part3", "run2_part9", "run2_part10", "run10_part1"), names);

        // x007 and x7 are equal in value, yet they never compare as 0. Their order is the same
        // whichever is passed first, so sorting does not depend on the input order.
        assertTrue(NumericalFilenameComparator.INSTANCE.compare("x007", "x7") != 0);
        assertEquals(Integer.signum(NumericalFilenameComparator.INSTANCE.compare("x007", "x7")),
                     -Integer.signum(NumericalFilenameComparator.INSTANCE.compare("x7", "x007")));
    }

    /**
     * The comparators of this package sort missing entries after all others instead of failing.
     */
    @Test
    public void nullsSortLast()
    {
        File[] files = { null, new File("b2"), new File("b10"), null, new File("b1") };

        Arrays.sort(files, NumericalFileComparator.INSTANCE);

        // After sorting, the first three slots hold the non-null files and the nulls follow.
        assertArrayEquals(new String[] { "b1", "b2", "b10" }, names(Arrays.copyOf(files, 3)));
        assertNull(files[3]);
        assertNull(files[4]);

        List<String> names = new ArrayList<>(Arrays.asList("a10", null, "a9"));
        Collections.sort(names, NumericAwareComparator.INSTANCE);
        assertEquals(Arrays.asList("a9", "a10", null), names);
    }

    private static String[] names(File[] files)
    {
        return Arrays.stream(files).map(File::getName).toArray(String[]::new);
    }
}
