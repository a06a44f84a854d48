package schedule;

import java.util.Date;

/**
 * Objects that implement this interface can be scheduled to run at regular intervals.
 */
public interface ISchedulable {
    
    /**
     * Variable to indicate that the time is not part of the
     * constraint.
     */
    public static final int ANYTIME = -1;
   
    /**
     * Returns the next date on which the task will be due
     * to run.
     * @return Date at which the task will be run.
     */
    public Date nextDue();

    /**
     * Will return true if the given date matches the scheduling.
     * @param date
     * @return 
     */
    public boolean accepts(Date date);
    
}
