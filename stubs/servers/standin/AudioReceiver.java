/*
 * Stand-in for the cloud server that takes a camera's two-way audio on TCP port 5511 of 127.0.0.1.
 * It reads what the app's CameraSocketThread writes: the identification text "sound=<uuid>/10000"
 * (no framing), the authentication packet (an unframed "INF" packet: 12-byte header whose last four
 * bytes are the big-endian length of what follows), then frames of 0x0b + little-endian length +
 * an "INF" packet: first the stream start (24 bytes after the header), then sound packets (24
 * bytes of sub-header, then u-law samples), which it decodes with the app's G711UCodec.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import uz.invideo.mobile.invideo.utils.codecs.G711UCodec;

/**
 * The audio receiver stand-in: counts the samples it decodes and keeps the cloud id it was told.
 */
public class AudioReceiver {

    public static final int PORT = 5511;
    private static final int HEADER = 12;
    private static final int SUB_HEADER = 24;

    private final ServerSocket server;
    private volatile String cloudId;
    private int samples;
    private int peak;

    private AudioReceiver() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                // One connection at a time, as the app opens them.
                while (!server.isClosed()) {
                    try {
                        read(server.accept());
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "audio-receiver");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on 127.0.0.1:5511. */
    public static AudioReceiver start() {
        try {
            return new AudioReceiver();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** u-law samples decoded so far, over all connections. */
    public synchronized int samplesReceived() {
        return samples;
    }

    /** Largest magnitude of the decoded samples (0 for silence). */
    public synchronized int peak() {
        return peak;
    }

    /** The camera's cloud id (the uuid part) from the last identification, or null. */
    public String cloudId() {
        return cloudId;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Audio receiver on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private void read(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            // Identification: text up to the "INF" that starts the authentication packet.
            StringBuilder ident = new StringBuilder();
            while (ident.length() < 3 || !ident.substring(ident.length() - 3).equals("INF")) {
                ident.append((char) in.readUnsignedByte());
            }
            String text = ident.substring(0, ident.length() - 3);
            if (!text.startsWith("sound=") || text.lastIndexOf('/') < 6) throw new IOException("bad identification " + text);
            cloudId = text.substring(6, text.lastIndexOf('/'));
            // Authentication: the rest of its header, then its body (login and password fields).
            byte[] rest = new byte[HEADER - 3];
            in.readFully(rest);
            in.readFully(new byte[ByteBuffer.wrap(rest, 5, 4).getInt()]);
            G711UCodec codec = new G711UCodec();
            while (true) {
                if (in.readUnsignedByte() != 0x0b) throw new IOException("bad frame");
                byte[] packet = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(packet);
                if (packet.length < HEADER || packet[0] != 'I' || packet[1] != 'N' || packet[2] != 'F') {
                    throw new IOException("not an INF packet");
                }
                int count = packet.length - HEADER - SUB_HEADER;
                if (count <= 0) continue; // the stream start
                short[] pcm = new short[count];
                codec.decode(pcm, packet, count, HEADER + SUB_HEADER);
                synchronized (this) {
                    samples += count;
                    for (short v : pcm) peak = Math.max(peak, Math.abs(v));
                }
            }
        } catch (IOException e) {
            // end of the connection
        }
    }
}
