package schedule;

/**
 * A scheduler is an object that allows to run tasks at scheduled intervals.
 */
public interface IScheduler {

    /**
     * This function is called when tasks have been added.
     * It allows the scheduler to run calculations that need to be
     * done when all tasks have been added.
     */
    public void reschedule();

    /**
     * Removes all task from the scheduler.
     */
    public void clear();

    /**
     * Adds a new task to the scheduler.
     * Call reschedule to do any configuration after 
     * adding a new task.
     * @param task 
     */
    public void addTask(ITask task);
}
