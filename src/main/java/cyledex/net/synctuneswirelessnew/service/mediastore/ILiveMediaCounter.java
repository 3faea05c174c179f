package cyledex.net.synctuneswirelessnew.service.mediastore;

/**
 * Number of synced items in the MediaStore, counting the files synced since the last scan.
 */
public interface ILiveMediaCounter {
    int getMediaCountInMediaStore();
}
