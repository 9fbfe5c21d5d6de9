package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for an AIS receiver on the boat's network (a device): it sends the NMEA sentences of
 * a file, one datagram per line, to a UDP port on 127.0.0.1, or serves them to the clients of a
 * TCP port on 127.0.0.1. Both repeat the file every 10 seconds, as a receiver keeps reporting.
 *
 * java stubs/servers/AisFeed.java udp|tcp PORT FILE
 */
public class AisFeed implements Closeable {
    private static final long REPEAT = 10000;

    private final List<String> lines;
    private final int port;
    private ServerSocket server;

    public AisFeed(File file, int port) throws IOException {
        lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
        this.port = port;
    }

    /** Sends the file once to 127.0.0.1:port. */
    public void sendUdp() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String line : lines) {
                byte[] data = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            }
        }
    }

    /** Listens on 127.0.0.1:port (0 = a free port) in the background; returns the port. */
    public int serveTcp() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread sender = new Thread(() -> serve(client));
                    sender.setDaemon(true);
                    sender.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            OutputStream out = socket.getOutputStream();
            while (!server.isClosed()) {
                for (String line : lines)
                    out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(REPEAT);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        if (server != null)
            server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !(args[0].equals("udp") || args[0].equals("tcp"))) {
            System.err.println("usage: java stubs/servers/AisFeed.java udp|tcp PORT FILE");
            System.exit(2);
        }
        AisFeed feed = new AisFeed(new File(args[2]), Integer.parseInt(args[1]));
        if (args[0].equals("udp")) {
            System.out.println("sending " + args[2] + " to udp 127.0.0.1:" + args[1] + " every 10 s");
            while (true) {
                feed.sendUdp();
                Thread.sleep(REPEAT);
            }
        }
        System.out.println("serving " + args[2] + " on tcp 127.0.0.1:" + feed.serveTcp());
        Thread.sleep(Long.MAX_VALUE);
    }
}
