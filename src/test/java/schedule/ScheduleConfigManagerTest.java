/*
 * Checks that ScheduleConfigManager parses a schedule document into task details, drops a task
 * whose notAfter has passed, and rejects the whole schedule when one task is malformed. It also
 * checks that TaskTime.nextDue returns a future date. lowInit runs once for the class before the
 * singleton manager is used.
 */
package schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import main.AppManager;

import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleConfigManagerTest {

    /**
     * The task element is left open so that each test can append children, such as notAfter,
     * before closing it.
     */
    private static final String BACKUP = "<task><action>backup</action><param>a.txt</param><time>-1,-1,3,0</time>";

    @BeforeClass
    public static void readConfiguration() {
        AppManager.lowInit();
    }

    @Test
    public void expiredTaskIsDropped() throws Exception {
        ScheduleConfigManager manager = ScheduleConfigManager.getScheduleConfigManager();
        // A notAfter of 1000 is expected to count as expired; the second task has no notAfter and
        // is the one kept.
        manager.parseDocument(DocumentHelper.parseText("<schedule>" + BACKUP + "<notAfter>1000</notAfter></task>"
                + BACKUP + "</task></schedule>"), null);
        assertEquals(1, manager.getDetails().size());
        assertEquals(null, manager.getDetails().get(0).getNotAfter());
    }

    @Test
    public void malformedTaskRejectsSchedule() throws Exception {
        try {
            ScheduleConfigManager.getScheduleConfigManager().parseDocument(DocumentHelper.parseText(
                    "<schedule><task><action>backup</action><param>a</param><time>1,2,3</time></task></schedule>"), null);
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("Malformed configuration.", ex.getMessage());
        }
    }

    @Test
    public void nextDueLiesAhead() {
        Date now = new Date();
        // Three different patterns of set fields and -1 must each give a due date after now.
        for (TaskTime time : new TaskTime[] {new TaskTime(-1, -1, -1, 0), new TaskTime(-1, 2, 3, 30),
                new TaskTime(1, -1, 0, 0)})
            assertTrue(time.nextDue().after(now));
    }
}
