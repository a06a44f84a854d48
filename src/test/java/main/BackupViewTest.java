/*
 * Launches the real BackupApp against a test repository host in a temporary folder, then drives
 * the main window by looking up components by the names BackupView gives them. Each click runs on
 * the event thread. The window, the host and the schedule file are shared by all tests, so the
 * schedule test removes the task it adds. The tests are skipped when no display is available.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window, started as BackupApp.main starts it.
 */
public class BackupViewTest {

    /**
     * One folder for the whole class holds both the host's repository and the files backed up
     * here.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Container root;

    @BeforeClass
    public static void launch() throws Exception {
        // Without a display the frame cannot be created, so the class is skipped rather than
        // failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // The host starts before the application, so the window's actions find a repository.
        TestHost.start(tmp);
        Application.launch(BackupApp.class, new String[0]);
        // the launch finishes on the event thread
        for (int i = 0; i < 100 && !ready(); i++)
            Thread.sleep(100);
        // If the application never became ready within the roughly ten seconds of polling, this
        // call can fail and the class errors out.
        root = BackupApp.getApplication().getMainFrame().getContentPane();
    }

    private static boolean ready() {
        try {
            // An IllegalStateException from either call counts as not yet ready, so polling
            // continues.
            return BackupApp.getApplication().isReady();
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    @AfterClass
    public static void close() {
        // The frame is disposed only if launch got far enough to assign root.
        if (root != null)
            BackupApp.getApplication().getMainFrame().dispose();
        AppManager.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return (T) child;
            if (child instanceof Container) {
                T found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void set(String field, String text) throws Exception {
        // invokeAndWait makes each edit and click finish before the test reads the table.
        SwingUtilities.invokeAndWait(() -> ((JTextField) find(root, field)).setText(text));
    }

    private static void click(String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(root, button)).doClick());
    }

    @Test
    public void findShowsBackups() throws Exception {
        File file = tmp.newFile("window.txt");
        Files.write(file.toPath(), "found in the window".getBytes());
        // The backup is made directly through AppManager; only the search goes through the window.
        AppManager.backupFile(file.getPath());
        set("txtSearch", "window");
        click("btnSearch");
        JTable table = find(root, "tblBackups");
        assertEquals(1, table.getRowCount());
        assertEquals("window.txt", table.getValueAt(0, 0));
    }

    @Test
    public void scheduleTaskIsAddedAndRemoved() throws Exception {
        JTable table = find(root, "tblSchedule");
        // The schedule file is resolved against the working directory, where saveSchedule writes
        // it.
        File schedule = new File("qbackup-schedule.xml");
        int rows = table.getRowCount();
        set("txtTaskPath", "/data/planned.txt");
        set("txtDayOfMonth", "-1");
        set("txtDayOfWeek", "2");
        set("txtHour", "3");
        set("txtMinute", "30");
        click("btnAddTask");
        assertEquals(rows + 1, table.getRowCount());
        // The expected text reads day of week 2 as Monday and does not mention a day of month for
        // the value -1.
        assertEquals("Every Monday at 3:30", table.getValueAt(rows, 1));
        assertTrue(new String(Files.readAllBytes(schedule.toPath())).contains("/data/planned.txt"));

        // The new row must be selected because deleteTask acts on the selected row.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(rows, rows));
        click("btnDeleteTask");
        assertEquals(rows, table.getRowCount());
        assertFalse(new String(Files.readAllBytes(schedule.toPath())).contains("/data/planned.txt"));
    }

    @Test
    public void invalidTaskIsShown() throws Exception {
        JTable table = find(root, "tblSchedule");
        int rows = table.getRowCount();
        set("txtDayOfMonth", "1");
        set("txtDayOfWeek", "2");
        // invokeLater is needed because the error dialog is modal; invokeAndWait would block until
        // the dialog closed.
        SwingUtilities.invokeLater(() -> ((AbstractButton) find(root, "btnAddTask")).doClick());
        JDialog dialog = null;
        // Polls up to 100 times at 100 ms intervals for a showing dialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    dialog = (JDialog) w;
        }
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("Day of week and day of month can not be both set.", pane.getMessage());
        // Disposing the dialog lets the blocked click on the event thread return.
        SwingUtilities.invokeAndWait(dialog::dispose);
        // A rejected task must not add a row.
        assertEquals(rows, table.getRowCount());
    }

    @Test
    public void hostTypeIsChosen() throws Exception {
        // A one-element array carries the combo box out of the lambda.
        JComboBox<?>[] box = new JComboBox<?>[1];
        SwingUtilities.invokeAndWait(() -> {
            ConfigurationView view = new ConfigurationView(BackupApp.getApplication().getMainFrame());
            box[0] = find(view.getContentPane(), "cbxType");
            box[0].setSelectedItem("Desktop");
            view.dispose();
        });
        assertEquals("Desktop", box[0].getSelectedItem());
    }
}
