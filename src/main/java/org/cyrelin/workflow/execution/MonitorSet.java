package org.cyrelin.workflow.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Dependencies;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.springframework.beans.factory.annotation.Required;

/**
 * Class which encapsulates a set of monitors in the
 * correct order, for example, for all instances of a specific task,
 * or for all tasks in a specific container.
 */
public class MonitorSet implements Dependable {

	/**
	 * The high level TaskMonitors.
	 */
	private List<TaskMonitor> entryPoints = new ArrayList<TaskMonitor>();

	/**
	 * Map from task name to the task monitor.
	 */
	private Map<String, TaskMonitor> monitors = new HashMap<String, TaskMonitor>();

	/**
	 * The container describing the tasks.
	 */
	private TaskContainer container;

	/**
	 * The name associated with this set.
	 */
	private String name;

	/**
	 * The TaskRunner we can use to create monitors.
	 */
	private TaskRunner taskRunner;

	/**
	 * The status of the monitor set.
	 */
	private volatile ExecutionStatus status = ExecutionStatus.NEW;

	/**
	 * Sets the TaskRunner we can use to create monitors.
	 * @param taskRunner
	 */
	@Required
	public void setTaskRunner(TaskRunner taskRunner) {
		this.taskRunner = taskRunner;
	}

	/**
	 * Method which forces the construction of the monitor chain
	 * after Spring has created the object with the required properties.
	 * This phase is broken out from initialisation to be performed
	 * by the containing computation when ready.
	 *
	 * @param config
	 * @param container
	 * @throws ExecutionException
	 */
	public synchronized void afterCreation(PipelineConfig config, TaskContainer container)
	throws ExecutionException {
		// The monitor graph is built once only. A second call is rejected even after a failed run.
		if (status != ExecutionStatus.NEW) {
			throw new IllegalStateException("MonitorSet " + name
					+ " has already been initialised.");
		}

		this.container = container;

		final Map<String, Task> taskMap = new HashMap<String, Task>();

		for (Task td : container.getTasks()) {
			Task existing = taskMap.put(td.getName(), td);
			// Duplicate names are caught only with assertions enabled. Otherwise the later task
			// replaces the earlier one in the map.
			assert existing == null : "Duplicate task with name " + td.getName();
		}

		// To traverse the graph of tasks, we start with the ones
		// which no other task depends on.
		Set<String> endTasks = new HashSet<String>();
		for (Task t : container.getTasks()) {
			endTasks.add(t.getName());
		}
		for (Task t : container.getTasks()) {
			Dependencies d = t.getDependencies();
			// Any task named as a dependency is removed, leaving those nothing depends on. For
			// example, with C depending on B and B on A, only C remains.
			endTasks.removeAll(d.getTaskNames());
		}
		// Plus every task which has a final output.
		for (Task t : container.getTasks()) {
			boolean hasFinal = false;
			for (Output o : t.getOutputs()) {
				hasFinal = hasFinal ||  o.isFinal();
			}
			if (hasFinal) {
				// A task with a final output is an entry point even when others depend on it. Its
				// single monitor is then both an entry point and a precedent.
				endTasks.add(t.getName());
			}
		}

		// For each of these terminal tasks, traverse the graph and build
		// the tree explicitly.
		for (String taskName : endTasks) {
			Task t = taskMap.get(taskName);
			assert t != null;

			TaskMonitor tm = assembleMonitors(config, t);
			entryPoints.add(tm);
		}

		status = ExecutionStatus.PREPARED;
	}

	/**
	 * Create monitors for a given task and all other tasks
	 * which precede it in the execution order.
	 *
	 * @param t The task for which we need to create monitors (but
	 * only if we haven't done so already).
	 * @return The TaskMonitor for the given task.
	 * @throws ExecutionException
	 */
	private TaskMonitor assembleMonitors(PipelineConfig config, Task t)
	throws ExecutionException {
		// Monitors are memoised by task name, so a task shared by several dependants gets one
		// monitor. Dependencies must be acyclic: a name is stored only after its precedents are
		// assembled, so a cycle recurses without end.
		TaskMonitor tm = monitors.get(t.getName());
		if (tm == null) {
			// Create monitors for the dependencies first.
			List<TaskMonitor> precedents = new LinkedList<TaskMonitor>();
			for (Task d : t.getDependencies().getPrecedingTasks()) {
				TaskMonitor dm = assembleMonitors(config, d);
				precedents.add(dm);
			}
			// Now we know the precedents are assembled, this assembly
			// can continue.
			tm = taskRunner.prepareTask(config, t);
			tm.setPrecedents(precedents);

			TaskMonitor existing = monitors.put(t.getName(), tm);
			assert existing == null : "Already created a TaskMonitor for task " + t;
		}

		return tm;
	}

	@Override
	public TaskContainer getTask() {
		return container;
	}

	/**
	 * Returns the unique name of this monitor set.
	 * The name should be unique for a set of monitors
	 * which all do exactly the same thing but run independently.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the unique name of this monitor set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this,
				ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("name", name);
		return builder.toString();
	}

	/**
	 * Get the TaskMonitor for a particular step in this set.
	 * @param taskName The name of the step to get the monitor for.
	 * @return A TaskMonitor, or null if no monitor is known by that name in this set.
	 */
	public TaskMonitor getMonitor(String taskName) {
		return monitors.get(taskName);
	}

	/**
	 * Get the entry points for this graph of monitors.
	 * @return The list of entry points.
	 */
	public List<TaskMonitor> getEntryPoints() {
		return Collections.unmodifiableList(entryPoints);
	}

	/**
	 * Execute all entry point monitors in turn.
	 * @throws ExecutionException
	 */
	public void run() throws ExecutionException {
		// Only the status check and transition hold the lock. Dispatching entry points happens
		// outside it, so other synchronized methods are not blocked while tasks are submitted.
		synchronized(this) {
			switch (status) {
				case NEW:
					throw new IllegalStateException("MonitorSet " + name
							+ " has not been initialised."
							+ " afterCreation() must be called.");
				case RUNNING:
					throw new IllegalStateException("MonitorSet " + name
							+ " is already running.");
				case COMPLETE:
				case FINALISED:
					throw new IllegalStateException("MonitorSet " + name
							+ " has been run already and has finished.");
				default:
					status = ExecutionStatus.RUNNING;
			}
		}

		for (TaskMonitor tm : entryPoints) {
			taskRunner.execute(tm);
		}
	}

	@Override
	public final synchronized ExecutionStatus getStatus() {
		// The stored status is refreshed only while RUNNING. It becomes the lowest status among
		// the entry points, starting from FINALISED as the highest. It only ever moves forward.
		if (status == ExecutionStatus.RUNNING) {
			// Need to compare the status of the component task monitors
			// to itself. The status of a monitor set is always the minimum status
			// found amongst the set.
			ExecutionStatus localStatus = ExecutionStatus.FINALISED;

			for (TaskMonitor tm : entryPoints) {
				if (localStatus.compareTo(tm.getStatus()) > 0) {
					localStatus = tm.getStatus();
				}
			}

			// Store the status in case we need to find it again,
			// but only if it has advanced.
			if (localStatus.compareTo(status) > 0) {
				status = localStatus;
			}
		}
		return status;
	}

	/**
	 * Is the execution complete?
	 */
	public boolean isComplete() {
		// An empty set of entry points counts as complete, and likewise as successful in
		// isSuccessful().
		boolean complete = true;
		for (TaskMonitor tm : entryPoints) {
			complete = complete && tm.getStatus().isFinished();
		}
		return complete;
	}

	/**
	 * Wait for all entry point monitors to finish.
	 *
	 * @throws InterruptedException
	 */
	@Override
	public synchronized void waitFor()
	throws InterruptedException {
		switch (status) {
			case NEW:
				throw new IllegalStateException("MonitorSet " + name
						+ " has not been initialised."
						+ " afterCreation() must be called.");
			case READY:
			case PREPARED:
				throw new IllegalStateException("MonitorSet " + name
						+ " has not been started.");
			default:
		}
		// The set's lock is held for the whole wait, so getStatus() and run() block until every
		// entry point has finished.
		while (!isComplete()) {
			for (TaskMonitor tm : entryPoints) {
				if (tm.getStatus().isFinished()) {
					// Already finished, no need to wait for this one.
				}
				else {
					tm.waitFor();
				}
			}
		}
		status = ExecutionStatus.FINALISED;
	}

	/**
	 * Have all the entry point monitors run successfully?
	 */
	@Override
	public boolean isSuccessful() {
		boolean success = true;
		for (TaskMonitor tm : entryPoints) {
			success = success && tm.isSuccessful();
		}
		return success;
	}

	/**
	 * Get the thrown object which was captured during
	 * execution of the entry point monitors.
	 * @return The failure, or null if none of them failed.
	 */
	@Override
	public Throwable getFailure() {
		List<Throwable> failures = new LinkedList<Throwable>();
		for (TaskMonitor tm : entryPoints) {
			if (tm.getFailure() != null) {
				failures.add(tm.getFailure());
			}
		}
		// A single failure is returned as it is. Several failures are wrapped together with the
		// container.
		switch (failures.size()) {
			case 0:
				return null;
			case 1:
				return failures.get(0);
			default:
				return new CollectiveExecutionException(
						container,
						"Failures within monitor set for " + container,
						failures);
		}
	}

	/**
	 * Does this monitor include doing some work somewhere along the line?
	 */
	@Override
	public boolean hasDoneAnyWork() {
		boolean doneAnything = false;
		// All monitors are checked, not only entry points, so work done by any precedent counts.
		for (TaskMonitor tm : monitors.values()) {
			doneAnything = doneAnything || tm.hasDoneAnyWork();
		}
		return doneAnything;
	}

}
