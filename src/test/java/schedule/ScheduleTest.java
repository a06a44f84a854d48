package schedule;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import main.AppManager;
import main.RepositoryAdministrator;
import main.TestHost;

import org.junit.After;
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
        int minute = (Calendar.getInstance().get(Calendar.MINUTE) + 1) % 60;
        Files.write(new File("qbackup-schedule.xml").toPath(), ("<schedule><task><action>backup</action><param>"
                + file.getAbsolutePath() + "</param><time>-1,-1,-1," + minute + "</time></task></schedule>").getBytes());
        TestHost.start(tmp);

        while (RepositoryAdministrator.listBackups("planned.txt").length == 0)
            Thread.sleep(500);
        assertEquals(1, RepositoryAdministrator.listBackups("planned.txt").length);
    }
}
