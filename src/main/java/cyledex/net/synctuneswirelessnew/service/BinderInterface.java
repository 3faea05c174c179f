package cyledex.net.synctuneswirelessnew.service;

import android.os.Binder;

/**
 * What a client bound to SyncService may ask of it.
 */
public interface BinderInterface {

    interface SyncServiceInterface {
        boolean rescanExistingMedia();

        boolean removeAllRedundantMedia();

        boolean requestSyncStats();
    }

    /** Hands the service's interface to a bound client in this process. */
    class SyncServiceBinder extends Binder {
        private final SyncServiceInterface service;

        public SyncServiceBinder(SyncServiceInterface service) {
            this.service = service;
        }

        public SyncServiceInterface getService() {
            return service;
        }
    }
}
