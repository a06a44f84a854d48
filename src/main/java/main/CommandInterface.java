package main;

import renvoTro.BackupMetaContainer;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The command interface takes the arguments from the commandline 
 * and calls the appropriate functions of the underlying classes 
 * or writes the help text to the console.
 */
public class CommandInterface {
    // command line options

    public final String CNOGUI = "--nogui";
    public final String CBCKUP = "--backup";
    public final String CRCVR = "--recover";
    public final String CDEL = "--delete";
    public final String CLIST = "--list";
    public final String CSRV = "--server";
    public final String CUSG = "--usage";
    public final String OPT_BACKUP_NAME = "--byBackupName";
    // help text
    public final String HELP =
            "usage: QBackup-dist.jar "
            + " ["
            + CNOGUI
            + " ["
            + CBCKUP
            + " PATH-TO-FILE [NUMBER-OF-FRAGMENTS NUMBER-OF-CHECKSUMS]]\n"
            + " ["
            + CRCVR
            + " ["
            + OPT_BACKUP_NAME
            + "] NAME DESTINATION]\n"
            + " ["
            + CDEL
            + " ["
            + OPT_BACKUP_NAME
            + "] NAME]\n"
            + " ["
            + CLIST
            + " [FILENAME]]\n"
            + " ["
            + CSRV
            + "]]\n"
            + " ["
            + CUSG
            + "]";

    /**
     * Loads logging and configuration before any command runs.
     */
    public CommandInterface() {
        AppManager.lowInit();
    }

    /**
     * The interface takes command line parameters and executes the corresponding action
     */
    public void run(String[] args) {
        // Every command needs --nogui first and the command second; anything else prints the help
        // text.
        if (args.length < 2 || !args[0].equals(CNOGUI) || args[0].equals(CUSG)) {
            printHelp();
        } else if (args[1].equals(CBCKUP)) {
            createBackup(args);
        } else if (args[1].equals(CRCVR)) {
            recoverBackup(args);
        } else if (args[1].equals(CDEL)) {
            deleteBackup(args);
        } else if (args[1].equals(CLIST)) {
            listBackup(args);
        } else if (args[1].equals(CSRV)) {
            try {
                AppManager.init();
            } catch (Exception ex) {
                // If init failed, manager was never set, so stop only logs.
                AppManager.stop();
                System.out.println("Could not start server.");
                System.out.println(ex.getMessage());
            }
        } else {
            printHelp();
        }
    }

    private void printHelp() {
        System.out.println(HELP);
    }

    private void createBackup(String[] args) {
        Logger.getLogger("qbackup").info("Command invoked: Create backup");
        int n, m;
        // Custom counts apply only when both are given (--nogui --backup PATH N M); non-numeric
        // values fall back to the configured counts.
        if (args.length == 5) {
            try {
                n = Integer.parseInt(args[3]);
                m = Integer.parseInt(args[4]);
            } catch (NumberFormatException ex) {
                ConfigurationReader.readConfiguration();
                n = ConfigurationReader.getCfg().getFragmentCount();
                m = ConfigurationReader.getCfg().getChecksumCount();
            }
        } else {
            n = ConfigurationReader.getCfg().getFragmentCount();
            m = ConfigurationReader.getCfg().getChecksumCount();
        }
        // Expects the path at args[2]; fewer arguments throw ArrayIndexOutOfBoundsException.
        AppManager.backupFile(args[2], n, m);
    }

    private void recoverBackup(String[] args) {
        Logger.getLogger("qbackup").info("Command invoked: Recover file");
        File dest;
        String name, backupName = null;
        boolean byBackupName = false;
        // With --byBackupName every later argument moves one place: NAME at args[3], DESTINATION
        // at args[4].
        if (args[2].equals(OPT_BACKUP_NAME)) {
            // backups are identified by the name of the backup
            name = ""; // We search for all backups
            dest = new File(args[4]);
            backupName = args[3];
            byBackupName = true;
        } else {
            // backups are identified by the filename
            name = args[2];
            dest = new File(args[3]);
        }
        // Search the repositories for backups
        BackupMetaContainer[] metas = AppManager.searchBackups(name);
        // Assumes the search returns an array, never null.
        if (metas.length == 0) {
            Logger.getLogger("qbackup").info("No backups found");
            return;
        }
        BackupMetaContainer meta;
        if (!byBackupName) {
            // Select the newest backup
            meta = findLast(metas);
        } else {
            // Select the backup with the selected name
            meta = findName(metas, backupName);
        }
        if (meta == null) {
            Logger.getLogger("qbackup").info("No matching backups found");
            return;
        }
        AppManager.recover(meta, dest);
    }

    private void deleteBackup(String[] args) {
        Logger.getLogger("qbackup").info("Command invoked: Delete backup");
        String filename;
        String backupName = "";
        boolean usingBackupName = false;
        if (args[2].equals(OPT_BACKUP_NAME)) {
            usingBackupName = true;
        }
        if (usingBackupName) { 
            // backups are identified by the name of the backup
            filename = "";
            backupName = args[3];
        } else {
            // backups are identified by the filename
            filename = args[2];
        }
        // Find all matching backups
        BackupMetaContainer metas[] = AppManager.searchBackups(filename);
        // If nothing was found report the situation
        if (metas == null || metas.length == 0) {
            Logger.getLogger("qbackup").info("No matching backups found");
            return;
        }
        // Find the backup that should be deleted (The first backup for the filename or the one with the selected name)
        BackupMetaContainer meta;
        // Without a name, the oldest backup of the file is the one deleted.
        if (usingBackupName) {
            meta = findName(metas, backupName);
        } else {
            meta = findFirst(metas);
        }
        // delete backup
        AppManager.delete(meta);
    }

    /**
     * Find the first written backup
     */
    private BackupMetaContainer findFirst(BackupMetaContainer[] metas) {
        // Needs at least one element; with equal times the earlier array entry wins, since
        // before() is strict.
        BackupMetaContainer first;
        first = metas[0];
        for (int i = 1; i < metas.length; i++) {
            // compare the timestamps
            if (metas[i].getBackupTime().before(first.getBackupTime())) {
                first = metas[i];
            }
        }
        return first;
    }

    /**
     * Find the most current version
     */
    private BackupMetaContainer findLast(BackupMetaContainer[] metas) {
        BackupMetaContainer last;
        last = metas[0];
        for (int i = 1; i < metas.length; i++) {
            // compare the timestamps
            if (metas[i].getBackupTime().after(last.getBackupTime())) {
                last = metas[i];
            }
        }
        return last;
    }

    /**
     * Find a backup with a specific name
     */
    private BackupMetaContainer findName(BackupMetaContainer[] metas, String name) {
        // The first exact, case-sensitive match wins.
        for (BackupMetaContainer m : metas) {
            if (m.getBackupName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * prints all registered files to the commandline
     */
    private void listBackup(String[] args) {
        Logger.getLogger("qbackup").info("Command invoked: List backups");
        String name;
        // An empty search name selects backups of every file.
        if (args.length < 3) {
            // no argument given -> select all possible backups
            name = "";
        } else {
            name = args[2];
        }
        // Find all backups
        BackupMetaContainer[] metas = AppManager.searchBackups(name);
        // Listing
        System.out.println();
        System.out.println("Backup Name     Filename    Last modification   Filesize");
        System.out.println();
        // Fields are separated by single spaces and do not line up with the header columns.
        for (BackupMetaContainer meta : metas) {
            System.out.println(
                    meta.getBackupName() + " "
                    + meta.getFilename() + " "
                    + meta.getModificationTime() + " "
                    + meta.getSize() + "");
        }
        System.out.println();
    }
}
