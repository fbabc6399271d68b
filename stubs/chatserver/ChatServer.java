/*
 * Stand-in for the chat server (chat.example:8086), which can't be had here: it relays every
 * <PKT>...</PKT> packet it receives to every connected client, framed as the app's Packet frames
 * it (CRLF and a NUL), and prints each packet it relays.
 * Run: java -cp target/classes chatserver.ChatServer [port]
 */
package chatserver;

import com.selraria.aptheme.internet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer implements Runnable {
    private final ServerSocket server;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();

    public ChatServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8086).run();
    }

    @Override
    public void run() {
        System.out.println("ChatServer: listening on port " + server.getLocalPort());
        try {
            while (true) {
                final Socket client = server.accept();
                System.out.println("ChatServer: client " + client.getRemoteSocketAddress() + " connected");
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            System.out.println("ChatServer: stopped, " + e.getMessage());
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        OutputStream out = null;
        try (Socket socket = client) {
            out = socket.getOutputStream();
            clients.add(out);
            InputStream in = socket.getInputStream();
            // ISO-8859-1 maps each byte to one char, so a packet split inside a UTF-8 character
            // keeps its bytes.
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) != -1) {
                received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                int end;
                while ((end = received.indexOf("</PKT>")) != -1) {
                    int start = received.indexOf("<PKT>");
                    String packet = received.substring(start < 0 || start > end ? 0 : start, end + 6);
                    received.delete(0, end + 6);
                    relay(packet);
                }
            }
        } catch (IOException e) {
            System.out.println("ChatServer: " + e.getMessage());
        } finally {
            clients.remove(out);
        }
    }

    private synchronized void relay(String packet) {
        byte[] frame = new Packet(packet).toString().getBytes(StandardCharsets.ISO_8859_1);
        System.out.println("ChatServer: relays " + new String(packet.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                + " to " + clients.size() + " client(s)");
        for (OutputStream out : clients) {
            try {
                out.write(frame);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }
}
