/*
 * Holds one scheduled task's action name, parameter text, comma-separated time string and optional
 * notAfter epoch time, as they are read from or written to the schedule XML.
 */
package schedule;

public class TaskContainer {
    private String taskName;
    private String taskParam;
    private String taskTime;
    private Long notAfter = 0L;

    private ITask task;

    public TaskContainer(String taskName, String taskParam, String taskTime) {
        this.taskName = taskName;
        this.taskParam = taskParam;
        this.taskTime = taskTime;
    }
    public TaskContainer(String taskName, String taskParam, String taskTime, Long notAfter) {
        this(taskName, taskParam, taskTime);
        this.notAfter = notAfter;
    }
    public String getName() {
        return taskName;
    }
    public String getParam() {
        return taskParam;
    }
    public String getTime() {
        return taskTime;
    }
    public String getNotAfter() {
        // Zero marks a task with no end time, so null is returned and saveConfig leaves out the
        // notAfter element.
        if (notAfter == 0) return null;
        return Long.toString(notAfter);
    }
    
}
