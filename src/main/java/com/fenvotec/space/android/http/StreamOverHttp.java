package com.fenvotec.space.android.http;

import android.media.MediaFile;
import android.text.TextUtils;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A simple HTTP server that serves file content following the Range header.
 */
public class StreamOverHttp {

    private static final String TAG = StreamOverHttp.class.getSimpleName();
    private static final boolean debug = true;

    // Status codes
    private static final String HTTP_OK = "200 OK";
    private static final String HTTP_206 = "206 Partial Content";
    private static final String HTTP_416 = "416 Range not satisfiable";
    private static final String HTTP_INTERNALERROR = "500 Internal Server Error";
    private static final String HTTP_BADREQUEST = "400 Bad Request";

    private final ServerSocket serverSocket;
    private Thread mainThread;

    // ==================================================
    // Socket & server code
    // ==================================================

    /**
     * Constructs an HTTP server on given port.
     */
    public StreamOverHttp(int port) throws IOException {
        serverSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
        mainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An accept failure is printed and the condition is checked again, so once close
                // has shut the socket the loop exits instead of retrying.
                while (!serverSocket.isClosed()) {
                    final Socket s;
                    try {
                        s = serverSocket.accept();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        continue;
                    }
                    // Each connection gets its own map and its own header-reading thread, so a
                    // slow client does not hold up accepting the next one.
                    final HashMap<String, String> request = new HashMap<String, String>();
                    Thread reader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // decodeHeader returns false for a closed socket, an empty head or
                                // a non-GET method, and the socket is then closed here; its error
                                // paths throw InterruptedException after sendResponse has already
                                // closed the socket.
                                if (decodeHeader(s, request)) {
                                    new HttpSession(s, request).start();
                                } else {
                                    s.close();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, "Http request");
                    reader.setDaemon(true);
                    reader.start();
                }
            }
        });

        mainThread.setName("Stream over HTTP");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    public void close() {
        SpaceLog.d(TAG, "Closing stream over http");
        try {
            serverSocket.close();
            // Closing the socket makes the blocked accept throw, so the loop ends and join
            // returns; sessions already running are daemon threads and are not waited for.
            mainThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class HttpSession implements Runnable {
        public Socket mSocket;
        public HashMap<String, String> mRequest;

        HttpSession(Socket s, HashMap<String, String> request) {
            mSocket = s;
            mRequest = request;
            if (debug)
                SpaceLog.d(TAG, "Stream over localhost: serving request on " + s.getInetAddress());
        }

        public void start() {
            Thread t = new Thread(this, "Http response");
            // Make it a daemon so it won't block the program exit
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                // The file key holds the decoded request path as stored by decodeHeader, always
                // starting with a slash.
                String path = mRequest.get("file");
                SpaceFile file = new SpaceFile(path, true);
                Properties rsp = new Properties();
                // buildResponse only fills rsp with status and length headers, and nothing is
                // written until sendResponse; for a size of zero or less, or a bad range, it has
                // already sent the error and thrown.
                if (buildResponse(mSocket, file.length(), mRequest.get("range"), rsp)) {
                    in = new SpaceInputStream(file);
                    String mimetype = MediaFile.getMimeTypeForFile(path);
                    if ("application/ogg".equalsIgnoreCase(mimetype)) {
                        mimetype = "audio/ogg";
                    }
                    // A null or empty MIME lookup result leaves Content-Type out of the response.
                    if (!TextUtils.isEmpty(mimetype)) {
                        rsp.put("Content-Type", mimetype);
                    }
                    sendResponse(mSocket, rsp, in, new byte[65536], null);
                    if (debug)
                        SpaceLog.d(TAG, "Http stream finished");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                try {
                    // sendError always throws InterruptedException after writing, so the empty
                    // handler below catches it and it does not escape run.
                    sendError(mSocket, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: "
                            + ioe.getMessage());
                } catch (Exception ex) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mRequest.clear();
                mRequest = null;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Builds the final http header.
         */
        public boolean buildResponse(Socket s, long fileSize, String range, Properties rsp)
                throws InterruptedException {
            // A size of zero or less is answered with 500; sendError throws, so the return below
            // is not reached.
            if (fileSize <= 0) {
                sendError(s, HTTP_INTERNALERROR, "file not found.");
                return false;
            }

            if (range == null) {
                rsp.put("Custom-Status", HTTP_OK);
                if (fileSize > 0)
                    rsp.put("Content-Length", String.valueOf(fileSize));
            } else {
                if (!range.startsWith("bytes=")) {
                    sendError(s, HTTP_416, null);
                    return false;
                }

                String s1 = range.substring(6);
                long startFrom = 0, endAt = -1;
                int minus = s1.indexOf('-');
                // With fileSize 1000, 100-199 gives start 100 and end 199. For 500-, start becomes
                // 500, then parsing the empty end throws, so end stays -1. A value with no minus
                // sign leaves start 0 and end -1, so the whole file is sent as a 206.
                if (minus > 0) {
                    try {
                        String startR = s1.substring(0, minus);
                        startFrom = Long.parseLong(startR);
                        String endR = s1.substring(minus + 1);
                        endAt = Long.parseLong(endR);
                    } catch (NumberFormatException ignored) {
                    }
                } else if (minus == 0) {
                    // A suffix range such as -200 on a 1000-byte file starts at 800; a suffix
                    // larger than the file starts at 0.
                    try {
                        long suffix = Long.parseLong(s1.substring(1));
                        startFrom = Math.max(0, fileSize - suffix);
                    } catch (NumberFormatException ignored) {
                    }
                }

                // A start at or past the end, such as 1000 on a 1000-byte file, is answered with
                // 416.
                if (startFrom >= fileSize) {
                    sendError(s, HTTP_416, null);
                    return false;
                }
                // A missing or too large end is clamped to the last byte, so 100-5000 on a
                // 1000-byte file becomes 100-999 with sendCount 900.
                if (endAt < 0 || endAt >= fileSize)
                    endAt = fileSize - 1;
                long sendCount = endAt - startFrom + 1;
                // A reversed range such as 500-100 gives sendCount -399, which is clamped to 0, so
                // only the headers are sent.
                if (sendCount < 0)
                    sendCount = 0;

                // Custom-From and Custom-Status are internal keys that sendResponse reads and
                // removes before writing headers; Custom-From tells it how many bytes of the
                // stream to skip.
                rsp.put("Custom-From", String.valueOf(startFrom));
                rsp.put("Custom-Status", HTTP_206);
                rsp.put("Content-Length", String.valueOf(sendCount));
                String rangeSpec = "bytes " + startFrom + "-" + endAt + "/"
                        + fileSize;
                rsp.put("Content-Range", rangeSpec);
                SpaceLog.d(TAG, "Range:" + rangeSpec + " Content-Length:" + sendCount);
            }
            return true;
        }
    }

    private static boolean decodeHeader(Socket socket, HashMap<String, String> header)
            throws InterruptedException {
        if (null != socket && socket.isBound() && !socket.isClosed()) {
            try {
                // Read the request line
                InputStream inS = socket.getInputStream();
                if (inS == null) {
                    return false;
                }
                byte[] buf = new byte[8192];
                int rlen = 0;
                int n;
                // Reads until the buffer holds 8192 bytes, the client stops sending, or the blank
                // line that ends the head has arrived; each pass rescans everything read so far
                // for CRLF CRLF.
                while (rlen < buf.length && (n = inS.read(buf, rlen, buf.length - rlen)) > 0) {
                    rlen += n;
                    if (new String(buf, 0, rlen).contains("\r\n\r\n"))
                        break;
                }
                if (rlen <= 0) {
                    return false;
                }
                ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
                BufferedReader in = new BufferedReader(new InputStreamReader(hbis));

                String inLine = in.readLine();
                if (TextUtils.isEmpty(inLine)) {
                    return false;
                }
                if (debug)
                    SpaceLog.d(TAG, "decodeHeader line:" + inLine);

                StringTokenizer st = new StringTokenizer(inLine);
                // sendError throws InterruptedException, so a missing method or URI ends parsing
                // here before nextToken runs; any method other than GET returns false, and the
                // caller closes the socket without a response.
                if (!st.hasMoreTokens())
                    sendError(socket, HTTP_BADREQUEST, "Syntax error");

                String method = st.nextToken();
                // we are interested only in GET
                if (!method.equals("GET"))
                    return false;

                if (!st.hasMoreTokens())
                    sendError(socket, HTTP_BADREQUEST, "Missing URI");

                String requestedFileStr = st.nextToken();
                StringBuilder sb = new StringBuilder();
                // The path always starts with a slash; URLDecoder also turns plus signs into
                // spaces, so a%20b+c.mp3 becomes /a b c.mp3.
                if (!requestedFileStr.startsWith("/")) {
                    sb.append("/");
                }
                sb.append(URLDecoder.decode(requestedFileStr, "utf-8"));
                header.put("file", sb.toString());

                // Read header lines
                String line;
                // Header names are trimmed and lower-cased with Locale.US, so a lookup such as
                // range matches any capitalization; lines without a colon are skipped, and a
                // repeated header keeps its last value.
                while ((line = in.readLine()) != null) {
                    int p = line.indexOf(':');
                    if (p >= 0) {
                        String atr = line.substring(0, p).trim().toLowerCase(
                                Locale.US);
                        String val = line.substring(p + 1).trim();
                        header.put(atr, val);
                    }
                }
            } catch (IOException ioe) {
                // sendError throws here, so the return true below is reached only when the head
                // was read and parsed.
                sendError(socket, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: "
                        + ioe.getMessage());
            }

            return true;
        }

        return false;
    }

    /**
     * Sends an error message to a client. This is an exception as the http
     * communication needs to be interrupted
     */
    private static void sendError(Socket socket, String status, String msg) throws InterruptedException {
        Properties rsp = new Properties();
        rsp.put("Custom-Status", status);
        rsp.put("Content-Type", "text/plain");
        sendResponse(socket, rsp, null, null, msg);
        // The exception carries no message; it only signals that the response has been sent and
        // the socket closed, so callers must stop using the socket.
        throw new InterruptedException();
    }

    /**
     * Copies specified number of bytes from input stream to output stream.
     */
    private static void copyStream(InputStream in, OutputStream out,
                                   byte[] tmpBuf, long maxSize) throws IOException {
        // Each read asks for at most the remaining count or the buffer size: copying 100000 bytes
        // with a 65536-byte buffer asks for 65536, then 34464 if the first read fills the buffer.
        // End of stream stops the copy early.
        while (maxSize > 0) {
            int count = (int) Math.min(maxSize, tmpBuf.length);
            count = in.read(tmpBuf, 0, (int) count);
            if (count < 0)
                break;
            out.write(tmpBuf, 0, count);
            maxSize -= count;
        }
    }

    /**
     * Sends given response to the socket.
     */
    private static void sendResponse(Socket socket, Properties rsp, InputStream in,
                                     byte[] buf, String errMsg) {
        if (rsp != null) {
            try {
                OutputStream out = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(out);
                long sendCount = 0;
                long pos = 0;

                try {
                    // Content-Length is parsed before Custom-From, so a full-file response keeps
                    // its length when the missing Custom-From throws; an error response has
                    // neither, which leaves both values at 0.
                    sendCount = Long.parseLong(rsp.getProperty("Content-Length"));
                    pos = Long.parseLong(rsp.getProperty("Custom-From"));
                    rsp.remove("Custom-From");
                } catch (NumberFormatException ignored) {
                }

                String status = rsp.getProperty("Custom-Status");
                rsp.remove("Custom-Status");
                if (!TextUtils.isEmpty(status)) {
                    pw.print("HTTP/1.0 " + status + " \r\n");
                }

                // Headers are written in the table's own key order, which is not the order they
                // were put in.
                Enumeration<?> e = rsp.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = rsp.getProperty(key);
                    String l = key + ": " + value + "\r\n";
                    pw.print(l);
                }

                pw.print("\r\n");
                pw.flush();

                if (in != null) {
                    // Skips to the range start, then copies Content-Length bytes unless the stream
                    // ends first.
                    in.skip(pos);
                    copyStream(in, out, buf, sendCount);
                } else if (errMsg != null) {
                    pw.print(errMsg);
                    pw.flush();
                }

                out.flush();
                out.close();
            } catch (IOException e) {
                SpaceLog.e(TAG, e.getMessage());
            } finally {
                // Whenever rsp is non-null, the socket is closed here on every path, including
                // write failures, so no caller can reuse it.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
