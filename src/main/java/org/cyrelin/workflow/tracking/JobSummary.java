package org.cyrelin.workflow.tracking;

import java.util.Date;

import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * The summary of one job that did work in a pipeline run: what ran, whether it succeeded,
 * how many attempts and how long it took and, where a scheduler reports them, where it ran
 * and what resources it used.
 */
public class JobSummary
{
    /**
     * name and task are fixed at construction and neither is checked; every other field starts
     * unset (null, or false for success) until a caller fills it in.
     */
    private final String name;
    private final Task task;

    private String jobId;
    /**
     * Defaults to false, so a summary that is never marked counts as a failed job in the job
     * summary file.
     */
    private boolean success;
    private Throwable failure;

    /**
     * Null when no attempt was counted.
     */
    private Integer attempts;

    /**
     * Wall clock milliseconds of the last attempt; null when not known.
     */
    private Long elapsedTime;

    /**
     * Null when the scheduler does not report it; the job summary table writes "-" in its place.
     */
    private String executionHost;

    /**
     * CPU time in seconds, as reported by a scheduler.
     */
    private Double cpuTime;

    /**
     * Memory used in kilobytes, as reported by a scheduler.
     */
    private Long memoryUsed;

    private Date executionStart;
    private Date executionEnd;

    /**
     * Constructor.
     *
     * @param name The name of the job.
     * @param task The pipeline task the job ran.
     */
    public JobSummary(String name, Task task)
    {
        this.name = name;
        this.task = task;
    }

    /**
     * @return The name of the job.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return The pipeline task the job ran.
     */
    public Task getTask()
    {
        return task;
    }

    /**
     * @return The identifier the execution system gave the job, or null.
     */
    public String getJobId()
    {
        return jobId;
    }

    /**
     * Set the identifier the execution system gave the job.
     *
     * @param jobId The job id, may be null.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    /**
     * @return Whether the job succeeded.
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * @param success Whether the job succeeded.
     */
    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    /**
     * @return The reason the job failed, or null.
     */
    public Throwable getFailure()
    {
        return failure;
    }

    /**
     * Set the reason the job failed.
     *
     * @param failure The exception or error that made the job fail, or null.
     */
    public void setFailure(Throwable failure)
    {
        this.failure = failure;
    }

    /**
     * @return The number of attempts made at running the job, or null if none was counted.
     */
    public Integer getAttempts()
    {
        return attempts;
    }

    /**
     * Set the number of attempts made at running the job.
     *
     * @param attempts The number of attempts, or null if none was counted.
     */
    public void setAttempts(Integer attempts)
    {
        this.attempts = attempts;
    }

    /**
     * Get the wall clock time of the job's last attempt.
     *
     * @return The elapsed time in milliseconds, or null if it is not known.
     */
    public Long getElapsedTime()
    {
        return elapsedTime;
    }

    /**
     * Set the elapsed time of the job from the times it was launched and it completed.
     * A launch time of zero, or a completion earlier than the launch, means the time is
     * not known.
     *
     * @param launchMillis The time of launch, in milliseconds since the epoch.
     * @param completeMillis The time of completion, in milliseconds since the epoch.
     */
    public void setElapsedTime(long launchMillis, long completeMillis)
    {
        // Example: launch 1000 and completion 4500 give 3500 ms, and equal times give 0. A launch
        // of 0, or completion 900 with launch 1000, gives null rather than a huge or negative
        // duration.
        elapsedTime = launchMillis > 0 && completeMillis >= launchMillis ? completeMillis - launchMillis : null;
    }

    /**
     * @return The host the job ran on, or null if not reported.
     */
    public String getExecutionHost()
    {
        return executionHost;
    }

    /**
     * Set the host the job ran on.
     *
     * @param executionHost The host name.
     */
    public void setExecutionHost(String executionHost)
    {
        this.executionHost = executionHost;
    }

    /**
     * @return The CPU time the job used in seconds, or null if not reported.
     */
    public Double getCpuTime()
    {
        return cpuTime;
    }

    /**
     * Set the CPU time the job used.
     *
     * @param cpuTime The CPU time in seconds.
     */
    public void setCpuTime(Double cpuTime)
    {
        this.cpuTime = cpuTime;
    }

    /**
     * @return The memory the job used in kilobytes, or null if not reported.
     */
    public Long getMemoryUsed()
    {
        return memoryUsed;
    }

    /**
     * Set the memory the job used.
     *
     * @param memoryUsed The memory in kilobytes.
     */
    public void setMemoryUsed(Long memoryUsed)
    {
        this.memoryUsed = memoryUsed;
    }

    /**
     * @return The time the job started executing, or null if not reported.
     */
    public Date getExecutionStart()
    {
        return executionStart;
    }

    /**
     * @return The time the job finished executing, or null if not reported.
     */
    public Date getExecutionEnd()
    {
        return executionEnd;
    }

    /**
     * Set the times the job started and finished executing, as reported by a scheduler.
     *
     * @param start The start of execution.
     * @param end The end of execution.
     */
    public void setExecutionTime(Date start, Date end)
    {
        // Start and end are always replaced together and not checked against each other; either
        // may be null. The Date objects are kept as given, so a caller changing them later changes
        // the summary.
        this.executionStart = start;
        this.executionEnd = end;
    }
}
