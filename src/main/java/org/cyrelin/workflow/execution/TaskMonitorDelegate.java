package org.cyrelin.workflow.execution;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;

/**
 * An interface for a component which performs certain operations
 * on a {@link TaskMonitor}, such as checking outputs.
 * <p>
 * {@link StandardTaskMonitorDelegate} implements this interface
 * while {@link TaskMonitor} delegates these operations
 * to an instance of this object. In the case of a specialisation
 * set, {@link SpecialisationSetTaskMonitorDelegate} is used.
 */
public interface TaskMonitorDelegate
{
	/**
	 * Find the input file or files corresponding to the specific task
	 * being examined here. This is in case the name has pattern or
	 * variables to be substituted in. 
	 * @param input The {@link Input} to find files for. This may be
	 *     defined by the wrapped task or cloned from another task;
	 *     in any case, this contains the filename or file pattern to use.
	 * @returns The file or files in an array.
	 *     The returned array can be an empty array; calling methods can
	 *     check this by calling {@link #checkForIncorrectMultiple}.
	 */
	File[] determineInputFiles(Input input);
	
	/**
	 * Find the output file or files corresponding to the specific task
	 * being examined here. This is in case the name has pattern or
	 * variables to be substituted in.
	 * @param output The {@link Output} to find files for. This may be
	 *     defined by the wrapped task or cloned from another task;
	 *     in any case, this contains the filename or file pattern to use.
	 * @returns Two file arrays: the first holds the final output files and
	 *     the second the working files used while the task runs.
	 *     The returned arrays can be empty; calling methods can
	 *     check this by calling {@link #checkForIncorrectMultiple}.
	 */
	File[][] determineOutputFiles(Output output);

	/**
	 * Input and Output objects can declare that they
	 * should match either a single file or multiple distinct files. If the
	 * file pattern defined by the selectable is found at
	 * run time to match multiple files (or zero files) and it can only take
	 * one file, then an exception is thrown, unless any one of the files will do.
	 * @param selectables The Inputs of the same name associated with the files.
	 * @param files The physical file(s) being examined.
	 * @returns The files to use: the given files, or one of them if any file will do.
	 * @throws MultipleFileMatchException if there are too few or too many files
	 *     matching the pattern in the selectable.
	 */
	File[] checkForIncorrectMultiple(List<Input> selectables, File[] files) throws MultipleFileMatchException;
	
	/**
	 * Input and Output objects can declare that they
	 * should match either a single file or multiple distinct files. If the
	 * file pattern defined by the selectable is found at
	 * run time to match multiple files (or zero files) and it can only take
	 * one file, then an exception is thrown.
	 * @param selectable The Output associated with the files.
	 * @param files The physical file(s) being examined.
	 * @throws MultipleFileMatchException if there are too few or too many files
	 *     matching the pattern in the selectable.
	 */
	void checkForIncorrectMultiple(Output selectable, File[] files) throws MultipleFileMatchException;
	
	/**
	 * Whether inputs are correct.
	 * @param inputs Inputs to check.
	 * @param minimumRequired The level of requirement of the inputs to check.
	 * @returns True if they are, false if they aren't.
	 */
	boolean inputsCorrect(Map<String, File[]> inputs, IORequired minimumRequired);
	
	/**
	 * Add details of any failed inputs to the given exception.
	 * @param inputs Inputs to check.
	 * @param minimumRequired The level of requirement of the inputs to check.
	 * @param exception Exception to add to.
	 */
	void getIncorrectInputs(Map<String, File[]> inputs, IORequired minimumRequired, IncorrectInputsException exception);
	
	/**
	 * Whether outputs are correct.
	 * @param inputs Inputs the outputs are made from.
	 * @param outputs Outputs to check.
	 * @param minimumRequired The level of requirement of the outputs to check.
	 * @returns True if they are, false if they aren't.
	 */
	boolean outputsCorrect(Map<String, File[]> inputs, Map<String, File[]> outputs, IORequired minimumRequired);
	
	/**
	 * Add details of any failed outputs to the given exception.
	 * @param inputs Inputs the outputs are made from.
	 * @param outputs Outputs to check.
	 * @param minimumRequired The level of requirement of the outputs to check.
	 * @param exception Exception to add to.
	 */
	void getIncorrectOutputs(Map<String, File[]> inputs, Map<String, File[]> outputs, IORequired minimumRequired, IncorrectOutputsException exception);
}
