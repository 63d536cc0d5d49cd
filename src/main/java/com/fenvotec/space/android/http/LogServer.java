/*
 * Runs a TCP server that streams the device's logcat output to each connecting client. The
 * constructor binds the port and starts a daemon accept loop, which hands every accepted socket to
 * its own LogcatThread. That thread reads one chunk of request text from the client and starts a
 * logcat process. It then copies the process output line by line to the socket, dropping some
 * lines on one manufacturer's devices, until logcat ends or the loop stops. When streaming ends,
 * the process is destroyed and the socket is shut down and closed.
 */
package com.fenvotec.space.android.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenvotec.space.android.utility.SpaceLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class LogServer {
    private static final String TAG = LogServer.class.getSimpleName();
    private final int mPort;
    private final Context mContext;
    private final ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Evaluated once when the class loads; it is true only when Build.MANUFACTURER matches the
     * constant, ignoring case, and it then turns on the D/Surface filter in the streaming loop.
     */
    private static final boolean isHW = Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    /**
     * Field initializers run before the constructor body, and serverSocket is assigned before the
     * thread starts, so this loop always sees the open socket.
     */
    Runnable serverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Socket socket;
                SpaceLog.d(TAG, "Socket = [" + serverSocket.getLocalSocketAddress().toString() + "]");
                // Exceptions from accept or from starting a client are logged and the condition is
                // checked again, so the loop ends only once the server socket is closed or
                // unbound.
                while (!serverSocket.isClosed() && serverSocket.isBound()) {
                    try {
                        socket = serverSocket.accept();
                        socket.setTcpNoDelay(true);
                        SpaceLog.d(TAG, "New Client: " + socket.getInetAddress().getHostAddress().toString());
                        LogcatThread client = new LogcatThread(socket);
                        client.start();
                    } catch (Exception e) {
                        SpaceLog.e(TAG, "Error", e);
                    }
                }
            } catch (Exception e) {
                SpaceLog.e(TAG, "Error", e);
            }
        }
    };

    public LogServer(Context context, final int port) throws IOException {
        mPort = port;
        mContext = context;
        // new ServerSocket(port) binds the wildcard address, so clients on any interface can
        // connect; a port already in use throws IOException before any thread starts.
        serverSocket = new ServerSocket(mPort);
        serverThread = new Thread(serverRunnable);
        serverThread.setName("LogServer");
        serverThread.setDaemon(true);
        serverThread.start();

    }

    private class LogcatThread extends Thread {
        private static final int BUFFER_SIZE = 8192;
        private Process mLogcatProc = null;
        private boolean mRunning = false;
        private Socket socket;

        public LogcatThread(Socket socket) {
            super("Logcat");
            this.socket = socket;
        }

        @Override
        public void run() {
            mRunning = true;
            SpaceLog.d(TAG, "LogcatThread in");
            String pkg = null;
            String args = null;
            try {
                InputStream inS = socket.getInputStream();
                if (inS == null) {
                    return;
                }
                byte[] buf = new byte[BUFFER_SIZE];
                // Only this single read is parsed, so request text that arrives in a later packet
                // or past 8192 bytes is never seen.
                int rlen = inS.read(buf, 0, buf.length);
                if (rlen <= 0) {
                    closeSocket();
                    return;
                }
                ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
                BufferedReader br = new BufferedReader(new InputStreamReader(hbis));
                String str = null;
                // Parsing stops at the first empty line or at the end of the read bytes, since
                // isEmpty is true for null; a later line starting with logcat replaces an earlier
                // one.
                while (!TextUtils.isEmpty(str = br.readLine())) {
                    if (str.startsWith("logcat")) {
                        args = str;
                    } else if (str.startsWith("Package:")) {
                        pkg = str.substring("Package:".length());
                    }
                }
                SpaceLog.d(TAG, "args:" + args + " Package:" + pkg);
                // The -v time option makes logcat prefix each line with its date and time.
                mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
            } catch (IOException e) {
                SpaceLog.e(TAG, "IOException", e);
                closeSocket();
                return;
            }
            onSuccess("Logcat thread start running.");
            BufferedReader reader = null;
            PrintWriter socketWriter = null;
            try {
                reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()), BUFFER_SIZE);
                String line = null;
                socketWriter = new PrintWriter(socket.getOutputStream(), true);
                // mRunning is checked again after the blocking readLine, so a stop flagged in the
                // meantime drops that line instead of sending it.
                while (mRunning && (line = reader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (TextUtils.isEmpty(line)) {
                        continue;
                    }
                    // Matches here are always forwarded, so on a filtered device a line holding
                    // both DEBUG and D/Surface is still sent.
                    if (line.contains("UsbDeviceManager")
                            || line.contains("UsbDeviceManagerJNI")
                            || line.contains("DEBUG")) {
                        socketWriter.write(line);
                        socketWriter.write("\r\n");
                        socketWriter.flush();
                    } else if (isHW && line.contains("D/Surface")) {
                        // skip surface debug lines on Huawei devices
                    } else {
                        socketWriter.write(line);
                        socketWriter.write("\r\n");
                        socketWriter.flush();
                    }

                }
            } catch (Exception e) {
                SpaceLog.e(TAG, "run error", e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }

                if (socketWriter != null) {
                    socketWriter.close();
                }

                // Runs after every exit from the loop, whether logcat ended or an exception was
                // thrown, so the started process is destroyed on each of these paths.
                stopLogcat();
            }
            SpaceLog.d(TAG, "LogcatThread out");
        }

        /**
         * Acts only while a process is held: it destroys the process, clears the flag and the
         * reference, then shuts down and closes the socket, so a second call does nothing.
         */
        public void stopLogcat() {
            if (mLogcatProc != null) {
                onError("Stop");
                mLogcatProc.destroy();
                mLogcatProc = null;
                mRunning = false;

                if (socket != null) {
                    try {
                        socket.shutdownOutput();
                        socket.close();
                    } catch (IOException e) {
                    } finally {
                        socket = null;
                    }
                }
            }
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void onError(String msg) {
            SpaceLog.d(TAG, "onError " + msg);
        }

        public void onSuccess(String msg) {
            SpaceLog.d(TAG, "onSuccess " + msg);
        }
    }
}
