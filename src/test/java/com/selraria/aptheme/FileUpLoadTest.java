/*
 * Checks uploadPicture against a loopback HttpServer. The server records the raw request body and
 * replies with the uploaded filename, prefixed and wrapped in whitespace. The test shows that the
 * reply is trimmed, that the file's bytes arrive unchanged inside the body, and that an unreadable
 * path gives null.
 */
package com.selraria.aptheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selraria.aptheme.util.FileUpLoad;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUpLoadTest {

    @Test
    public void uploadsFileAndReturnsStoredName() throws Exception {
        // 10000 bytes that cycle through all 256 byte values, so the body check covers binary data
        // as well as text.
        byte[] picture = new byte[10000];
        for (int i = 0; i < picture.length; i++)
            picture[i] = (byte) i;
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), picture);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, and the URL reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload.php", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            // ISO-8859-1 maps each byte to exactly one char, so the binary body can be searched as
            // text without losing or merging bytes.
            Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(received.toString(StandardCharsets.ISO_8859_1));
            // The CRLF and space padding around the name is there to prove that the client trims
            // the reply.
            byte[] reply = ("\r\n up_" + (name.find() ? name.group(1) : "none") + " \r\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/upload.php";
            assertEquals("up_" + file.getName(), new FileUpLoad().uploadPicture(url, file.getPath()));
            String body = received.toString(StandardCharsets.ISO_8859_1);
            // The file's bytes must appear contiguously in the body, showing that the multipart
            // framing left them intact.
            assertTrue(body.contains(new String(picture, StandardCharsets.ISO_8859_1)));

            // The missing file makes uploadPicture fail before any request is sent, so null comes
            // back.
            assertNull(new FileUpLoad().uploadPicture(url, file.getPath() + ".missing"));
        } finally {
            server.stop(0);
        }
    }
}
