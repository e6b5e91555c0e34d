/*
 * Streams queued audio samples to a server over TCP on a background thread that the constructor
 * starts. run() connects to mCloudIp, sends an identification string and an auth block raw, then a
 * stream-start block framed by createSignPacket. While isRecorded stays true it drains mQueue in
 * 256-sample chunks that fetchData scales, G711UCodec encodes, createPacket prefixes with HEADER
 * and sendPacket frames. The caller shares mQueue and sets isRecorded and mVolRate from other
 * threads. A failed step closes the socket and reconnects, up to 20 failed attempts, while a
 * finished recording closes the socket and ends the thread.
 */
package uz.invideo.mobile.invideo.utils.sockets;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import uz.invideo.mobile.invideo.utils.codecs.G711UCodec;

public class CameraSocketThread extends Thread {

    /**
     * Turned into bytes by hexStringToByteArray and sent raw, without a sign-packet frame.
     */
    private final String AUTH_STRING = "494e4601000100010000004461646d696e0000000000000000000000050000000f0000000000000061646d6961646d696e0000000000000000000000050000000f000000000000000100000000000000";

    /**
     * Sent framed by createSignPacket, after the auth block.
     */
    private final String STREAM_START = "494e46070001000100000018040201000000000000000000000000000000000000000000";


    private String mCloudId;
    private String mCloudIp;

    /**
     * Filled by the caller and drained here with peek and poll; each element may be any length and
     * is cut into PACKET_SIZE chunks.
     */
    private Queue<short[]> mQueue;
    /**
     * volatile so that a change made through setRecoredState on another thread is seen by the send
     * loop in run().
     */
    private volatile boolean isRecorded;

    /**
     * Prepended to every encoded audio chunk by createPacket.
     */
    private final String HEADER = "494e46070001000100000118d30201001f4000100000012a00000100e3027fca00000000";

    private final boolean DEBUG = true;
    /**
     * Samples per chunk; the encoded output buffer for a chunk has the same number of bytes.
     */
    private final int PACKET_SIZE = 256;

    /**
     * Gain applied to every sample; 1 leaves samples unchanged.
     */
    private double mVolRate = 1;

    /**
     * Starts the thread at once, after the fields are set; only the part of cloud_id before the
     * first '/' is kept, so 'abc/1' becomes 'abc'.
     */
    public CameraSocketThread(Queue<short[]> buffer, double volRate, String cloud_id, String cloud_ip) {
        this.mQueue = buffer;
        this.mVolRate = volRate;
        this.mCloudId = cloud_id.split("/")[0];
        this.mCloudIp = cloud_ip;
        start();
    }

    /**
     * Values outside 0 to 2 inclusive are ignored and keep the previous rate.
     */
    public void setVolumeRate(double vol){
        if(vol >= 0 && vol <=2){
            mVolRate = vol;
        }
    }

    public void setRecoredState(boolean b){
        this.isRecorded = b;
    }

    @Override
    public void run() {
        // Up to 20 failed attempts before giving up
        int count = 20;
        while (count > 0) {
            InetAddress destination;
            try {
                destination = InetAddress.getByName(mCloudIp);
                int SERVER_PORT = 5511;
                Socket socket = new Socket(destination, SERVER_PORT);


                Log.e("SERVER IP", "ip: " + mCloudIp);

                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());

                boolean isSend = true;

                // Identification sent raw as the first message, e.g. 'sound=abc/10000' for
                // mCloudId 'abc'.
                String iden = "sound="+mCloudId+"/10000";

                if (DEBUG) Log.e("Sockets", "Connected!");
                if (DEBUG) Log.e("Sockets", "iden: " + iden);

                isSend = sendPacket(out, iden.getBytes(), true);
                if (!isSend) {
                    count--;
                    close(socket, out, in);
                    continue;
                }

                try {
                    // An interrupt here is only logged; the handshake goes on.
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("Socket", "Send auth packet");
                isSend = sendPacket(out, hexStringToByteArray(AUTH_STRING), true);
                if (!isSend) {
                    count--;
                    close(socket, out, in);
                    continue;
                }

                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("Socket", "Send start stream packet");
                // Unlike the two earlier messages, the start block is wrapped by createSignPacket.
                isSend = sendPacket(out, hexStringToByteArray(STREAM_START), false);
                if (!isSend) {
                    count--;
                    close(socket, out, in);
                    continue;
                }

                // A failed send leaves both loops, so the connection is made again.
                while (isRecorded && isSend){
                    // While recording with an empty queue, this loop ends at once and the outer
                    // loop checks again without waiting.
                    while (isSend && mQueue.peek() != null) {
                        short[] data = mQueue.poll();
                        if(data != null && data.length > 0) {
                            // A 600-sample array gives chunks at 0, 256 and 512; the last one
                            // carries 88 samples and 168 zero pads.
                            for (int i = 0; i < data.length; i += PACKET_SIZE) {
                                short[] fetchedData = fetchData(i, data, mVolRate);
                                byte[] output = new byte[PACKET_SIZE];
                                G711UCodec g711UCodec = new G711UCodec();
                                g711UCodec.encode(fetchedData, PACKET_SIZE, output, 0);
                                byte[] packet = createPacket(output);
                                Log.e("Socket", "sound sended to socket");
                                isSend = sendPacket(out, packet, false);
                                if (!isSend) {
                                    count--;
                                    // Leaves only the chunk loop; isSend being false then ends
                                    // both while loops.
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!isSend) {
                    close(socket, out, in);
                    continue;
                }

                // Reached when isRecorded is false, including when it was not yet true after the
                // handshake; the socket is closed and the thread ends without reconnecting.
                close(socket, out, in);
                break;
            } catch (IOException e) {
                if (DEBUG) e.printStackTrace();
                count--;
            }
        }
    }


    /**
     * With volRate 1.5 a sample of 20000 becomes 30000; with 2 a sample of 25000 gives 50000,
     * which is clipped to 32767.
     */
    private short[] fetchData(int i, short[] data, double volRate){
        short[] fetchedData = new short[PACKET_SIZE];
        // A last chunk shorter than a packet is padded with silence; a louder sample than a short
        // holds is clipped.
        for(int j=0; j<fetchedData.length && i+j<data.length; j++){
            fetchedData[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i+j] * volRate));
        }
        return fetchedData;
    }

    /**
     * Copies HEADER, decoded again on each call, followed by the encoded chunk; sendPacket then
     * frames the result.
     */
    private byte[] createPacket(byte[] data) {
        byte[] header = hexStringToByteArray(HEADER);
        byte[] packet = new byte[data.length + header.length];

        for (int i = 0; i < header.length; i++) {
            packet[i] = header[i];
        }

        for (int i = 0; i < data.length; i++) {
            packet[header.length + i] = data[i];
        }

        return packet;
    }



    /**
     * For example, a 300-byte payload gives the header 0b 2c 01 00 00 and a 305-byte packet.
     */
    private byte[] createSignPacket(byte[] data) {
        // 0x0b marker followed by the payload length in little-endian order
        byte[] header = new byte[]{0x0b, (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), (byte) (data.length >> 24)};
        byte[] packet = new byte[data.length + header.length];

        for (int i = 0; i < header.length; i++) {
            packet[i] = header[i];
        }

        for (int i = 0; i < data.length; i++) {
            packet[header.length + i] = data[i];
        }

        return packet;
    }

    /**
     * Returns false for an empty message or an IOException. Raw messages are flushed, while framed
     * ones are written without a flush.
     */
    private boolean sendPacket(DataOutputStream _out, byte[] message, boolean isSoundAuth) {
        boolean isSend = false;
        try {
            if (message.length > 0) {

                if (!isSoundAuth) {
                    byte[] packet = createSignPacket(message);
                    if (DEBUG)
                        Log.e("Sockets", "packet size: " + packet.length + " " + "data: " + ByteString.of(packet).hex());
                    _out.write(packet, 0, packet.length);
                } else {
                    if (DEBUG)
                        Log.e("Sockets", "packet size: " + message.length + " " + "data: " + ByteString.of(message).hex());
                    _out.write(message, 0, message.length);
                    _out.flush();
                }

                if (DEBUG) Log.e("Sockets", "packet send");
                isSend = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSend;
    }

    private void putUint32(byte[] buf, int val) {
        buf[0] = (byte) (val);
        buf[1] = (byte) (val >> 4);
        buf[2] = (byte) (val >> 8);
        buf[3] = (byte) (val >> 24);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so '7f' gives 127; an odd-length
     * string fails at the last charAt.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Closes the input, the output and the socket in that order; an IOException is only logged and
     * skips the closes after it.
     */
    private void close(Socket socket, DataOutputStream out, DataInputStream in) {
        if (socket != null) {
            try {
                in.close();
                out.close();
                socket.close();
                if (DEBUG)
                    Log.e("Socket", "close: " + socket.isClosed() + " connected: " + socket.isConnected());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (DEBUG) Log.e("Socket", "close() null");
        }

    }
}
