package schedule;

/**
 * A task is something that can be scheduled and run
 * by a scheduler.
 */
public interface ITask extends ISchedulable, Runnable{

}
