/*
 * Runs a TCP server that takes media, artwork and playlist files into a sync directory, deletes
 * files there, answers existence and version queries, and reports each step to registered
 * listeners. run() calls start(), which binds a ServerSocket to the port set beforehand and serves
 * one client connection at a time. Each text line from the client is parsed as a JSON object and
 * dispatched by processCommand on its "command" key. Replies are single-line JSON objects built in
 * the shared responseMap and written to clientSocket by sendResponse. setPort and setSyncPath must
 * be called before run, and stop() may be called from another thread to end the loop.
 */
package cyledex.net.service;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cyledex.net.synctuneswireless.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessSyncServer implements Runnable, Constants {

    /**
     * Log tag for every Log.d call in this class.
     */
    private static final String COMPONENT = "WIFISYNC";
    /**
     * Shared by all replies and cleared before each one is filled, so only one reply can be built
     * at a time on the server thread.
     */
    private Map<String, String> responseMap = new HashMap<String, String>();

    /**
     * Stays -1 until setPort is called; start() binds to whatever value is here.
     */
    private int port = -1;
    /**
     * Base directory for all writes and deletes. Paths are built by plain string concatenation, so
     * it needs a trailing separator: "/sdcard/Sync/" + "A/B/" + "x.mp3".
     */
    private String syncPath = null;
    /**
     * Both sockets are fields so that stop() can close them from another thread.
     */
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    /**
     * Text of the last failed check, sent as the "reason" of a "fail" reply and passed on to
     * listeners.
     */
    String strLastError = "";
    String strIpAddress = "";
    String strDeviceid = "unknown-device-id";
    /**
     * Volatile so that a stop() call on another thread is seen by the accept loop.
     */
    private volatile boolean loop = true;
    private PackageInfo pInfo = null;
    private List<SyncServerListener> listeners = new ArrayList<SyncServerListener>();


    /**
     * pInfo supplies the version name, code and package fields of the "version" reply.
     */
    public WirelessSyncServer(PackageInfo pInfo) {
        this.pInfo = pInfo;
    }

    private static class Utils {
        /**
         * Returns the parsed decimal value only when it is strictly positive. "0", "-5", "abc" and
         * "" all give -1, so a zero-length upload is always refused.
         */
        public static long validFilesize(String str) {
            final long INVALID = -1;
            long filesize = INVALID;
            try {
                long tmp_filesize = Long.parseLong(str, 10);
                if (tmp_filesize > 0) {
                    return tmp_filesize;
                }
            } catch (NumberFormatException e) {
                return filesize;
            }

            return filesize;
        }

        /**
         * Free bytes on the file system that holds path. The cast to long comes before the
         * multiply, because 1,000,000 blocks × 4096 bytes = 4,096,000,000 would overflow an int.
         */
        public static long diskSpace(String path) {
            StatFs stat = new StatFs(path);
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

    }

    private static class JsonUtil {
        /**
         * Copies the top-level keys into a read-only map, and the values stay as org.json types,
         * so callers read them with toString(). Throws JSONException when the line is not a JSON
         * object.
         */
        public static Map<String, Object> parseJson(String json) throws JSONException {
            Map<String, Object> retMap = new HashMap<String, Object>();


            JSONObject reader = new JSONObject(json);
            Iterator it = reader.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                retMap.put(key, reader.get(key));
            }
            return Collections.unmodifiableMap(retMap);
        }
    }

    private void start() {
        loop = true;
        try {
            // If the bind fails, listeners get FAILSTART and the method returns without a STOPPED
            // event.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.FAILSTART, e.getMessage()));
            return;
        }
        // Each pass serves one client until it disconnects, and a second client waits in the
        // listen backlog meanwhile.
        while (loop) {
            try {

                // READY is sent before every accept, so listeners see it again after each
                // connection ends.
                informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.READY, String.valueOf(port)));
                Log.d(COMPONENT, "Waiting for incoming connection");
                clientSocket = serverSocket.accept();
                informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.CONN_RCVD, clientSocket.getRemoteSocketAddress().toString()));
                Log.d(COMPONENT, "connection received");

                // 45-second read timeout. A stalled client raises SocketTimeoutException, an
                // IOException, which drops the connection and returns to accept.
                clientSocket.setSoTimeout(45000);

                InputStream is = clientSocket.getInputStream();

                InputStreamReader isr = new InputStreamReader(is);
                OutputStreamWriter oos = new OutputStreamWriter(clientSocket.getOutputStream());
                BufferedReader br = new BufferedReader(isr);

                String cmdLine = "";
                Map<String, Object> commandMap;
                // One command per line. readLine returns null once the client closes its side, and
                // that ends the connection normally.
                while ((cmdLine = br.readLine()) != null) {
                    commandMap = JsonUtil.parseJson(cmdLine);
                    Log.d(COMPONENT, String.format("new command received %s", cmdLine));
                    processCommand(commandMap, clientSocket.getInputStream(), clientSocket.getOutputStream());
                    Log.d(COMPONENT, "processCommand - completed");
                    Log.d(COMPONENT, "waiting for new command");
                }

                Log.d(COMPONENT, "connection ended, closing streams");

                isr.close();
                oos.close();
                clientSocket.close();
            } catch (JSONException | RuntimeException e) {
                Log.d(COMPONENT, "JSONException() occured");

                e.printStackTrace();
                try {
                    clientSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                Log.d(COMPONENT, "IOException() occured");
                e.printStackTrace();
                try {
                    if (clientSocket != null)
                        clientSocket.close();


                } catch (IOException e1) {
                }
            } finally {
                // CONN_CLOSED fires after every pass however it ended, including when accept
                // itself failed.
                informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.CONN_CLOSED, ""));
            }
        }
        // Reached only after stop() has cleared loop.
        informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.STOPPED, ""));
    }

    /**
     * Unknown commands are only logged and get no reply. Missing keys throw NullPointerException
     * up to start().
     */
    private void processCommand(Map<String, Object> commandMap, InputStream inpStream, OutputStream out) throws IOException {
        Log.d(COMPONENT, "process Command");
        String strCommand = commandMap.get("command").toString();
        if (strCommand.equals("syncmedia")
                || strCommand.equals("syncart")
                || strCommand.equals("syncplaylist")) {
            Log.d(COMPONENT, "syncmedia- syncart -syncplaylist");
            String strArtist = null;
            String strAlbum = null;
            String strFilename = null;
            String strSize = null;
            String syncPathSuffix = "";

            // Playlists go straight into syncPath, while media and art go under an artist/album
            // subfolder.
            if (strCommand.equals("syncmedia")
                    || strCommand.equals("syncart")) {

                strArtist = commandMap.get("artist").toString();
                strAlbum = commandMap.get("album").toString();
            }

            strFilename = commandMap.get("filename").toString();
            strSize = commandMap.get("size").toString();

            if (strCommand.equals("syncmedia")
                    || strCommand.equals("syncart")) {

                // With syncPath "/sdcard/Sync/", artist "A" and album "B", the folder is
                // "/sdcard/Sync/A/B/".
                syncPathSuffix = String.format("%s%s/%s/", syncPath, strArtist, strAlbum);
            } else {
                syncPathSuffix = syncPath;
            }

            final String strFullFileName = String.format("%s%s", syncPathSuffix, strFilename);
            // Checked on the canonical path so that ".." in artist, album or filename cannot leave
            // syncPath. Folders are created only after the check passes.
            final boolean insideSyncPath = isInsideSyncPath(strFullFileName);

            File syncFolder = new File(syncPathSuffix);
            if (insideSyncPath && !syncFolder.exists()) {
                syncFolder.mkdirs();
            }

            if (!insideSyncPath) {
                strLastError = "invalidpath";
            }

            // Upload handshake: the first "ok" tells the client to stream the bytes, and the
            // second is sent only when exactly size bytes arrived. A short transfer gets no second
            // reply.
            if (insideSyncPath && canReceive(strFullFileName, strSize)) {
                sendResponse("ok", null);
                // canReceive has already confirmed that strSize parses as a positive number, so
                // this parseLong does not throw.
                if (receiveFile(inpStream, strFullFileName, Long.parseLong(strSize, 10))) {
                    sendResponse("ok", null);
                }
            } else {

                sendResponse("fail", strLastError);
                // "lowspace" maps to a LOWSPACE event, and every other failure maps to FAILRECEIVE
                // carrying the reason text.
                if (strLastError != null && strLastError.equals("lowspace")) {
                    informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.LOWSPACE, "Not enough disk space"));
                } else {
                    informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.FAILRECEIVE, strLastError));
                }
            }

            Log.d(COMPONENT, "finished syncmedia- syncart -syncplaylist");
        } else if (strCommand.equals("delete")) {
            // Sends no reply in any case. Success is visible only as a REMOVED event.
            Log.d(COMPONENT, "delete");
            boolean retVal = false;
            String strArtist = commandMap.get("artist").toString();
            String strAlbum = commandMap.get("album").toString();
            String strFilename = commandMap.get("filename").toString();

            // Uses the same artist/album layout that syncmedia writes into.
            final String strFullFileName = String.format("%s%s/%s/%s", syncPath, strArtist, strAlbum, strFilename);
            retVal = isInsideSyncPath(strFullFileName) && new File(strFullFileName).delete();
            if (retVal) {
                informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.REMOVED, strFullFileName));
            }
            Log.d(COMPONENT, "finished delete");
        } else if (strCommand.equals("removeplaylists")) {
            Log.d(COMPONENT, "removeplaylists");
            File destDir = new File(syncPath);
            // Only top-level ".m3u" files are removed, and subfolders are not searched. listFiles
            // returns null when syncPath is missing or not a directory.
            File allfiles[] = destDir.listFiles();
            if (allfiles != null) {
                for (int i = 0; i < allfiles.length; i++) {
                    if (allfiles[i].isFile() && allfiles[i].getName().endsWith(".m3u") && allfiles[i].delete()) {
                        informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.REMOVED, allfiles[i].getAbsolutePath()));
                    }
                }

            }
            Log.d(COMPONENT, "finished removeplaylists");
        } else if (strCommand.equals("version")) {
            Log.d(COMPONENT, "version");
            // "number" is required, since a missing key throws and drops the connection. Its value
            // is only logged.
            String s = commandMap.get("number").toString();
            Log.d(COMPONENT, s);

            responseMap.clear();

            responseMap.put("response", "ok");
            responseMap.put("versionname", pInfo.versionName);
            responseMap.put("versioncode", Integer.toString(pInfo.versionCode));
            responseMap.put("package", pInfo.packageName);
            responseMap.put("deviceid", strDeviceid);
            responseMap.put("devicename", android.os.Build.PRODUCT);
            responseMap.put("synclocation", syncPath);
            responseMap.put("extra", "legacy");
            responseMap.put("os.build.version", Integer.toString(Build.VERSION.SDK_INT));
            responseMap.put("server.protocol.version", "2.0");

            sendResponse(responseMap);
            Log.d(COMPONENT, "finished version");
        } else if (strCommand.equals("bye")) {
            Log.d(COMPONENT, "bye");
            informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.SYNCED, ""));
            sendResponse("ok", null);
        } else if (strCommand.equals("check_and_refresh_existing")) {
            // Reports whether artist/album/filename exists with the given size. With "dorefresh"
            // set to "yes", a match also raises REFRESH_EXISTING.
            Log.d(COMPONENT, "check_and_refresh_existing");
            responseMap.clear();

            String strArtist = commandMap.get("artist").toString();
            String strAlbum = commandMap.get("album").toString();
            String strFilename = commandMap.get("filename").toString();
            String strSize = commandMap.get("size").toString();
            // All five keys are read before any check, so a missing one drops the connection even
            // when the file does not exist.
            String strDoRefresh = commandMap.get("dorefresh").toString();


            final String strFullFileName = String.format("%s%s/%s/%s", syncPath, strArtist, strAlbum, strFilename);

            boolean exists = false;
            File file = new File(strFullFileName);
            exists = isInsideSyncPath(strFullFileName) && file.exists() && file.isFile();
            if (exists) {

                // clientFilesize holds the length of the file on this device, and serverFilesize
                // holds the size sent in the command.
                long clientFilesize = file.length();
                long serverFilesize = Utils.validFilesize(strSize);

                // An invalid size is reported only when the file exists. A missing file always
                // gives "doesnotexist".
                if (serverFilesize != -1) {
                    if (clientFilesize == serverFilesize) {
                        responseMap.put("response", "ok");
                        if (strDoRefresh.equals("yes")) {
                            informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.REFRESH_EXISTING, strFullFileName));
                            responseMap.put("status", "refreshed");
                        } else {
                            responseMap.put("status", "exists");
                        }
                        sendResponse(responseMap);
                    } else {
                        responseMap.put("response", "ok");
                        responseMap.put("status", "sizemismatch");
                        sendResponse(responseMap);
                    }

                } else {
                    strLastError = "invalidsize";
                    sendResponse("fail", strLastError);
                }
            } else {
                responseMap.put("response", "ok");
                responseMap.put("status", "doesnotexist");
                sendResponse(responseMap);
            }

            Log.d(COMPONENT, "finished refresh_existing");

        } else {
            Log.d(COMPONENT, "command was not understood:possibly a version compatibility issue()");
        }
    }

    /**
     * True only when an ancestor of the canonical target equals the canonical syncPath. The walk
     * starts at the parent, so syncPath itself is rejected. With syncPath "/s/",
     * "/s/a/../../etc/x" becomes "/etc/x", whose ancestors "/etc" and "/" do not match.
     */
    private boolean isInsideSyncPath(String strFullFileName) {
        try {
            File base = new File(String.valueOf(syncPath)).getCanonicalFile();
            for (File f = new File(strFullFileName).getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside.
            Log.d(COMPONENT, String.format("IOException(): %s", e.getMessage()));
        }
        return false;
    }

    /**
     * Builds {"response": strResponse, "reason": reason}, leaving out "reason" when it is null.
     */
    private void sendResponse(String strResponse, String reason) throws IOException {
        Log.d(COMPONENT, String.format("sendResponse() started %s : %s", strResponse, reason));
        responseMap.clear();
        responseMap.put("response", strResponse);
        if (reason != null) {
            responseMap.put("reason", reason);
        }
        sendResponse(responseMap);
        Log.d(COMPONENT, String.format("sendResponse() finished "));
    }

    /**
     * The PrintStream is left open, because closing it would close the socket's output stream and
     * with it the socket.
     */
    private void sendResponse(Map<String, String> responseMap) throws IOException {
        Log.d(COMPONENT, String.format("sendResponseMap() started : %s", responseMap.toString()));
        OutputStream oos = clientSocket.getOutputStream();
        PrintStream pw = new PrintStream(oos);
        JSONObject jsonObject = new JSONObject(responseMap);
        pw.println(jsonObject.toString());
        Log.d(COMPONENT, String.format("sendResponseMap() finished : %s", jsonObject.toString()));
    }

    /**
     * Reads from the socket until filesize bytes have been written, or the stream ends. Returns
     * true only when the count matches exactly.
     */
    private boolean receiveFile(InputStream inpStream, String strFullFileName, long filesize) throws IOException {
        final int BUFFER_SIZE = 256000;
        // RECEIVING comes before the file is opened. RECEIVED fires whenever the loop ends without
        // an exception, even after an early end of stream, so only the return value shows whether
        // the file is complete.
        informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.RECEIVING, strFullFileName));
        long totalbytestransfered = 0;
        Log.d(COMPONENT, String.format("receive file %s : %d", strFullFileName, filesize));
        int bytesread = 0;
        FileOutputStream fos = null;
        try {
            // Opens without append, so this truncates whatever canReceive opened or found.
            fos = new FileOutputStream(new File(strFullFileName));


            byte[] buffer = new byte[BUFFER_SIZE];

            while (totalbytestransfered != filesize) {
                bytesread = inpStream.read(buffer, 0, BUFFER_SIZE);
                if (bytesread >= 0) {
                    totalbytestransfered += bytesread;
                    fos.write(buffer, 0, bytesread);
                } else {
                    Log.d(COMPONENT, String.format("Warning() read returned -1"));
                    strLastError = "read returned -1";
                    break;
                }
            }
            Log.d(COMPONENT, String.format("Total bytes read are %d/%d ", totalbytestransfered, filesize));

            fos.close();
            Log.d(COMPONENT, "finished receive file");
            informListeners(new SyncServerListener.SyncEvent(this, SyncServerListener.Status.RECEIVED, strFullFileName));

        } catch (FileNotFoundException e) {
            strLastError = e.getMessage();
            Log.d(COMPONENT, String.format("FileNotFoundException() %s", strLastError));

        } finally {
            // On success this is a second close, which has no effect on a FileOutputStream.
            if (fos != null) fos.close();
        }

        return (totalbytestransfered == filesize);
    }

    /**
     * Succeeds only when the size is a positive number, the target can be opened for writing, and
     * free space is more than size + 2048 bytes. For size 5,000,000, free space of 5,002,048 gives
     * "lowspace", while 5,002,049 passes.
     */
    private boolean canReceive(String strFullFileName, String strSize) {
        boolean bretVal = false;


        FileOutputStream fos = null;

        long serverFilesize = Utils.validFilesize(strSize);
        if (serverFilesize == -1) {
            strLastError = "invalidsize";
            return bretVal;
        }

        try {
            // append mode checks that the file can be written without truncating an existing one
            fos = new FileOutputStream(new File(strFullFileName), true);
            // Opening a missing file creates it empty, and it stays on disk even if the space
            // check below then fails.
            fos.close();

            // Free space is measured on syncPath's file system, which may differ from the target
            // subfolder's only if that is a separate mount.
            long freespace = Utils.diskSpace(syncPath);
            // check if enough disk free space exists
            if (freespace <= (serverFilesize + 2048L)) {
                bretVal = false;
                strLastError = "lowspace";
                Log.d(COMPONENT, String.format("Lowspace detected: freespace: %d", freespace));
            } else {
                bretVal = true;
            }

        } catch (FileNotFoundException e) {
            strLastError = e.getMessage();
            Log.d(COMPONENT, String.format("FileNotFoundException(): %s", strLastError));

        } catch (IOException e) {
            strLastError = e.getMessage();
            Log.d(COMPONENT, String.format("IOException(): %s", strLastError));
        }
        return bretVal;
    }

    /**
     * Thread entry point, which blocks until stop() is called or the bind fails.
     */
    public void run() {

        start();
    }

    /**
     * Clearing loop alone would not wake a blocked accept or readLine. Closing the sockets makes
     * them throw, so the loop can see the flag.
     */
    public void stop() {
        loop = false;
        try {
            if (clientSocket != null)
                clientSocket.close();
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setPort(int port) {
        // Takes effect at the next start(), since an already bound socket keeps its port.
        this.port = port;
        Log.d(COMPONENT, String.format("setPort(): %d", port));
    }

    public void setSyncPath(String syncPath) {
        this.syncPath = syncPath;
        Log.d(COMPONENT, String.format("setSyncPath(): %s", syncPath));
    }

    public void setDeviceid(String deviceid) {
        this.strDeviceid = deviceid;
        Log.d(COMPONENT, String.format("setDeviceid(): %s", deviceid));
    }


    /**
     * Runs on the server thread, so listeners that touch UI must hand off to their own thread.
     * Null entries are skipped.
     */
    private void informListeners(SyncServerListener.SyncEvent e) {
        Log.d(COMPONENT, String.format("informListeners() %s", e.toString()));

        for (SyncServerListener listener : listeners) {
            if (listener != null)
                listener.onSyncEvent(e);
        }
    }

    public void addSyncListener(SyncServerListener listener) {
        // Duplicates are dropped by equals, so adding the same listener twice still gives one
        // callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSyncListener(SyncServerListener listener) {
        listeners.remove(listener);
    }


    public interface SyncServerListener {
        /**
         * param holds the port, remote address, file path or error text, depending on status. It
         * defaults to "" for the two-argument constructor.
         */
        public static class SyncEvent extends EventObject {
            public Status status;
            public String param = "";

            public SyncEvent(Object source, Status status) {
                super(source);
                this.status = status;
            }

            public SyncEvent(Object source, Status status, String param) {
                super(source);
                this.status = status;
                this.param = param;
            }

            public String toString() {
                return String.format("%s / %s", status.toString(), param);
            }
        }

        public void onSyncEvent(SyncEvent e);


        /**
         * Each constant carries a fixed numeric code, read back with getValue().
         */
        public enum Status {
            READY(0),
            CONN_RCVD(1),
            CONN_CLOSED(2),
            RECEIVING(3),
            STOPPED(4),
            SYNCED(5),
            FAILRECEIVE(6),
            LOWSPACE(7),
            REMOVED(8),
            RECEIVED(9),
            UNKNOWN(10),
            FAILSTART(11),
            REFRESH_EXISTING(12);

            private final int value;

            private Status(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

}
