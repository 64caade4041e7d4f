package org.cyrelin.workflow.xml2.pipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.assembly.PipelineConfigurationException;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An IO relationship that counts the number of lines in the output file, and compares it to an expectation based on
 * the number of input files. This assumes one line per input.
 * <p>Although this can be used with most plain text files, it should not be used if the files contain quoted strings
 * that can contain carriage returns and/or line feeds (which is valid). Such files will often have too many records
 * when counting them line-by-line.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "outputLinesRelation")
public class OutputLinesRelation extends IORelation
{
    protected static Logger logger = LoggerFactory.getLogger(OutputLinesRelation.class);

    /**
     * Null attributes fall back to the getters' defaults: multiplier 1.0, additional 0, blank
     * lines ignored.
     */
    @XmlAttribute
    private Float multiplier;

    @XmlAttribute
    private Integer additional;

    @XmlAttribute
    private Boolean ignoreBlank;

    public OutputLinesRelation() {
        super();
    }

    public OutputLinesRelation(String output, String... inputs) {
        super(output, inputs);
    }

    public OutputLinesRelation(Output output, Input... inputs) {
        super(output, inputs);
    }

    @Override
    protected String getType() {
        return "output lines";
    }

    /**
     * Factor to multiply the number of inputs by to give the expected number of lines. For one input per output
     * line this is 1 (the default). For inputs combined in some way this might be less than 1, and for more complex
     * combinations it could be more than 1 such as the output being an order of magnitude larger than the inputs (
     * which might then need a negative additional to be added to the multiplication of inputs).
     * @return The factor to multiply the number of inputs by. Defaults to 1.0.
     */
    public float getMultiplier() {
        return multiplier == null ? 1.0f : multiplier.floatValue();
    }

    public void setMultiplier(Float multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * Additional lines that need to appended to the total of the inputs (adjusted by the multiplier).
     * @return Additional lines to add to the expected number of lines. Defaults to zero.
     */
    public int getAdditional() {
        return additional == null ? 0 : additional.intValue();
    }

    public void setAdditional(Integer additional) {
        this.additional = additional;
    }

    /**
     * Is the "correct" number of lines the number that contain data when only that data is considered?
     * Blank lines are assumed to be separtors and do not contain data.
     * @return {@code true} if only lines that contain data are counted (the default), {@code false} if all
     * lines are counted.
     */
    public boolean isIgnoreBlank() {
        return ignoreBlank == null ? true : ignoreBlank.booleanValue();
    }

    public void setIgnoreBlank(Boolean ignoreBlank) {
        this.ignoreBlank = ignoreBlank;
    }

    @Override
    public boolean relationSatisfied(Map<String,File[]> inputMap, Map<String,File[]> outputMap)
    {
        // A missing or empty output means the relation is unmet, so the task will run.
        File[] outputFiles = outputMap.get(getOutput());
        if (outputFiles == null || outputFiles.length == 0) {
            logger.debug("There are no files for the output \"{}\".", getOutput());
            return false;
        }
        // Should not occur, done at configuration time.
        if (outputFiles.length != 1) {
            logger.debug("There are {} files for the output \"{}\".", outputFiles.length, getOutput());
            return false;
        }
        File outputFile = outputFiles[0];
        if (!outputFile.exists()) {
            logger.debug("{} does not yet exist, so the task must run to create it.", outputFile.getName());
            return false;
        }

        int inputCount = 0;
        if (inputs != null && !inputs.isEmpty())
        {
            for (String inputName : inputs)
            {
                File[] inputFiles = inputMap.get(inputName);
                // An input name with no files adds nothing to the count. It does not fail the
                // check.
                if (inputFiles == null) {
                    logger.debug("There are no files for the input \"{}\".", inputName);
                    continue;
                }
                // Counts files, not their contents. For example, two inputs with 3 and 5 files
                // give 8.
                inputCount += inputFiles.length;
            }
        }

        int outputLines = 0;
        try (
            BufferedReader reader = new BufferedReader(new FileReader(outputFile), 32768);
        )
        {
            boolean countBlank = !isIgnoreBlank();
            for (String line; (line = reader.readLine()) != null; )
            {
                // isNotBlank treats whitespace-only lines as blank, so they are skipped unless
                // blank lines are counted.
                if (countBlank || StringUtils.isNotBlank(line)) {
                    outputLines++;
                }
            }
        }
        catch (IOException ie) {
            logger.error("Could not read from file {} to determine the number of lines, therefore the \"outputLines\" "
                    + "relationship cannot be checked.", outputFile.getName());
            return false;
        }

        // Example: 8 inputs, multiplier 0.5 and additional 1 give 5 expected lines. A fractional
        // result such as 7 × 0.5 = 3.5 can never match a line count.
        float expectedLines = inputCount * getMultiplier() + getAdditional();
        // The comparison is exact. It uses float, so counts above 2^24 may not be represented
        // exactly.
        boolean fulfilled = Float.compare(expectedLines, (float)outputLines) == 0;

        if (fulfilled) {
            logger.debug("{} has {} lines and there are {} inputs, which is what is expected (m={}, a={}, b={}).",
                    outputFile.getName(), outputLines, inputCount, getMultiplier(), getAdditional(), isIgnoreBlank());
        }
        else {
            logger.debug("{} has {} lines and there are {} inputs, which are not the expected numbers (m={}, a={}, b={}).",
                    outputFile.getName(), outputLines, inputCount, getMultiplier(), getAdditional(), isIgnoreBlank());
        }
        return fulfilled;
    }

    /**
     * Check that the output of the relationship is a single file.
     * @see org.cyrelin.workflow.xml2.pipeline.IORelation#additionalValidation(org.cyrelin.workflow.assembly.PipelineConfigurationException, org.cyrelin.workflow.xml2.pipeline.Task)
     */
    @Override
    protected void additionalValidation(PipelineConfigurationException configurationException, Task task)
    {
        String outputName = getOutput();
        Output output = task.getOutput(outputName);
        // Asserts run only with -ea. Without them, a missing descriptor shows up as a
        // NullPointerException on the next line.
        assert output.getDescriptor() != null : "No descriptor set on output " + outputName + " of task " + task.getName();
        if (output.getDescriptor().getPlurality() != Fileset.SINGLE)
        {
            configurationException.add(task, "The output \"" + outputName + "\" must be a single file output for it to be "
                + "used as a summary for a \"outputLines\" relationship.");
        }
    }
    
}
