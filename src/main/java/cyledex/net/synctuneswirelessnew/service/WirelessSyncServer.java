/*
 * Runs a TCP server that serves one client at a time and reads newline-delimited JSON commands
 * from it. Transfers, deletions and lookups go to a MediaHandler, and each reply is written back
 * as a one-line JSON object. run() drives start(), which keeps accepting connections until stop()
 * clears the loop flag and closes both sockets. Every command passes through processCommand, whose
 * replies go through sendResponse onto the shared clientSocket. Progress goes to registered
 * SyncServerListener objects as SyncEvents carrying a Status and optional text. Call setPort and
 * setMediaHandler before run(): start() binds the stored port and processCommand calls the
 * handler.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.content.Context;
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
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.Status;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.SyncEvent;
import cyledex.net.synctuneswirelessnew.service.mediastore.MediaHandler;
import cyledex.net.synctuneswirelessnew.service.sysinfohelper.ISysInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessSyncServer implements Runnable {

    /**
     * Log tag used by every Log.d call in this class.
     */
    private static final String COMPONENT = "WIFISYNC";
    /**
     * The connection being served. start(), sendResponse and stop() all use it, and stop() closes
     * it so that a blocked read ends.
     */
    Socket clientSocket;
    /**
     * Reused buffer for reply fields. It is cleared before each reply is built, so a reply holds
     * only the fields put since the last clear.
     */
    private Map<String, String> responseMap = new HashMap<String, String>();
    /**
     * Stays -1 until setPort is called; start() binds whatever value is here.
     */
    private int port = -1;
    private String syncPath = null;

    ServerSocket serverSocket = null;
    /**
     * Last error text, taken from the media handler or set by the size check. It is overwritten by
     * later failures and never reset between commands.
     */
    String strLastError = "";
    /**
     * Volatile so that a stop() call from another thread is seen by the accept loop.
     */
    private volatile boolean loop = true;


    private Context context;
    private ISysInfo infoGetter = null;
    /**
     * Listeners are notified in registration order. addSyncListener keeps duplicates out.
     */
    private List<SyncServerListener> listeners = new ArrayList<SyncServerListener>();
    private MediaHandler mediaHandler = null;

    public void setMediaHandler(MediaHandler _mediahandler) {
        mediaHandler = _mediahandler;
    }

    public WirelessSyncServer(Context _context, ISysInfo _infoGetter) {
        clientSocket = null;
        infoGetter = _infoGetter;
        context = _context;
    }


    /**
     * Binds the server socket and reports SUCCESSSTART, or reports FAILSTART and returns. It then
     * serves connections one after another until the loop flag is cleared.
     */
    private void start() {
        loop = true;
        try {
            serverSocket = new ServerSocket(port);
            informListeners(new SyncEvent(this, Status.SUCCESSSTART));
        } catch (IOException e) {
            informListeners(new SyncEvent(this, Status.FAILSTART, e.getMessage()));
            return;
        }

        // Each pass serves exactly one client to completion before accept is called again.
        while (loop) {
            try {
                informListeners(new SyncEvent(this, Status.READY, String.valueOf(port)));

                Log.d(COMPONENT, "Waiting for incoming connection");
                // Blocks until a client connects. Once stop() closes serverSocket, accept throws a
                // SocketException, which is caught below, and the cleared flag ends the loop.
                clientSocket = serverSocket.accept();
                informListeners(new SyncEvent(this, Status.CONN_RCVD, clientSocket.getRemoteSocketAddress().toString()));
                Log.d(COMPONENT,"connection received");
                // 45-second read timeout: a client silent for 45 s makes readLine throw
                // SocketTimeoutException, an IOException. The connection is then closed and the
                // server returns to accepting.
                clientSocket.setSoTimeout(45 * 1000);
                InputStream clientInput = clientSocket.getInputStream();
                InputStreamReader clientInputReader = new InputStreamReader(clientInput);
                OutputStreamWriter clientOutputWriter = new OutputStreamWriter(clientSocket.getOutputStream());
                BufferedReader clientRead = new BufferedReader(clientInputReader);
                String jsonStr;
                // one JSON command per line until the client closes the connection
                while (true) {
                    // readLine returns null only when the client has closed its side of the
                    // connection.
                    jsonStr = clientRead.readLine();
                    if (jsonStr == null) {
                        Log.d(COMPONENT,"connection ended, closing streams");
                        clientInputReader.close();
                        clientOutputWriter.close();
                        clientSocket.close();
                        break;
                    }

                    // A line that is not valid JSON throws JSONException, which ends the whole
                    // connection.
                    Map<String, Object> dataMap = Utils.parseJson(jsonStr);
                    Log.d(COMPONENT,String.format("new command received %s", jsonStr));

                    // The raw socket streams are passed instead of the BufferedReader, so the
                    // media handler reads file bytes straight from the socket.
                    processCommand(dataMap, clientSocket.getInputStream(), clientSocket.getOutputStream());
                    Log.d(COMPONENT,"processCommand - completed");
                    Log.d(COMPONENT,"waiting for new command");
                }

            } catch (JSONException | RuntimeException e) {
                Log.d(COMPONENT, "JSONException() occured");
                e.printStackTrace();
                try {
                    clientSocket.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }

            } catch (IOException e) {
                Log.d(COMPONENT, "IOException() occured");
                e.printStackTrace();
                try {
                    if (clientSocket != null)
                        clientSocket.close();
                } catch (IOException ce) {

                }
            }finally{
                // CONN_CLOSED is reported after every connection, whether it ended normally or
                // through an exception.
                informListeners(new SyncEvent(this, Status.CONN_CLOSED));
            }

        }

        // Reached only once the loop flag is false.
        informListeners(new SyncEvent(this, Status.STOPPED));

    }

    /**
     * Dispatches on the "command" field. Replies are written by sendResponse to clientSocket; the
     * output parameter is not used for replies.
     */
    private void processCommand(Map<String, Object> dataMap, InputStream input, OutputStream output) throws IOException {
        Log.d(COMPONENT,"process Command");
        String command = dataMap.get("command").toString();

        // The three transfer commands share a two-step exchange. First comes an "ok" or "fail"
        // answer on whether the file can be accepted. If accepted, the raw bytes are read and a
        // second "ok" or "fail" follows.
        if (command.equals("syncmedia") || command.equals("syncart") || command.equals("syncplaylist")) {
            Log.d(COMPONENT,"syncmedia- syncart -syncplaylist");
            String artist = null;
            String album = null;
            // syncplaylist carries no artist or album, so both stay null.
            if (command.equals("syncmedia") || command.equals("syncart")) {
                artist = dataMap.get("artist").toString();
                album = dataMap.get("album").toString();
            }
            String filename = dataMap.get("filename").toString();
            String size = dataMap.get("size").toString();
            String cleanArtist = Utils.makeValidFileOrDirname(artist);
            String cleanAlbum = Utils.makeValidFileOrDirname(album);
            String cleanFilename = Utils.makeValidFileOrDirname(filename);


            // Derives the media type from the command name: "syncmedia" gives "media", "syncart"
            // gives "art", "syncplaylist" gives "playlist".
            String ext = command.replace("sync", "");
            if (mediaHandler.canReceive(cleanFilename, cleanArtist, cleanAlbum, size, ext)) {
                sendResponse("ok", null);
                informListeners(new SyncEvent(this, Status.RECEIVING, cleanArtist + "/" + cleanAlbum + "/" + cleanFilename));

                // size is parsed as a base-10 long. A non-numeric size throws
                // NumberFormatException, a RuntimeException, which ends the connection after the
                // first "ok" was already sent.
                String path = mediaHandler.receiveMedia(input, cleanFilename, cleanArtist, cleanAlbum, Long.parseLong(size, 10));
                if (path != null) {
                    sendResponse("ok", null);
                    informListeners(new SyncEvent(this, Status.RECEIVED, path));
                } else {
                    strLastError = mediaHandler.getLastError();
                    sendResponse("fail", strLastError);
                    informListeners(new SyncEvent(this, Status.FAILRECEIVE, strLastError));
                }

            } else {
                strLastError = mediaHandler.getLastError();
                sendResponse("fail", strLastError);
                // The "lowspace" error code is reported as LOWSPACE with readable text; any other
                // error text is passed through as FAILRECEIVE.
                if (strLastError != null && strLastError.equals("lowspace")) {
                    informListeners(new SyncEvent(this, Status.LOWSPACE, "Not enough disk space"));
                } else
                    informListeners(new SyncEvent(this, Status.FAILRECEIVE, strLastError));
            }

            Log.d(COMPONENT,"finished syncmedia- syncart -syncplaylist");

        } else if (command.equals("delete")) {
            Log.d(COMPONENT,"delete");
            String artist = Utils.makeValidFileOrDirname(dataMap.get("artist").toString());
            String album = Utils.makeValidFileOrDirname(dataMap.get("album").toString());
            String filename = Utils.makeValidFileOrDirname(dataMap.get("filename").toString());
            String path = mediaHandler.deleteMedia(filename, artist, album);
            if (path != null) {
                informListeners(new SyncEvent(this, Status.REMOVED, path));
            }
            Log.d(COMPONENT,"finished delete");

        } else if (command.equals("removeplaylists")) {
            Log.d(COMPONENT,"removeplaylists");
            List<String> playlistdeleted = mediaHandler.deletePlaylists();


            for (String path : playlistdeleted) {
                informListeners(new SyncEvent(this, Status.REMOVED, path));
            }
            Log.d(COMPONENT,"finished removeplaylists");

        } else if (command.equals("version")) {
            Log.d(COMPONENT,"version");


            // number must be present, or toString throws, but its value is only logged.
            String number = dataMap.get("number").toString();
            Log.d(COMPONENT,number);


            {
                responseMap.clear();
                responseMap.put("response", "ok");
                responseMap.put("versionname", infoGetter.getAppVersionName());
                responseMap.put("versioncode", infoGetter.getAppVersionCode());
                responseMap.put("package", infoGetter.getAppPackageName());
                responseMap.put("deviceid", infoGetter.getDeviceID());
                responseMap.put("devicename", infoGetter.getDeviceName());
                responseMap.put("synclocation", syncPath);
                responseMap.put("extra", infoGetter.getColor());
                responseMap.put("os.build.version", infoGetter.getPlatformVersion());
                // Fixed protocol version string returned to every client.
                responseMap.put("server.protocol.version", "2.0");
                sendResponse(responseMap);
            }
            Log.d(COMPONENT,"finished version");

        } else if (command.equals("bye")) {
            Log.d(COMPONENT,"bye");
            // SYNCED is reported to listeners before the "ok" is written.
            informListeners(new SyncEvent(this, Status.SYNCED));
            sendResponse("ok", null);
        } else if (command.equals("check_and_refresh_existing")) {
            Log.d(COMPONENT,"check_and_refresh_existing");
            responseMap.clear();
            String _artist = dataMap.get("artist").toString();
            String _album = dataMap.get("album").toString();
            String _filename = dataMap.get("filename").toString();
            String _artistCln = Utils.makeValidFileOrDirname(_artist);
            String _albumCln = Utils.makeValidFileOrDirname(_album);
            String _filenameCln = Utils.makeValidFileOrDirname(_filename);
            String _size = dataMap.get("size").toString();
            String _doRefresh = dataMap.get("dorefresh").toString();
            String _mediaFilePath = mediaHandler.giveMediaFilePath(_filenameCln, _artistCln, _albumCln);
            long existingMediaSize = 0;
            if (_mediaFilePath != null) {
                File _f = new File(_mediaFilePath);
                existingMediaSize = _f.length();
                // A result of -1 marks an unusable size string, which is answered with
                // fail/invalidsize instead of a status.
                long expectedSize = Utils.validFilesize(_size);
                if (expectedSize != -1) {
                    if (existingMediaSize == expectedSize) {
                        responseMap.put("response", "ok"); //response ok
                        // Only the exact string "yes" triggers REFRESH_EXISTING.
                        if (_doRefresh.equals("yes")) {
                            informListeners(new SyncEvent(this, Status.REFRESH_EXISTING, _mediaFilePath));
                            responseMap.put("status", "refreshed");
                        } else
                            responseMap.put("status", "exists");
                        sendResponse(responseMap);
                    } else {
                        responseMap.put("response", "ok"); //response ok
                        responseMap.put("status", "sizemismatch");
                        sendResponse(responseMap);
                    }
                } else {
                    strLastError = "invalidsize";
                    sendResponse("fail", "invalidsize");
                }
            } else {
                // No stored file for this artist, album and name: the reply is ok/doesnotexist.
                responseMap.put("response", "ok"); //response ok
                responseMap.put("status", "doesnotexist");
                sendResponse(responseMap);
            }

            Log.d(COMPONENT,"finished refresh_existing");

        } else {
            // An unrecognised command is only logged, and no reply is written.
            Log.d(COMPONENT,"command was not understood:possibly a version compatibility issue()");
        }


    }

    /**
     * Builds {"response": ..., "reason": ...} and omits reason when it is null.
     */
    private void sendResponse(String response, String reason) throws IOException {
        Log.d(COMPONENT,String.format("sendResponse() started %s : %s", response, reason));
        responseMap.clear();
        responseMap.put("response", response);
        if (reason != null)
            responseMap.put("reason", reason);
        sendResponse(responseMap);
        Log.d(COMPONENT,String.format("sendResponse() finished "));
    }

    /**
     * Writes the map as a single JSON line, so the client can read replies line by line, the same
     * way commands arrive here.
     */
    private void sendResponse(Map<String, String> responseMap) throws IOException {
        Log.d(COMPONENT,String.format("sendResponseMap() started : %s", responseMap.toString()));

        PrintStream ps = new PrintStream(clientSocket.getOutputStream());
        JSONObject jo = new JSONObject(responseMap);

        ps.println(jo.toString());
        Log.d(COMPONENT,String.format("sendResponseMap() finished : %s", jo.toString()));

    }


    /**
     * Copies bytes from input into the file at path until totalbytes equals size, or stops early
     * when the stream ends. It returns true only when the byte count equals size.
     */
    private boolean receiveFile(InputStream input, String path, long size) throws IOException {
        informListeners(new SyncEvent(this, Status.RECEIVING, path));
        Log.d(COMPONENT,String.format("receive file %s : %d", path, size));
        OutputStream fos = null;
        int bytesRead = 0;
        long totalbytes = 0;
        try {
            fos = new FileOutputStream(new File(path));
            // Reads in chunks of up to 256000 bytes.
            byte[] buffer = new byte[256000];
            while (totalbytes != size) {
                bytesRead = input.read(buffer, 0, buffer.length);
                if (bytesRead >= 0) {

                    fos.write(buffer, 0, bytesRead);
                    totalbytes += bytesRead;
                } else {
                    Log.d(COMPONENT,String.format("Warning() read returned -1"));
                    strLastError = "read returned -1";
                    break;
                }
            }
            Log.d(COMPONENT,String.format("Total bytes read are %d/%d ", totalbytes, size));
            fos.close();
            Log.d(COMPONENT,"finished receive file");
            informListeners(new SyncEvent(this, Status.RECEIVED, path));
        } catch (FileNotFoundException fnfe) {
            strLastError = fnfe.getMessage();
            Log.d(COMPONENT,String.format("FileNotFoundException() %s", strLastError));
        }
        return (totalbytes == size);
    }


    /**
     * Runnable entry point. It blocks until stop() is called, so it is meant to run on its own
     * thread.
     */
    public void run() {
        start();
    }

    /**
     * Clears the flag first, then closes both sockets. The blocked accept or readLine throws, and
     * start() exits after reporting STOPPED.
     */
    public void stop() {
        loop = false;
        try {
            if (clientSocket != null)
                clientSocket.close();
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setPort(int p) {
        port = p;
        Log.d(COMPONENT, String.format("setPort(): %d", p));
    }

    public void setSyncPath(String syncpath) {
        this.syncPath = syncpath;
        Log.d(COMPONENT, String.format("setSyncPath(): %s", syncpath));
    }

    /**
     * Listeners are called synchronously on the server thread, so a slow listener delays the
     * protocol. Null entries are skipped.
     */
    private void informListeners(SyncEvent event) {
        Log.d(COMPONENT, String.format("informListeners() %s", event.toString()));

        for (SyncServerListener listener : listeners) {
            if (listener != null)
                listener.onSyncEvent(event);
        }
    }

    /**
     * A duplicate registration, judged by equals, is ignored.
     */
    public void addSyncListener(SyncServerListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSyncListener(SyncServerListener listener) {
        listeners.remove(listener);
    }

    public interface SyncServerListener {
        public enum Status {
            /**
             * Each status carries an explicit numeric code exposed through getValue.
             */
            READY(0), CONN_RCVD(1), CONN_CLOSED(2), RECEIVING(3), STOPPED(4), SYNCED(5), FAILRECEIVE(6), LOWSPACE(7), REMOVED(8), RECEIVED(9), UNKNOWN(10), FAILSTART(11), SUCCESSSTART(12), REFRESH_EXISTING(13),;
            private final int value;

            Status(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * status defaults to UNKNOWN and param to an empty string unless the three-argument
         * constructor sets them.
         */
        public class SyncEvent extends EventObject {
            private Status status = Status.UNKNOWN;
            private String param = "";

            public SyncEvent(Object source, Status _status) {
                super(source);
                status = _status;
            }

            public Status getStatus() {
                return status;
            }

            public String getParam() {
                return param;
            }

            public SyncEvent(Object source, Status _status, String _param) {
                super(source);
                status = _status;
                param = _param;
            }

            /**
             * Formats as "STATUS / param", for example "READY / 8080" for a READY event whose
             * param is the port.
             */
            public String toString() {
                return String.format("%s / %s", status.toString(), param);
            }

        }

        /**
         * Called once per event, on the server thread.
         */
        public void onSyncEvent(final SyncEvent event);
    }

}
