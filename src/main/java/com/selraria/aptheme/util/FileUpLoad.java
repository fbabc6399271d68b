/*
 * Uploads one file by HTTP POST as a multipart/form-data body with a single part named file, then
 * returns the reply text. The body is written by hand: an opening boundary line and part headers,
 * then the raw file bytes streamed through copy, then a closing boundary. Any I/O failure is
 * printed and turned into null.
 */
package com.selraria.aptheme.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUpLoad {
    /**
     * The same string goes into the Content-Type header and into both boundary lines of the body,
     * so the server can find where the file part starts and ends.
     */
    private static final String BOUNDARY = "----AdroidUpBoundary";

    /**
     * Posts the file at path to url as multipart/form-data and returns the server's reply, trimmed:
     * the name it stored the file under. null when the file can't be read or the server fails.
     */
    public String uploadPicture(String url, String path) {
        File file = new File(path);
        try {
            // Opening the file comes before any request, so a missing path throws
            // FileNotFoundException here and the catch returns null without contacting the server.
            InputStream in = new FileInputStream(file);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

                OutputStream out = conn.getOutputStream();
                out.write(("--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                copy(in, out);
                // The CRLF ends the file part, and the trailing -- after the boundary marks the
                // end of the whole multipart body.
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                // Closing the output stream completes the request body; getResponseCode then waits
                // for the server's answer.
                out.close();

                // Any status other than 200 gives null, including other 2xx codes; the finally
                // still closes the file and disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;

                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                copy(conn.getInputStream(), reply);
                // trim strips the surrounding whitespace, so a reply of CRLF, space, up_photo.jpg,
                // space, CRLF comes back as up_photo.jpg.
                return reply.toString("UTF-8").trim();
            } finally {
                in.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads at most 4096 bytes per pass until read returns -1; neither stream is closed here,
        // which is left to the caller.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
