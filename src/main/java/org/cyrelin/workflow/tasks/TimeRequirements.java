package org.cyrelin.workflow.tasks;

/**
 * Conversions for the time a task needs.
 */
public final class TimeRequirements
{
    private TimeRequirements()
    {
    }

    /**
     * Turns a number of seconds into a wall time specification of hours and minutes, as job
     * schedulers take it. Part of a minute counts as a whole minute.
     * <p>
     * For example 0 gives <code>00:00</code>, 61 gives <code>00:02</code> and 5400 gives
     * <code>01:30</code>.
     * </p>
     * @param seconds The time in seconds.
     * @return The time as <code>HH:MM</code>.
     */
    public static String toTimeSpecification(int seconds)
    {
        // Rounds up to whole minutes: 61 s gives (61 + 59) / 60 = 2. Hours are not capped, so
        // 360000 s gives 100:00.
        int minutes = (seconds + 59) / 60;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
