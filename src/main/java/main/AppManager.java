/*
 * Holds the single running application instance: init builds it once, wiring configuration, the
 * network listeners and the scheduler, and stop closes them and clears it so init can run again.
 * The static backup, recover, search and delete methods hand work to the backup and network
 * classes. Only backupFile(String) reads the instance's configuration, so it needs init first.
 * lowInit sets up logging and reads configuration, and the constructor calls it before reading the
 * configuration.
 */
package main;

import renvoTro.Backup;
import renvoTro.BackupMetaContainer;
import renvoTro.Delete;
import renvoTro.Recovery;

import java.io.File;
import java.io.IOException;

import network.ManagementServer;
import network.ReliableNetworkListener;
import network.RepositoryPoller;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import schedule.ScheduleConfigManager;
import schedule.Scheduler;

/**
 * On startup the application starts one AppManager.
 * The AppManager then sets up all data connections as well as the GUI and holds them until
 * the program is closed.
 */
public class AppManager {

    private ConfigurationReader cfg;
    private ManagementServer managementServer;
    private ReliableNetworkListener reliableServer;
    private Scheduler scheduler;
    private static Logger logger;
    /**
     * Set by init and cleared by stop; null means no instance is running.
     */
    private static AppManager manager = null;

    private AppManager() throws Exception {
        // doing low level initialisation
        lowInit();
        Logger.getLogger("qbackup").info("Starting");
        cfg = ConfigurationReader.getCfg();
        reliableServer = ReliableNetworkListener.getFactory();
        managementServer = new ManagementServer();
        try {
            scheduler = Scheduler.getScheduler();
            // A failure while creating, parsing or rescheduling is only logged, so the application
            // still starts without schedules.
            ScheduleConfigManager.getScheduleConfigManager().parseFile(scheduler);
            scheduler.reschedule();
        } catch (Exception ex) {
            // schedule will not be loaded
            Logger.getLogger("qbackup").warn("Unable to load scheduler. Configuration probably malformed.");
        }
    }

    public static AppManager getManager() {
        return manager;
    }

    public static void init() throws Exception {
        // A second init while an instance exists throws IllegalStateException rather than building
        // another instance.
        if (manager == null)
            manager = new AppManager();
        else throw new IllegalStateException("Manager probably running.");
    }

    public static void lowInit() {
        // The null check attaches the appenders only on the first call, while the configuration is
        // reread on every call.
        if (logger == null) {
            PatternLayout layout = new PatternLayout("%-5p%d{ISO8601} [%t]: %m%n");
            logger = Logger.getLogger("qbackup");
            logger.setLevel(Level.INFO);
            logger.addAppender(new ConsoleAppender(layout));
            // If the rolling log file cannot be opened, logging goes to the console only.
            try {
                RollingFileAppender app = new RollingFileAppender(layout, "qbackup.log");
                app.setMaxBackupIndex(2);
                logger.addAppender(app);
            } catch (IOException ex) {
            }
        }
        ConfigurationReader.readConfiguration();
    }

    public static void stop() {
        if (manager != null) {
            manager.closeServers();
            manager = null;
        }
        Logger.getLogger("qbackup").info("Stopped");
    }

    public static void backupFile(String fileName) {
        // Requires init to have run; with no running instance, manager is null.
        int n = manager.cfg.getFragmentCount();
        int m = manager.cfg.getChecksumCount();
        backupFile(fileName, n, m);
    }

    public static void backupFile(String fileName, int n, int m) {
        File file = new File(fileName);
        // A missing or unreadable file is rejected with an exception, while a failure inside the
        // backup itself is only logged.
        if (file.exists() && file.canRead())
            try {
                new Backup().createBackup(fileName, n, m);
            } catch (Exception ex) {
                Logger.getLogger("qbackup").error("Unable to create backup. Reason: " + ex.getMessage());
            }
        else throw new IllegalArgumentException("Cannot access file.");
    }

    public static void recover(BackupMetaContainer meta, File dest) {
        new Recovery().recover(meta, dest);
    }

    /**
     * Search backup of filename
     * @param filename name of the tracked file
     */
    public static BackupMetaContainer[] searchBackups(String filename) {
        Logger.getLogger("qbackup").info("Searching backup of file: " + filename);
        RepositoryPoller poller = new RepositoryPoller();
        return poller.pollForFilename(filename);
    }

    public static void delete(BackupMetaContainer meta) {
        Delete.delete(meta);
    }

    public static void delete(BackupMetaContainer meta, boolean repeat) {
        Delete.delete(meta, repeat);
    }

    /**
     * closes servers and stops daemons
     */
    private void closeServers() {
        try {
            // An IOException from any close skips the remaining steps and is only logged.
            managementServer.close();
            reliableServer.close();
            scheduler.clear();
        } catch (IOException ex) {
            Logger.getLogger("qbackup").warn("Error closing servers.");
        }
    }
}
