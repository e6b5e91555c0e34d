package uz.invideo.mobile.invideo.utils.mic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

/**
 * Records the microphone (8 kHz, mono, PCM 16-bit) on its own thread between startRecording()
 * and stopRecording(), and hands every filled buffer of samples to the listener. The listener
 * gets the same array each time and must copy what it keeps.
 */
public class RecordingThread {

    private static final String TAG = RecordingThread.class.getSimpleName();

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /** CameraSocketThread cuts each buffer into packets of this many samples. */
    private static final int PACKET_SAMPLES = 256;
    /** Used when AudioRecord.getMinBufferSize answers an error. */
    private static final int FALLBACK_SAMPLES = 2048;

    private final AudioDataReceivedListener mListener;
    /** The running recording thread; a thread stops once it is no longer this one. */
    private volatile Thread mThread;

    public RecordingThread(AudioDataReceivedListener listener) {
        mListener = listener;
    }

    /**
     * Starts a recording thread unless one is running.
     */
    public synchronized void startRecording() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Asks the recording thread to stop; it releases the microphone after the current read.
     */
    public synchronized void stopRecording() {
        if (mThread == null) {
            return;
        }
        mThread = null;
    }

    private boolean isCurrent() {
        return mThread == Thread.currentThread();
    }

    private void record() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        int samples = minBytes > 0 ? minBytes / 2 : FALLBACK_SAMPLES;
        // A whole number of packets, so that every sample of a buffer is sent.
        samples = ((samples + PACKET_SAMPLES - 1) / PACKET_SAMPLES) * PACKET_SAMPLES;
        short[] buffer = new short[samples];

        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                Math.max(minBytes, samples * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord can't initialize");
            record.release();
            return;
        }

        record.startRecording();
        Log.v(TAG, "Recording started");

        long started = System.currentTimeMillis();
        long delivered = 0;
        try {
            while (isCurrent()) {
                int filled = 0;
                while (filled < buffer.length && isCurrent()) {
                    int read = record.read(buffer, filled, buffer.length - filled);
                    if (read < 0) {
                        Log.e(TAG, "AudioRecord read error " + read);
                        return;
                    }
                    filled += read;
                }
                if (filled == buffer.length && mListener != null) {
                    mListener.onAudioDataReceived(buffer);
                }
                // A microphone blocks until the samples exist; a source that answers at once is
                // held to the sample rate.
                delivered += filled;
                long ahead = delivered * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } finally {
            record.stop();
            record.release();
            Log.v(TAG, "Recording stopped");
        }
    }
}
