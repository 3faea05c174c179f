package cyledex.net.synctuneswirelessnew;

import android.content.Context;

import java.net.ServerSocket;

import cyledex.net.synctuneswirelessnew.host.AppHost;

/** A host for one test: a free port on this machine, and the announcer pointed at it. */
final class TestApp {
    static AppHost host() throws Exception {
        AppHost host = new AppHost();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host.app.getSharedPreferences(host.app.getString(R.string.prefname), Context.MODE_PRIVATE).edit()
                .putString("port", Integer.toString(port))
                .putString("multicast_address", "127.0.0.1").commit();
        return host;
    }
}
