package schedule;

import renvoTro.BackupMetaContainer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import main.AppManager;
import main.ConfigurationReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class is responsible for reading and writing the configuration of the
 * scheduler to the configuration xml file.
 */
public class ScheduleConfigManager {

    public static final String BACKUP = "backup";
    public static final String DELETE = "delete";
    private static final String ROOT = "schedule";
    /*
    task 		: an action with it's parameter, a time, and an optional timeout.
    action 	: The action to run (backup or delete).
    param   : the parameter associated with the task. The path to backup for backup. An xml defining the backup for delete.
    time 	: The schedule at which to run the task. format : Date of run, Day of week, hour within day, minute
    notAfter: Long time in epoch time; the task will not run after this time. Optional parameter.
     */
    private static final String TK = "task";
    private static final String AC = "action";
    private static final String PM = "param";
    private static final String TM = "time";
    private static final String NA = "notAfter";
    private ArrayList<TaskContainer> cfgDetails;
    private static ScheduleConfigManager manager = null;

    private ScheduleConfigManager() {
        cfgDetails = new ArrayList<TaskContainer>();
    }

    /**
     * Creates the single shared instance lazily on the first call.
     */
    public static ScheduleConfigManager getScheduleConfigManager() {
        if (manager == null) manager = new ScheduleConfigManager();
        return manager;
    }


    /**
     * Parses a schedule file based on the default configuration and adds the tasks in the
     * configuraton to a Scheduler.
     * @param scheduler {@link Scheduler} to which the tasks must be assigned. Can be null.
     */
    public void parseFile(Scheduler scheduler) throws IllegalArgumentException, DocumentException {
        parseFile(ConfigurationReader.getCfg().getSchedulerConfiguration(), scheduler);
    }

    /**
     * Parses a schedule file and adds the tasks in the configuraton to a Scheduler.
     * @param configuration configuration to use.
     * @param scheduler {@link Scheduler} to which the tasks must be assigned. Can be null.
     */
    public void parseFile(File configuration, Scheduler scheduler) throws IllegalArgumentException, DocumentException {
        // A missing or unreadable file returns silently and leaves the current details and the
        // scheduler unchanged.
        if (!configuration.exists() || !configuration.canRead()) return;

        SAXReader reader = new SAXReader();
        // reject DOCTYPE declarations to prevent external entity resolution
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException ex) {
            // Wrapped so callers only deal with DocumentException.
            throw new DocumentException(ex.getMessage(), ex);
        }

        Document doc = reader.read(configuration);
        parseDocument(doc, scheduler);
    }


    /**
     * Parses a schedule document and adds each of its tasks to the scheduler.
     * Tasks whose notAfter time has passed are skipped.
     * @param document
     * @param scheduler {@link Scheduler} to which the tasks must be assigned. Can be null.
     * @throws IllegalArgumentException when a task element is malformed
     */
    public void parseDocument(Document document, Scheduler scheduler)
            throws IllegalArgumentException, DocumentException {
        // Replaces the list, so a reparse discards tasks added with addTask that were not saved.
        cfgDetails = new ArrayList<TaskContainer>();
        Element root = document.getRootElement(); // this is the <schedule> element
        // Every child of the root is treated as a task, whatever its element name.
        for (Element eTask : root.elements()) {
            try {
                String taskName = eTask.elementTextTrim(AC);
                String parameters = eTask.elementTextTrim(PM);
                String time = eTask.elementTextTrim(TM);
                // 0 means no limit; TaskContainer reports it as null.
                long notAfter = 0;
                if (eTask.element(NA) != null) {
                    // notAfter is in epoch milliseconds. Expired tasks are also left out of
                    // cfgDetails, so the next saveConfig drops them.
                    notAfter = Long.parseLong(eTask.elementTextTrim(NA));
                    if (new Date().after(new Date(notAfter))) continue;
                }


                cfgDetails.add(new TaskContainer(taskName, parameters, time, notAfter));


                // The container is recorded before parsing, so an entry that fails here is already
                // in cfgDetails when the exception ends the loop.
                ITask task = parseTask(taskName, parameters, time);
                if (scheduler != null) scheduler.addTask(task);


            } catch (Exception ex) {
                Logger.getLogger("qbackup.scheduler").warn("Scheduler configuration element "
                        + eTask.getName() + " malformed.");
                // One bad element aborts the whole document, and tasks already handed to the
                // scheduler stay there. A missing action or time element also ends here, through a
                // null pointer.
                throw new IllegalArgumentException("Malformed configuration.");

            }
        }
        Logger.getLogger("qbackup.scheduler").info("Scheduler configuration loaded.");

    }
    public ArrayList<TaskContainer> getDetails() {
        return cfgDetails;
    }
    /**
     * -1 marks a field as unset, the value of ISchedulable.ANYTIME. The task is only stored; it
     * reaches a scheduler through reconfigure.
     */
    public void addTask(String taskName, String param, int dayOfMonth, int dayOfWeek,
            int hour, int minute) {
        if (dayOfMonth != ISchedulable.ANYTIME && dayOfWeek != ISchedulable.ANYTIME)
            throw new IllegalArgumentException("Day of week and day of month can not be both set.");
        
        String taskTime = timeArgsToString(dayOfMonth, dayOfWeek, hour, minute);
        cfgDetails.add(new TaskContainer(taskName, param, taskTime));

    }

    /**
     * A null notAfter throws a NullPointerException before anything is stored.
     */
    public void addTask(String taskName, String param, int dayOfMonth, int dayOfWeek,
            int hour, int minute, Date notAfter) {
        if (dayOfMonth != ISchedulable.ANYTIME && dayOfWeek != ISchedulable.ANYTIME)
            throw new IllegalArgumentException("Day of week and day of month can not be both set.");
        
        String taskTime = timeArgsToString(dayOfMonth, dayOfWeek, hour, minute);
        cfgDetails.add(new TaskContainer(taskName, param, taskTime, notAfter.getTime() ));

    }
    private String timeArgsToString(int dayOfMonth, int dayOfWeek, int hour, int minute) {
        // Produces the format parseTask reads: (-1, 2, 3, 30) gives "-1,2,3,30".
        return dayOfMonth + "," + dayOfWeek + "," + hour + "," + minute;

    }
    /**
     * The index is the position in the list returned by getDetails.
     */
    public void deleteTask(int index) {
        cfgDetails.remove(index);
    }
    /**
     * Adds all tasks in ArrayList details to scheduler.
     * @param scheduler
     */
    public void reconfigure(IScheduler scheduler) {
        // Cleared first so repeated calls do not duplicate tasks. A malformed entry is logged and
        // skipped instead of aborting, and reschedule runs once after all tasks are added.
        scheduler.clear();
        for (TaskContainer taskConf: cfgDetails) {
            try {
                ITask task = parseTask(taskConf.getName(), taskConf.getParam(),
                                       taskConf.getTime());
                scheduler.addTask(task);
            } catch (DocumentException ex) {
                Logger.getLogger("qbackup.scheduler").warn("Scheduler configuration malformed.");
            } catch (IllegalArgumentException ex) {
                Logger.getLogger("qbackup.scheduler").warn("Scheduler configuration malformed."
                        +ex.getMessage());
            }
        }
        scheduler.reschedule();
    }

    public void saveConfig() throws FileNotFoundException, IOException {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(ROOT);
        for (TaskContainer det: cfgDetails) {
            Element task = root.addElement(TK);
            task.addElement(AC).setText(det.getName());
            task.addElement(PM).setText(det.getParam());
            task.addElement(TM).setText(det.getTime());
            // Entries without a limit get no notAfter element, matching the optional element on
            // parse.
            if (det.getNotAfter() != null) task.addElement(NA).setText(det.getNotAfter());
        }

        // Overwrites the file that the default parseFile reads. getBytes uses the platform default
        // charset.
        OutputStream out = new BufferedOutputStream(
                new FileOutputStream(ConfigurationReader.getCfg().getSchedulerConfiguration()));
        out.write(doc.asXML().getBytes());
        out.flush();
        out.close();
        Logger.getLogger("qbackup.scheduler").info("Scheduler configuration saved.");


    }
    /**
     * Creates a Task for the given task name paramter and time.
     *
     * @param taskName name of the task; backup or delete
     * @param parameters of task. Path of file/folder to backup for backup task. Dom4j parsable document for delete, generated by the backupnamecontainer.format method.
     * @param time Time of format DayOfMonth, Day of week, Hour, Minute. Day of week: 1 = sunday, 7 = saturday. Minute and day of month: 1-31.Time: 0-59 for minutes, 0-23 for hours. -1 for disregard date or time.
     * @return Task that implements the latter behaviour.
     */
    public ITask parseTask(String taskName, String parameters, String time)
            throws DocumentException, IllegalArgumentException {
        ITask task = null;
        int dom = 0, dow = 0, hod = 0, min = 0;
        // Needs exactly four comma-separated integers. Spaces make parseInt fail, so "1, -1,3,0"
        // is rejected, while "1,-1,3,0" means day 1 of each month at 03:00.
        String[] times = time.split(",");
        if (times.length != 4) throw new IllegalArgumentException("Invalid time format.");
        try {
            dom = Integer.parseInt(times[0]);
            dow = Integer.parseInt(times[1]);
            hod = Integer.parseInt(times[2]);
            min = Integer.parseInt(times[3]);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid time format.");
        }
        // Names match without regard to case.
        if (taskName.compareToIgnoreCase(BACKUP) == 0) {
            task = parseBackup(parameters, dom, dow, hod, min);
        } // for something to delete
        else if (taskName.compareToIgnoreCase(DELETE) == 0) {
            task = parseDelete(parameters, dom, dow, hod, min);
        } else throw new IllegalArgumentException("Unknown task name: " + taskName);
        return task;
    }

    private ITask parseBackup(String parameters, int dom, int dow, int hod, int min) {
        final String path = parameters;
        //get n and m
        ConfigurationReader cfg = ConfigurationReader.getCfg();
        // n and m are read when the task is built, so later configuration changes take effect only
        // after a reconfigure.
        final int n = cfg.getFragmentCount();
        final int m = cfg.getChecksumCount();
        return new Task(new Runnable() {
            public void run() {
                AppManager.backupFile(path, n, m);
            }
        }, dom, dow, hod, min);
    }

    private Task parseDelete(String parameters, int dom, int dow, int hod, int min) throws DocumentException {
        // Only &lt; and &gt; are unescaped before the text is parsed as XML.
        parameters = parameters.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        // Parsed now, so a bad delete parameter fails when the configuration is read rather than
        // when the task runs.
        final BackupMetaContainer meta = new BackupMetaContainer(DocumentHelper.parseText(parameters));
        return new Task(new Runnable() {
            public void run() {
                AppManager.delete(meta);
            }
        }, dom, dow, hod, min);
    }
    public static String paramToHuman(String name, String param) {
        // Unlike parseTask, this name comparison is case-sensitive. If parsing fails, the
        // unescaped parameter is returned.
        if (name.equals(DELETE)) {
            param = param.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
            try {
                BackupMetaContainer meta = new BackupMetaContainer(DocumentHelper.parseText(param));
                return meta.getBackupName() + " created at "+ meta.getBackupTime();
            } catch (DocumentException ex) { }
        }
        return param;
    }
    public static String timeToHuman(String time){
        String[] times = time.split(",");
        int dom = Integer.parseInt(times[0]);
        int dow = Integer.parseInt(times[1]);
        int hod = Integer.parseInt(times[2]);
        int min = Integer.parseInt(times[3]);

        // The index matches Calendar's DAY_OF_WEEK, with Sunday = 1; slot 0 is unused.
        String[] days = {"ANY","Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
        String result;
        if (dom == ISchedulable.ANYTIME) {
            if (dow == ISchedulable.ANYTIME) result = "Every day";
            else {
                result = "Every " + days[dow];
            }
        }
        else {
            result = "Each month on day " +dom;
        }
        if (hod == ISchedulable.ANYTIME) {
            // Minutes are not zero-padded: "-1,2,3,5" gives "Every Monday at 3:5", and
            // "-1,-1,-1,15" gives "Every day, every hour at minute 15".
            result += ", every hour at minute " + min;
        } else {
            result += " at " + hod +":" + min;
        }
        return result;
    }



}
