/*
 * Main window of the desktop client, built on the Swing Application Framework. initComponents must
 * run first: it loads the resource map, builds a backups tab, a schedule tab and a File menu, and
 * binds each button to an @Action method of this view. The backup actions hand the path fields and
 * the selected table row to AppManager. The schedule actions change the shared
 * ScheduleConfigManager and then go through saveSchedule, which stores the config, reconfigures
 * the Scheduler and rebuilds the schedule table.
 */
package main;

import renvoTro.BackupMetaContainer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import schedule.ScheduleConfigManager;
import schedule.Scheduler;

/**
 * The main window: backs up files, finds, recovers and deletes backups and
 * edits the schedule.
 */
public class BackupView extends FrameView {

    /**
     * Assigned at the start of initComponents; the label, field and button helpers and every
     * message dialog read it, so nothing may use it before that.
     */
    private ResourceMap resourceMap;

    public BackupView(SingleFrameApplication app) {
        super(app);
        // All component fields stay null until this returns.
        initComponents();
    }

    @Action
    public void browseFile() {
        // Cancelling the chooser leaves the path field as it was.
        if (fcFile.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION)
            txtFile.setText(fcFile.getSelectedFile().getAbsolutePath());
    }

    /**
     * Backs up the file in the path field with the configured counts.
     */
    @Action
    public void backupFile() {
        try {
            // The field text is passed untrimmed; only an IllegalArgumentException is turned into
            // a message dialog, and any other exception propagates out of the action.
            AppManager.backupFile(txtFile.getText());
        } catch (IllegalArgumentException ex) {
            showMessage(ex.getMessage());
        }
    }

    /**
     * Shows the backups whose file name contains the text of the search field.
     */
    @Action
    public void searchBackups() {
        // A new model replaces the old one on every search, which also clears the row selection
        // that selectedBackup reads.
        tblBackups.setModel(new BackupListModel(AppManager.searchBackups(txtSearch.getText())));
    }

    @Action
    public void recoverBackup() {
        BackupMetaContainer meta = selectedBackup();
        // Recovery needs both a selected row and an approved save dialog; if either is missing,
        // nothing happens.
        if (meta != null && fcRecover.showSaveDialog(getFrame()) == JFileChooser.APPROVE_OPTION)
            AppManager.recover(meta, fcRecover.getSelectedFile());
    }

    @Action
    public void deleteBackup() {
        BackupMetaContainer meta = selectedBackup();
        if (meta == null)
            return;
        // The backup name is passed as the format argument of the resource string.
        int resp = JOptionPane.showConfirmDialog(getFrame(),
                resourceMap.getString("deleteConfirm.message", meta.getBackupName()),
                resourceMap.getString("deleteConfirm.title"), JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves the backup in place.
        if (resp != JOptionPane.YES_OPTION)
            return;
        AppManager.delete(meta, chkRepeat.isSelected());
        // a repeated delete is added to the schedule
        tblSchedule.setModel(new BackupScheduleModel());
    }

    /**
     * Adds a backup task for the path and time in the task fields.
     */
    @Action
    public void addTask() {
        try {
            // Each number field is trimmed before parsing, so " 5 " becomes 5, while an empty or
            // non-numeric field raises NumberFormatException.
            ScheduleConfigManager.getScheduleConfigManager().addTask(ScheduleConfigManager.BACKUP,
                    txtTaskPath.getText(), Integer.parseInt(txtDayOfMonth.getText().trim()),
                    Integer.parseInt(txtDayOfWeek.getText().trim()),
                    Integer.parseInt(txtHour.getText().trim()),
                    Integer.parseInt(txtMinute.getText().trim()));
        } catch (NumberFormatException ex) {
            // This catch must precede the next one because NumberFormatException extends
            // IllegalArgumentException; in the reverse order the second catch would be unreachable
            // and would not compile.
            showMessage(resourceMap.getString("invalidNumber.message"));
            return;
        } catch (IllegalArgumentException ex) {
            // Rules of the schedule itself come back here as messages; for example, setting both
            // day of month and day of week is rejected.
            showMessage(ex.getMessage());
            // Returning skips saveSchedule, so a rejected task is neither written nor handed to
            // the scheduler.
            return;
        }
        saveSchedule();
    }

    @Action
    public void deleteTask() {
        int row = tblSchedule.getSelectedRow();
        // With no row selected, nothing is deleted and the file is not rewritten.
        if (row < 0)
            return;
        // The view row index is used directly as the task index.
        ScheduleConfigManager.getScheduleConfigManager().deleteTask(row);
        saveSchedule();
    }

    /**
     * A new ConfigurationView is created and shown on every call.
     */
    @Action
    public void showConfiguration() {
        ((SingleFrameApplication) getApplication()).show(new ConfigurationView(getFrame()));
    }

    /**
     * Writes the schedule, hands it to the scheduler and shows the new list.
     */
    private void saveSchedule() {
        ScheduleConfigManager manager = ScheduleConfigManager.getScheduleConfigManager();
        try {
            // A failed write is only reported; the scheduler and the table below still take the
            // in-memory schedule.
            manager.saveConfig();
        } catch (IOException ex) {
            showMessage(ex.getMessage());
        }
        // The scheduler runs from the manager's state, so it is updated even when the file write
        // failed.
        manager.reconfigure(Scheduler.getScheduler());
        tblSchedule.setModel(new BackupScheduleModel());
    }

    /**
     * The backup selected in the table, or null.
     */
    private BackupMetaContainer selectedBackup() {
        int row = tblBackups.getSelectedRow();
        // The cast holds because this class only ever puts BackupListModel instances into
        // tblBackups.
        return row < 0 ? null : ((BackupListModel) tblBackups.getModel()).getMeta(row);
    }

    private void showMessage(String message) {
        JOptionPane.showMessageDialog(getFrame(), message);
    }

    /**
     * Creates the components, sets their texts from the resource map of BackupView
     * and binds the buttons to the actions of this view.
     */
    private void initComponents() {
        resourceMap = getContext().getResourceMap(BackupView.class);
        // Binds the @Action methods to this instance; the keys below, such as "browseFile", are
        // the method names.
        ActionMap actionMap = getContext().getActionMap(BackupView.class, this);

        // One chooser per purpose, so the open and save dialogs each keep their own last
        // directory.
        fcFile = new JFileChooser();
        fcFile.setName("fcFile"); // NOI18N
        fcRecover = new JFileChooser();
        fcRecover.setName("fcRecover"); // NOI18N

        // backup and search
        JLabel lblFile = label("lblFile");
        txtFile = field("txtFile", 30);
        JButton btnBrowse = button("btnBrowse", actionMap.get("browseFile"));
        JButton btnBackup = button("btnBackup", actionMap.get("backupFile"));
        JLabel lblSearch = label("lblSearch");
        txtSearch = field("txtSearch", 30);
        JButton btnSearch = button("btnSearch", actionMap.get("searchBackups"));

        // The table starts with an empty model; rows appear only after a search.
        tblBackups = new JTable(new BackupListModel(null));
        tblBackups.setName("tblBackups"); // NOI18N
        JButton btnRecover = button("btnRecover", actionMap.get("recoverBackup"));
        // The check box reads its own text and tooltip keys, unlike the button helper.
        chkRepeat = new JCheckBox(resourceMap.getString("chkRepeat.text")); // NOI18N
        chkRepeat.setToolTipText(resourceMap.getString("chkRepeat.toolTipText")); // NOI18N
        chkRepeat.setName("chkRepeat"); // NOI18N
        JButton btnDelete = button("btnDelete", actionMap.get("deleteBackup"));

        JPanel pnlBackups = new JPanel(new BorderLayout());
        pnlBackups.setName("pnlBackups"); // NOI18N
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BoxLayout(pnlTop, BoxLayout.Y_AXIS));
        // Each row is a left-aligned flow panel stacked vertically in pnlTop.
        pnlTop.add(row(lblFile, txtFile, btnBrowse, btnBackup));
        pnlTop.add(row(lblSearch, txtSearch, btnSearch));
        pnlBackups.add(pnlTop, BorderLayout.NORTH);
        pnlBackups.add(new JScrollPane(tblBackups), BorderLayout.CENTER);
        // Recover, the repeat flag and delete sit under the table because they act on its selected
        // row.
        pnlBackups.add(row(btnRecover, chkRepeat, btnDelete), BorderLayout.SOUTH);

        // schedule
        tblSchedule = new JTable(new BackupScheduleModel());
        tblSchedule.setName("tblSchedule"); // NOI18N
        JLabel lblTaskPath = label("lblTaskPath");
        txtTaskPath = field("txtTaskPath", 30);
        JLabel lblDayOfMonth = label("lblDayOfMonth");
        txtDayOfMonth = field("txtDayOfMonth", 3);
        JLabel lblDayOfWeek = label("lblDayOfWeek");
        txtDayOfWeek = field("txtDayOfWeek", 3);
        JLabel lblHour = label("lblHour");
        txtHour = field("txtHour", 3);
        JLabel lblMinute = label("lblMinute");
        txtMinute = field("txtMinute", 3);
        JButton btnAddTask = button("btnAddTask", actionMap.get("addTask"));
        JButton btnDeleteTask = button("btnDeleteTask", actionMap.get("deleteTask"));

        JPanel pnlSchedule = new JPanel(new BorderLayout());
        pnlSchedule.setName("pnlSchedule"); // NOI18N
        JPanel pnlTask = new JPanel();
        pnlTask.setLayout(new BoxLayout(pnlTask, BoxLayout.Y_AXIS));
        pnlTask.add(row(lblTaskPath, txtTaskPath));
        // All four timing fields share one row, each behind its label.
        pnlTask.add(row(lblDayOfMonth, txtDayOfMonth, lblDayOfWeek, txtDayOfWeek,
                lblHour, txtHour, lblMinute, txtMinute));
        pnlTask.add(row(btnAddTask, btnDeleteTask));
        pnlSchedule.add(new JScrollPane(tblSchedule), BorderLayout.CENTER);
        pnlSchedule.add(pnlTask, BorderLayout.SOUTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("tabs"); // NOI18N
        // Tab titles come from the resource map rather than from the panel names.
        tabs.addTab(resourceMap.getString("pnlBackups.TabConstraints.tabTitle"), pnlBackups); // NOI18N
        tabs.addTab(resourceMap.getString("pnlSchedule.TabConstraints.tabTitle"), pnlSchedule); // NOI18N
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.add(tabs, BorderLayout.CENTER);

        // menu
        JMenuBar menuBar = new JMenuBar();
        menuBar.setName("menuBar"); // NOI18N
        JMenu fileMenu = new JMenu(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N
        JMenuItem configMenuItem = new JMenuItem(actionMap.get("showConfiguration"));
        configMenuItem.setName("configMenuItem"); // NOI18N
        // Exit uses the application's shared "quit" action, not an action of this view.
        JMenuItem exitMenuItem = new JMenuItem(getContext().getActionMap().get("quit"));
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(configMenuItem);
        fileMenu.add(exitMenuItem);
        menuBar.add(fileMenu);

        // Installs the panel and the menu in the frame managed by FrameView.
        setComponent(mainPanel);
        setMenuBar(menuBar);
    }

    private JLabel label(String name) {
        // The text key is the component name plus ".text", for example "lblFile.text".
        JLabel label = new JLabel(resourceMap.getString(name + ".text"));
        label.setName(name);
        return label;
    }

    private JTextField field(String name, int columns) {
        // A field can start with text from the resource map; columns only sets its preferred
        // width.
        JTextField field = new JTextField(resourceMap.getString(name + ".text"), columns);
        field.setName(name);
        return field;
    }

    /**
     * As in ConfigurationView, the texts are set after the action, which would replace them.
     */
    private JButton button(String name, javax.swing.Action action) {
        JButton button = new JButton(action);
        button.setText(resourceMap.getString(name + ".text"));
        // The tooltip key follows the same pattern, name plus ".toolTipText".
        button.setToolTipText(resourceMap.getString(name + ".toolTipText"));
        button.setName(name);
        return button;
    }

    private JPanel row(java.awt.Component... components) {
        // Components are added in argument order, left to right.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (java.awt.Component c : components)
            row.add(c);
        return row;
    }

    /**
     * All of these are assigned once in initComponents and read by the actions.
     */
    private JCheckBox chkRepeat;
    private JFileChooser fcFile;
    private JFileChooser fcRecover;
    private JTable tblBackups;
    private JTable tblSchedule;
    private JTextField txtDayOfMonth;
    private JTextField txtDayOfWeek;
    private JTextField txtFile;
    private JTextField txtHour;
    private JTextField txtMinute;
    private JTextField txtSearch;
    private JTextField txtTaskPath;
}
