package schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents a time at which a task may run.
 * Any non-specified value for the time will be treated as a wildcard.
 * If a time is returned a date is returned that is the first date
 * on or after the current date.
 */
public class TaskTime implements ISchedulable {

	private int dayOfMonth;
	private int dayOfWeek;
	private int hour;
	private int minute;
	private Calendar calendar;

	public TaskTime(int dayOfMonth, int dayOfWeek, int hour, int minute) {
		if (dayOfMonth != ANYTIME && dayOfWeek != ANYTIME)
			throw new IllegalArgumentException("Can not set both day of month and day of week.");
		// Shared by nextDue and accepts; every setTime call overwrites it from the current time.
		calendar = Calendar.getInstance (Locale.ROOT);
		this.dayOfMonth = dayOfMonth;
		this.dayOfWeek = dayOfWeek;
		this.hour = hour;
		this.minute = minute;
		setTime();

	}

	/**
	 * Starts from now and overwrites only the fields that are set. Seconds and milliseconds are
	 * zeroed so matching works per minute. For hour -1, minute 15 at 10:40, this gives 10:15
	 * today.
	 */
	private void setTime() {
		calendar.setTime(new java.util.Date());
		if (dayOfMonth != ANYTIME) {
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		}
		if (dayOfWeek != ANYTIME) {
			calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		} 
		if (hour != ANYTIME) {
			calendar.set(Calendar.HOUR_OF_DAY, hour);
		} 
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

        /**
         * Returns the next date that matches the given time.
         * @return 
         */
	public Date nextDue() {
		setTime();
		// An hourly task on a later day starts at that day's hour 0.
		if (hour == ANYTIME && calendar.get(Calendar.DAY_OF_YEAR)
				!= Calendar.getInstance(Locale.ROOT).get(Calendar.DAY_OF_YEAR))
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		if (calendar.getTime().before(new java.util.Date())) {
			// Tries the next hour (hourly tasks only), then the next day or week, then the next
			// month; 10:15 above becomes 11:15.
			if (hour == ANYTIME) {
				setHour();
			} 
			if (calendar.getTime().before(new java.util.Date())) {
				setDay();
			}
			if (calendar.getTime().before(new java.util.Date())) {
				setMonth();
			}
		}
		return calendar.getTime();
	}
        /**
         * Returns true if this event should be scheduled at this date.
         * @param date
         * @return 
         */
	public boolean accepts(java.util.Date date){
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            setTime();
            // True only when date falls in the same minute as the time computed for the current
            // day.
            return (c.compareTo(calendar)==0);
	}
	private void setHour(){
		// For day-constrained tasks the hour is not advanced past 23, so it cannot roll into
		// another day.
		if ((dayOfMonth == ANYTIME && dayOfWeek == ANYTIME) || calendar.get(Calendar.HOUR_OF_DAY) < 23)
			calendar.add(Calendar.HOUR_OF_DAY, 1);
	}
	private void setDay() {
		if (dayOfMonth == ANYTIME) {
			if (dayOfWeek == ANYTIME) calendar.add(Calendar.DAY_OF_MONTH, 1);
			else calendar.add(Calendar.DAY_OF_MONTH, 7);
		} 

		// Hourly tasks restart from hour 0 on the new day.
		if (hour == ANYTIME) calendar.set(Calendar.HOUR_OF_DAY, 0);


	}

	private void setMonth() {
		calendar.add(Calendar.MONTH, 1);
		if (dayOfMonth == ANYTIME) calendar.set(Calendar.DAY_OF_MONTH, 1);
		else calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		if (dayOfWeek != ANYTIME) calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		if (hour == ANYTIME) calendar.set(Calendar.HOUR_OF_DAY, 0);


	}





}
