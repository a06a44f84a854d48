package schedule;

import java.util.Date;

/**
 * A task runs a runnable function at a scheduled time.
 * A non-due time can be configured to function as wildcard.
 */
public class Task implements ITask {

    private ISchedulable time;
    private Runnable task;

    /** Creates a new task at the given time.
     *
     * @param task An implementation of the <tt>Runnable</tt> interface to be run.
     * @param dayOfMonth Day of month [1-31]; [-1] for any day of the month.
     * @param dayOfWeek Day of week {Sunday=1, Monday=2, ..., Saturday=7]; [-1] for any
     * day of the week
     * @param hour Hour of day [0-23]; [-1] for every hour of the day.
     * @param minute Minute of hour [0-59].
     */
    public Task(Runnable task, int dayOfMonth, int dayOfWeek, int hour, int minute) {
        // TaskTime throws IllegalArgumentException when both day of month and day of week are set.
        time = new TaskTime(dayOfMonth, dayOfWeek, hour, minute);
        this.task = task;
    }

    /**
     * Executes the task when called.
     */
    public void run() {
        // Runs on the caller's thread; Scheduler starts a new thread for each run.
        task.run();
    }

    /**
     * Calculates the next date this task is due to run.
     * If no future date can be calculated the date will be
     * in the past.
     * @return the next due date or date in the past
     */
    public Date nextDue() {
        // Scheduling is delegated entirely to TaskTime.
        return time.nextDue();
    }
    /**
     * Checks whether the task is scheduled to run at
     * the given date.
     * @param date
     * @return 
     */
    public boolean accepts(Date date) {
        return time.accepts(date);
    }
}
