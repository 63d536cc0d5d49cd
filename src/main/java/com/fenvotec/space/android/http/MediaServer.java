/*
 * Serves files over HTTP on port 8080 through NanoHTTPD, which calls serve for each request. The
 * request URI is used directly as the path of a SpaceFile. An existing file is returned with
 * status 200, a MIME type chosen from its name and a stream over its contents. A missing file, or
 * a FileNotFoundException while opening it, falls through to an empty 404 text response.
 */
package com.fenvotec.space.android.http;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.utility.MimeTypeHelper;
import com.fenvotec.space.android.utility.SpaceLog;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class MediaServer extends NanoHTTPD {
    private static final String TAG = MediaServer.class.getSimpleName();

    public MediaServer() {
        super(8080);
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public Response serve(String uri, Method method,
                          Map<String, String> headers, Map<String, String> parms,
                          Map<String, String> files) {
        SpaceLog.d(TAG, "serve " + uri);
        SpaceLog.d(TAG, "serve " + headers);
        SpaceLog.d(TAG, "serve " + files);
        SpaceFile file = new SpaceFile(uri, true);
        if (file.exists()) {
            try {
                String mimetype = MimeTypeHelper.getMimeTypeForFile(file.getName());
                return new Response(Response.Status.OK, mimetype, new SpaceInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return new Response(Response.Status.NOT_FOUND, "text/plain", "");
    }
}
