package schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class allows to schedule generic tasks for execution once.
 */
public class Scheduler implements IScheduler {

    private ArrayList<ITask> tasks;
    private Timer timer;

    /**
     * Runs every task that accepts the current time and schedules the next run.
     */
    private class Executor extends TimerTask {

        @Override
        public void run() {

            Date now = new Date();
            for (ITask task : tasks) {

                if (task.accepts(now)) {
                    // Each due task gets its own thread so a long run does not hold up the others
                    // or the timer.
                    new Thread(task).start();
                }
            }

            // The timer fires once per schedule call, so the chain of runs continues only by
            // rescheduling here.
            reschedule();
        }
    }
 
    private Scheduler() {
        // Daemon timers, so the scheduler alone does not keep the process alive.
        timer = new Timer(true);
        tasks = new ArrayList<ITask>();
    }
    private static Scheduler scheduler = null;

    public static Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    /**
     * Determines the next due time among the tasks and schedules
     * the timer for it.
     */
    public void reschedule() {
        if (tasks.size() == 0) return;

        Date date = tasks.get(0).nextDue();
        Date now = new Date();
        // Starts from the first task's date; another task's date replaces it if it is still in the
        // future and earlier, or the date so far has passed (a task without a future run).
        for (int i = 1; i < tasks.size(); i++) {

            Date other = tasks.get(i).nextDue();
            if ((date.after(other) || !date.after(now)) && other.after(now)) {
                date = other;
            }
        }

        // A cancelled Timer cannot take new tasks, so a fresh one is created; this also drops any
        // pending run.
        timer.cancel();
        timer = new Timer(true);
        timer.schedule(new Executor(), date);
        Logger.getLogger("qbackup.scheduler").info("Next action scheduled at " + date.toString());

    }

    /**
     * Removes all task from the scheduler.
     */
    public void clear() {
        timer.cancel();
        tasks = new ArrayList<ITask>();
    }

    /**
     * Adds a new task to the scheduler.
     */
    public void addTask(ITask task) {
        tasks.add(task);
    }
}
