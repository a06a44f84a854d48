/*
 * Tests scheduling at three levels. A started host runs a backup task from the schedule file. The
 * Scheduler singleton handles a task that is never accepted. TaskTime.nextDue is checked for a
 * time whose day falls tomorrow. Any host started by a test is stopped after it, and the second
 * test clears the shared Scheduler before and after use.
 */
package schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.AppManager;
import main.RepositoryAdministrator;
import main.TestHost;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        AppManager.stop();
    }

    @Test(timeout = 100000)
    public void backupTaskRunsAtItsTime() throws Exception {
        File file = tmp.newFile("planned.txt");
        Files.write(file.toPath(), "planned".getBytes());
        // the next whole minute, not too close to start the host before it
        if (Calendar.getInstance().get(Calendar.SECOND) > 50)
            Thread.sleep(10000);
        // Wraps minute 59 to 0. Only the minute field of the task time is set.
        int minute = (Calendar.getInstance().get(Calendar.MINUTE) + 1) % 60;
        Files.write(new File("qbackup-schedule.xml").toPath(), ("<schedule><task><action>backup</action><param>"
                + file.getAbsolutePath() + "</param><time>-1,-1,-1," + minute + "</time></task></schedule>").getBytes());
        TestHost.start(tmp);

        // Polls until the backup appears; the 100-second test timeout bounds the wait.
        while (RepositoryAdministrator.listBackups("planned.txt").length == 0)
            Thread.sleep(500);
        // Exactly one backup is expected at this point, not one per check.
        assertEquals(1, RepositoryAdministrator.listBackups("planned.txt").length);
    }

    @Test
    public void taskWithoutFutureRunDelaysNoOther() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        final CountDownLatch ran = new CountDownLatch(1);
        final Date due = new Date(System.currentTimeMillis() + 1000);
        Scheduler scheduler = Scheduler.getScheduler();
        try {
            scheduler.clear();
            scheduler.addTask(new ITask() {
                // This task reports a due date at the epoch, but accepts refuses every date, so it
                // never runs.
                public Date nextDue() {
                    return new Date(0);
                }

                public boolean accepts(Date date) {
                    checks.incrementAndGet();
                    return false;
                }

                public void run() {
                }
            });
            scheduler.addTask(new ITask() {
                public Date nextDue() {
                    // The second task is due one second after creation and afterwards reports the
                    // largest Date, meaning no further run.
                    return new Date().before(due) ? due : new Date(Long.MAX_VALUE);
                }

                public boolean accepts(Date date) {
                    return !date.before(due);
                }

                public void run() {
                    ran.countDown();
                }
            });
            scheduler.reschedule();
            // The second task must run within five seconds even though the first is always
            // overdue.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            // The extra half second lets any repeated checks of the first task show up in the
            // count.
            Thread.sleep(500);
            // checked once, when the other task was due
            assertEquals(1, checks.get());
        } finally {
            // Clearing again keeps these tasks out of the singleton for later tests.
            scheduler.clear();
        }
    }

    @Test
    public void hourlyTaskOnALaterDayStartsAtItsFirstHour() {
        Calendar due = Calendar.getInstance(Locale.ROOT);
        // Skipped on the last day of the month, so that tomorrow's day of month is larger than
        // today's.
        Assume.assumeTrue(due.get(Calendar.DAY_OF_MONTH) < due.getActualMaximum(Calendar.DAY_OF_MONTH));
        due.add(Calendar.DAY_OF_MONTH, 1);
        due.set(Calendar.HOUR_OF_DAY, 0);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // Tomorrow at 00:30: with the day and minute set and the hour -1, the first run is
        // expected in that day's first hour.
        assertEquals(due.getTime(), new TaskTime(due.get(Calendar.DAY_OF_MONTH), -1, -1, 30).nextDue());
    }
}
