/*
 * Table model listing scheduled tasks in action, time and parameter columns; ScheduleConfigManager
 * turns the time and parameters into readable text.
 */
package main;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import schedule.ScheduleConfigManager;
import schedule.TaskContainer;

public class BackupScheduleModel extends AbstractTableModel {

    private final int COLS = 3;
    private final String AC = "Action";
    private final String TM = "Time";
    private final String FP = "Parameters";

    /**
     * The task list is fetched once, when the model is built, and the row count and every cell
     * read from that list.
     */
    private ArrayList<TaskContainer> details = ScheduleConfigManager.getScheduleConfigManager().getDetails();

    @Override
    public int getRowCount() {
        return details.size();
    }

    @Override
    public int getColumnCount() {
        return COLS;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TaskContainer det = details.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return det.getName();
            case 1:
                return ScheduleConfigManager.timeToHuman(det.getTime());
            case 2:
                return ScheduleConfigManager.paramToHuman(det.getName(), det.getParam());
            default:
                // Column indexes outside 0 to 2 yield null rather than an exception.
                return null;
        }
    }

    @Override
    public String getColumnName(int index) {
        switch (index) {
            case 0:
                return AC;
            case 1:
                return TM;
            case 2:
                return FP;
        }
        return null;
    }
}
