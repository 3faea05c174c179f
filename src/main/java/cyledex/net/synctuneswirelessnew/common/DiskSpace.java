/*
 * Takes a snapshot of the sizes of the filesystem that holds a path, using StatFs. The snapshot is
 * recomputed only by refreshDiskSpace, which the constructor calls once, and the getters return
 * it. bytesToHuman formats a byte count in 1024-based units with up to two decimals.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.os.StatFs;

import java.text.DecimalFormat;

public class DiskSpace {
    private long blockSize;
    private long totalSize;
    private long availableSize;
    private long freeSize;
    private String path;
    
    public DiskSpace(String path) {
        this.path = path;
        refreshDiskSpace();
    }

    public void refreshDiskSpace() {
        StatFs stat = new StatFs(path);
        // blockSize is a long, so each block count is widened and the multiplication is done in
        // long arithmetic.
        blockSize = stat.getBlockSize();

        totalSize = stat.getBlockCount() * blockSize;
        // Available counts only the blocks usable by apps, while free also includes reserved
        // blocks, so available is at most free.
        availableSize = stat.getAvailableBlocks() * blockSize;
        freeSize = stat.getFreeBlocks() * blockSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getAvailableSize() {
        return availableSize;
    }

    public int getPercentAvailable() {
        // Float division, then truncation: 3 GB available of 16 GB gives 18.75, which becomes 18.
        return (int) (((float) availableSize / totalSize) * 100);
    }

    public static String bytesToHuman(long size) {
        long Kb = 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Each branch divides by the unit just below the next threshold: 500 gives "500 byte", and
        // 1536 gives 1.5, shown as "1.5 Kb". Negative sizes take the first branch.
        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " Kb";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " Mb";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " Gb";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " Tb";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " Pb";
        if (size >= Eb) return floatForm((double) size / Eb) + " Eb";

        return "???";
    }

    public static String floatForm (double d) {
        // Up to two decimals, and trailing zeros are dropped, so 2.0 becomes "2" and 1.256 becomes
        // "1.26".
        return new DecimalFormat("#.##").format(d);
    }
    
}
