package org.cyrelin.workflow.cluster;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * What a cluster scheduler reports about a job that has finished: how it ended and,
 * where the scheduler gives them, where it ran and the resources it used.
 * The accounting fields may be null when the scheduler does not report them.
 */
public class JobResult
{
    /** The host the job ran on. */
    public String executionHost;

    /** The CPU time the job used, in seconds. */
    public Double cpuTime;

    /** The memory the job used, in kilobytes. */
    public Long memoryUsed;

    /** When the job started executing. */
    public Date start;

    /** When the job finished executing. */
    public Date end;

    /**
     * These four are fixed at construction and never change, while the public accounting fields
     * above stay writable so they can be filled in after the result is built, or left null.
     */
    private final String jobId;
    private final boolean successful;
    /**
     * Boxed so that null can mean the scheduler gave no exit code; callers must check before
     * unboxing.
     */
    private final Integer exitCode;
    private final boolean killed;

    /**
     * @param jobId The id the scheduler gave the job.
     * @param successful Whether the scheduler reports the job as having ended successfully.
     * @param exitCode The exit code of the job, or null if the scheduler does not give one.
     * @param killed Whether the job was killed on request rather than ending by itself.
     */
    public JobResult(String jobId, boolean successful, Integer exitCode, boolean killed)
    {
        this.jobId = jobId;
        this.successful = successful;
        this.exitCode = exitCode;
        this.killed = killed;
    }

    public String getJobId()
    {
        return jobId;
    }

    /**
     * Whether the job ended successfully, as far as the scheduler can tell.
     * @return true if the scheduler reports success.
     */
    public boolean isSuccessful()
    {
        return successful;
    }

    /**
     * Get the exit code of the job.
     * @return The exit code, or null if not known.
     */
    public Integer getExitCode()
    {
        return exitCode;
    }

    /**
     * Whether the job was killed on request.
     * @return true if the job was killed.
     */
    public boolean wasKilled()
    {
        return killed;
    }

    @Override
    public String toString()
    {
        // Short-prefix style puts the simple class name before the fields, e.g.
        // JobResult[jobId=42,successful=true,exitCode=0,...]; fields left null, such as an
        // unreported cpuTime, print as <null>.
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("jobId", jobId);
        builder.append("successful", successful);
        builder.append("exitCode", exitCode);
        builder.append("killed", killed);
        builder.append("executionHost", executionHost);
        builder.append("cpuTime", cpuTime);
        builder.append("memoryUsed", memoryUsed);
        builder.append("start", start);
        builder.append("end", end);
        return builder.toString();
    }
}
