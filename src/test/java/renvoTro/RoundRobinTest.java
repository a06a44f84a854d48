/*
 * Checks RoundRobin.rotate against a running host. Given six backups of r.txt and a schedule task
 * for r.txt, rotating in a seventh is expected to delete the two oldest r.txt backups and leave
 * other files' backups alone. It is also expected to add a delete task for r.txt to the schedule
 * file. Finally, the test checks that no non-daemon timer thread is left running.
 */
package renvoTro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import main.AppManager;
import main.RepositoryAdministrator;
import main.TestHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoundRobinTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File repo;

    @BeforeClass
    public static void startHost() throws Exception {
        // the schedule is written behind the host's back, as by another process
        new File("qbackup-schedule.xml").delete();
        repo = TestHost.start(tmp);
    }

    @AfterClass
    public static void stop() {
        AppManager.stop();
    }

    @Test
    public void rotationDeletesOldestAndKeepsSchedule() throws Exception {
        File schedule = new File("qbackup-schedule.xml");
        // The existing backup task for r.txt must survive beside the delete action that rotation
        // adds.
        Files.write(schedule.toPath(), ("<schedule><task><action>backup</action><param>r.txt</param>"
                + "<time>1,-1,3,0</time></task></schedule>").getBytes());
        // Backup times 1000 to 6000 make r.txt1 the oldest and r.txt6 the newest.
        for (int i = 1; i <= 6; i++)
            RepositoryAdministrator.addBackup(TestHost.meta("r.txt", "r.txt" + i, i * 1000));
        // rr.txt begins with r.txt, and its backup must be kept, so backups are not matched by
        // name prefix.
        RepositoryAdministrator.addBackup(TestHost.meta("rr.txt", "rr.txt1", 0));

        // Rotating r.txt7 in is expected to leave r.txt3 to r.txt6 as the older backups.
        new RoundRobin().rotate(TestHost.meta("r.txt", "r.txt7", 7000));

        // Deletion is awaited with waitFor rather than checked at once.
        assertTrue(TestHost.waitFor(new File(repo, "r.txt1.xml"), false));
        assertTrue(TestHost.waitFor(new File(repo, "r.txt2.xml"), false));
        for (String kept : new String[] {"r.txt3", "r.txt4", "r.txt5", "r.txt6", "rr.txt1"})
            assertTrue(new File(repo, kept + ".xml").exists());
        // the repeated delete joins the tasks of the file
        String tasks = new String(Files.readAllBytes(schedule.toPath()));
        assertTrue(tasks.contains("<param>r.txt</param>"));
        assertTrue(tasks.contains("<action>delete</action>"));
        // and its timer does not keep the command line alive
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName(), t.getName().startsWith("Timer-") && !t.isDaemon());
    }
}
