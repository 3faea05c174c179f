package cyledex.net.synctuneswirelessnew.service.db;

import java.util.List;

/**
 * The paths of the files synced into the MediaStore, kept between runs.
 */
public interface SyncedFilesDBManager {
    void init();

    void free();

    void addPaths(List<String> paths);

    void removePaths(List<String> paths);

    /** Paths matching pattern under op, "LIKE" or "NOT LIKE". */
    List<String> getMatchingPaths(String op, String pattern);
}
