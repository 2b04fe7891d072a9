/*
 * Wraps a native writer, reached through a long handle, behind IWriterProxy. Each public method
 * checks the handle and then forwards to a private native method of the same name that takes the
 * handle first. The track and output methods create a handle if none exists, but open and write
 * return -10008 without one. close shuts down and frees the native writer and clears the handle,
 * so a later track or output call starts a new writer. State events reach the registered callback
 * through notify.
 */
package com.pi.piwriterproxy;

import android.util.Log;

//写入mp4 或者 流推送工具类
public class PiWriterProxy implements IWriterProxy {

    final String TAG = "PiWriterProxy";

    /**
     * Native writer handle from create, where 0 means no writer; it is set by the constructor or
     * lazily, and cleared by close.
     */
    private long mWriter = 0;

    static {
        // Runs once when the class loads, so the native methods are bound before the constructor
        // first calls create.
        System.loadLibrary("PiWriter");
    }

    public PiWriterProxy() {
        mWriter = create();
    }

    /**
     * Forwards a state event to the registered callback and does nothing when none is set.
     */
    public void notify(int state, String extra) {
        if (mCallback != null) {
            mCallback.callback(state, extra);
        }
    }

    IWriterStateCallback mCallback = null;
    @Override
    public void setCallback(IWriterStateCallback callback) {
        mCallback = callback;
    }

    @Override
    public int addVideoTrackInfo(int streamID, String codecID, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLength) {
        // The handle is 0 after close or when create returned 0, so a new native writer is made
        // here before the track is added.
        if (0 == mWriter) {
            mWriter = create();
        }

        return addVideoTrackInfo(mWriter, streamID, codecID, width, height, fps, bitrate, extradata, extradataLength);
    }

    @Override
    public int addAudioTrackInfo(int streamID, String codecID, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLength) {
        if (0 == mWriter) {
            mWriter = create();
        }

        return addAudioTrackInfo(mWriter, streamID, codecID, samplerate, channels, bitsPerSample, bitrate, extradata, extradataLength);
    }

    @Override
    public int addOutput(String outputType, String url, int timeoutMillSec) {
        if (0 == mWriter) {
            mWriter = create();
        }

        Log.i(TAG, "outputType=" + outputType + ", url="+ url);

        return addOutput(mWriter, outputType,  url, timeoutMillSec);
    }

    @Override
    public int addOutputFile(String outputType, String url, int blockDuration) {
        if (0 == mWriter) {
            mWriter = create();
        }

        Log.i(TAG, "outputType=" + outputType + ", url="+ url);

        return addOutputFile(mWriter, outputType,  url, blockDuration);
    }

    @Override
    public int open() {
        // Unlike the add methods, open creates no writer, so a handle must already exist from the
        // constructor or an add call.
        if (0 == mWriter) {
            // writer not initialized
            return -10008;
        }

        return open(mWriter);
    }

    @Override
    public int write(int packetType, int streamID, byte[] data, int dataLength, long pts, boolean isKeyFrame) {
        // Returns the same -10008 code as open when there is no native writer to take the packet.
        if (0 == mWriter) {
            // writer not initialized
            return -10008;
        }

        return write(mWriter, packetType, streamID, data, dataLength, pts, isKeyFrame);
    }

    @Override
    public int close() {
        // Closing twice is harmless: the second call finds the handle cleared and returns 0.
        if (0 == mWriter) {
            return 0;
        }

        // The writer is closed before it is destroyed, and the field is zeroed afterward so no
        // later call uses a freed handle.
        close(mWriter);
        destroy(mWriter);
        mWriter = 0;

        return 0;
    }

    @Override
    public int getSendSpeed() {
        // Unlike open and write, the handle is passed without a check, so after close the native
        // side receives 0.
        return getSendSpeed(mWriter);
    }

    @Override
    public int getInInQueueSpeed() {
        return getInInQueueSpeed(mWriter);
    }

    native private int addVideoTrackInfo(long handle, int streamID, String codecID, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLength);

    native private int addAudioTrackInfo(long handle,  int streamID, String codecID, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLength);

    native private int addOutput(long handle,  String outputType, String url, int timeoutMillSec);

    native private int addOutputFile(long handle,  String outputType, String url, int blockDuration);

    native private int open(long handle);

    native private int write(long handle, int packetType, int streamID, byte[] data, int dataLength, long pts, boolean isKeyFrame);

    native private int getSendSpeed(long handle);

    native private int getInInQueueSpeed(long handle);

    native private int close(long handle);

    native private int destroy(long handle);

    /**
     * Returns the handle of a new native writer; the Java methods treat 0 as no writer.
     */
    native private long create();
}
