/*
 * Decides whether outputs are up to date by comparing file modification times. The relation holds
 * when the oldest output file is at least as new as the newest file across all named inputs.
 * relationSatisfied looks up the output name and each input name in the supplied maps. It then
 * reduces their files through getEarliestTime and getLatestTime. Files whose time cannot be read
 * are skipped.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "newerThanRelation")
public class NewerThanRelation
extends IORelation
{
    public NewerThanRelation() { super(); }

    public NewerThanRelation(String output, String ... inputs) {
        super(output, inputs);
    }

    public NewerThanRelation(Output output, Input ... inputs) {
        super(output, inputs);
    }


    @Override
    protected String getType() { return "newer than"; }

    
    @Override
    public boolean relationSatisfied(Map<String,File[]> inputMap, Map<String,File[]> outputMap)
    {
        boolean checksOut = true;
        // The inherited output name keys the output map; a missing entry gives null, which
        // getEarliestTime treats as no files.
        File[] outputFiles = outputMap.get(output);
        long earliestOutput = getEarliestTime(outputFiles);
        // Starting at Long.MIN_VALUE means that with no inputs, or no readable input files, any
        // output time satisfies the comparison.
        long latestInput = Long.MIN_VALUE;
        
        for (String inputName : getInputs())
        {
            File[] inputFiles = inputMap.get(inputName);
            latestInput = Math.max(latestInput, getLatestTime(inputFiles));
        }
        // Example: outputs modified at 1000 and 1500 ms and an input at 1200 give earliest 1000 <
        // 1200, so false. With no readable output files, earliestOutput stays Long.MAX_VALUE and
        // the result is true.
        checksOut = earliestOutput >= latestInput;
        
        return checksOut;
    }

    protected long getEarliestTime(File[] files)
    {
        long earliest = Long.MAX_VALUE;
        
        if (files != null)
        {
            for (File f : files)
            {
                try {
                    // NOFOLLOW_LINKS reads a symbolic link's own timestamp, not that of its
                    // target.
                    long time = Files.getLastModifiedTime(f.toPath(), LinkOption.NOFOLLOW_LINKS).toMillis();
                    earliest = Math.min(time, earliest);
                }
                catch (IOException ie) {} // Do nothing; ignore this file.
            }
        }
        return earliest;
    }

    protected long getLatestTime(File[] files)
    {
        long latest  = Long.MIN_VALUE;
        
        if (files != null)
        {
            for (File f : files)
            {
                try {
                    long time = Files.getLastModifiedTime(f.toPath(), LinkOption.NOFOLLOW_LINKS).toMillis();
                    latest = Math.max(time, latest);
                }
                catch (IOException ie) {} // Do nothing; ignore this file.
            }
        }
        return latest;
    }
}
