/*
 * Removes a backup from the peers that hold it, handing the work to RepositoryPoller.delete on a
 * new thread so the caller does not wait. The two-argument form can also record a delete task in
 * the schedule configuration for repeated attempts within one week, and it runs the immediate
 * delete in every case.
 */
package renvoTro;

import java.util.Calendar;
import java.util.Date;

import network.RepositoryPoller;

import org.apache.log4j.Logger;

import schedule.ISchedulable;
import schedule.ScheduleConfigManager;
import schedule.Scheduler;

public class Delete
{
    /**
     * Returns right after starting the thread; nothing from the delete reaches the caller.
     */
    public static void delete( final BackupMetaContainer meta )
    {
        Logger.getLogger( "qbackup" ).info( "Deleting backup " + meta.getBackupName() +
                    " of file " + meta.getFilename() );

        (new Thread()
        {
            @Override
            public void run()
            {
                RepositoryPoller poller = new RepositoryPoller();
                poller.delete( meta );
            }
        }).start();
    }

    public static void delete ( final BackupMetaContainer meta, boolean repeat )
    {
        if ( repeat )
        {
            // Task shall not repeat endlessly, here: don't repeat longer than a week.
            Date notAfter = new Date( new Date().getTime() + 604800000L );
            try
            {
                ScheduleConfigManager sManager = ScheduleConfigManager.getScheduleConfigManager();
                // Keeps the tasks of the file, which a process without a scheduler has not read.
                sManager.parseFile(null);

                // The task carries the metadata as XML, three ANYTIME fields and the current
                // minute, and ends at notAfter.
                sManager.addTask("delete", meta.getXmlString(), ISchedulable.ANYTIME,
                     ISchedulable.ANYTIME, ISchedulable.ANYTIME,
                     Calendar.getInstance().get(Calendar.MINUTE), notAfter);
                sManager.saveConfig();
                Scheduler scheduler = Scheduler.getScheduler();
                // Clearing before reparsing the saved file leaves the scheduler holding exactly
                // the saved tasks, the new one included.
                scheduler.clear();
                sManager.parseFile(scheduler);
                scheduler.reschedule();
            }
            catch (Exception e)
            {
                Logger.getLogger( "qbackup" ).info( "Scheduling repeated delete unsuccessful" );
            }
        }

        delete( meta );
    }
}
