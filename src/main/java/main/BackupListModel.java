/*
 * Read-only table model that shows one row per backup container in five fixed columns; a null
 * array shows an empty table.
 */
package main;

import renvoTro.BackupMetaContainer;

import javax.swing.table.AbstractTableModel;

/**
 * This is the model for the table in the main window
 * which displays all backups
 */
public class BackupListModel extends AbstractTableModel {

    private BackupMetaContainer[] metas;
    private final int columns = 5;
    private final String FN = "File Name";
    private final String BT = "Backup created on";
    private final String LM = "Last modified on";
    private final String UN = "Backup created by";
    private final String FS = "Size of file";

    public BackupListModel(BackupMetaContainer[] metas) {
        this.metas = metas;
    }

    @Override
    public int getRowCount() {
        if (metas == null) {
            return 0;
        }
        return metas.length;
    }

    @Override
    public int getColumnCount() {
        return columns;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex > metas.length) {
            return null;
        }
        // Columns 0 to 4 map to file name, backup time, modification time, user and formatted
        // size; any other column throws UnsupportedOperationException.
        BackupMetaContainer meta = metas[rowIndex];
        switch (columnIndex) {
            case 0:
                return meta.getFilename();
            case 1:
                return meta.getBackupTime();
            case 2:
                return meta.getModificationTime();
            case 3:
                return meta.getUserName();
            case 4:
                return sizeToHuman(meta.getSize());
            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Set the headings of the columns
     */
    @Override
    public String getColumnName(int index) {
        if (index > columns) {
            return null;
        }
        switch (index) {
            case 0:
                return FN;
            case 1:
                return BT;
            case 2:
                return LM;
            case 3:
                return UN;
            case 4:
                return FS;
        }
        return null;
    }

    /**
     * Get a the encapsulated backup meta-informations which represent informations on one backup
     */
    public BackupMetaContainer getMeta(int index) {
        // Row indexes map straight into the array given to the constructor.
        return metas[index];
    }

    /**
     * Convert bytes to human-readable filesizes
     */
    private String sizeToHuman(double size) {
        // Divides by 1000 until the value is at most 1000, then rounds to three decimals: 1536000
        // becomes 1536, then 1.536, giving "1.536 MB", while exactly 1000 stays "1000.0 B".
        String unit[] = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        int unitNo = 0;
        while (size > 1000) {
            size /= 1000;
            ++unitNo;
        }
        // Multiplying by 1000, rounding and dividing back keeps three decimals, so 2.34567 becomes
        // 2345.67, then 2346, then 2.346.
        size *= 1000;
        size = Math.round(size);
        size /= 1000;
        return size + " " + unit[unitNo];
    }
}
