package renvoTro;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import main.ConfigurationReader;

import network.RepositoryPoller;

public class RoundRobin implements IRotationScheme {

    @Override
    public void rotate(BackupMetaContainer meta) {
        RepositoryPoller poller = new RepositoryPoller();
        // The poll can return backups of other files, so only exact filename matches are kept.
        BackupMetaContainer existing[] = poller.pollForFilename(meta.getFilename());
        Vector<BackupMetaContainer> sorted = new Vector<BackupMetaContainer>();
        for (BackupMetaContainer ex : existing)
            if (ex.getFilename().equals(meta.getFilename()))
                sorted.add(ex);
        // Sorted newest first by backup time.
        Collections.sort(sorted, new Comparator<BackupMetaContainer>() {

            @Override
            public int compare(BackupMetaContainer o1, BackupMetaContainer o2) {
                Date d1 = o1.getBackupTime();
                Date d2 = o2.getBackupTime();
                return d2.compareTo(d1);
            }

        });
        // Every entry from index getMaxBackupCount onward, the oldest, is deleted with repeat
        // set; a count of 0 deletes all of them.
        int oldest = ConfigurationReader.getCfg().getMaxBackupCount();
        for (int i = oldest; i < sorted.size(); i++)
            Delete.delete(sorted.get(i), true);
    }

}
