/*
 * Declares a media writer contract: callers describe video and audio tracks, register one or more
 * outputs, open the writer, feed it packets, then close it. The constants give the values expected
 * for the packet type passed to write and for the output type passed to the two output methods. A
 * state callback can be attached to get events from the writer.
 */
package com.pi.piwriterproxy;

public interface IWriterProxy {

    /**
     * Values for the packetType argument of write.
     */
    public static final int PACKET_TYPE_VIDEO = 1;
    public static final int PACKET_TYPE_AUDIO = 2;

    /**
     * Strings passed as outputType to addOutput or addOutputFile.
     */
    public static final String OUTPUT_TYPE_RTMP = "pi_output_type_rtmp";
    public static final String OUTPUT_TYPE_TCP  = "pi_output_type_tcp";
    public static final String OUTPUT_TYPE_MP4  = "pi_output_type_mp4";

    public int addVideoTrackInfo(int streamID, String codecID, int width, int height, int fps,
                                 int bitrate, byte[] extradata, int extradataLength);

    public int addAudioTrackInfo(int streamID, String codecID, int samplerate, int channels,
                                 int bitsPerSample, int bitrate, byte[] extradata,
                                 int extradataLength);
    public int addOutput(String outputType, String url, int timeoutMillSec);

    public int addOutputFile(String outputType, String url, int blockDuration);

    public int open();

    public int write(int packetType, int streamID, byte[] data, int dataLength, long pts,
                       boolean isKeyFrame);

    public int getSendSpeed();

    public int getInInQueueSpeed();

    public int close();

    public void setCallback(IWriterStateCallback callback);
}
