/*
 * Tests PiWriterProxy end to end under Robolectric. ffmpeg encodes a test pattern and a sine tone
 * into one file per H.264 or AAC packet. tracks registers both tracks from those packets, and
 * record writes every packet in pts order, closes the writer, then counts each stream's packets in
 * every MP4 with ffprobe. The callback appends file names to the shared files list, which record
 * checks in order. tracks must run before record, since it fills packets and gives open its track
 * info.
 */
package com.pi.piwriterproxy;

import static com.pi.piwriterproxy.IWriterProxy.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiWriterProxyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> files = new ArrayList<>();
    File[] packets;

    static String run(String... command) throws Exception {
        // Only stdout is read, and readAllBytes returns once the process closes it; ffprobe prints
        // its results there.
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes());
    }

    // v1, v2, ... at 10 fps; a1, a2, ... of 1024 samples at 44100 Hz
    static long pts(File f) {
        // Integer division truncates: a3 gives i = 2, so 2048000 / 44100 = 46 ms, while v11 gives
        // 1000 ms.
        long i = Long.parseLong(f.getName().substring(1)) - 1;
        return f.getName().startsWith("v") ? i * 100 : i * 1024000 / 44100;
    }

    PiWriterProxy tracks(PiWriterProxy w, int seconds) throws Exception {
        // Events other than a file name add "", which would shift the indices and break the size
        // check in record.
        w.setCallback((state, extra) -> files.add(state == IWriterStateCallback.WRITER_STATE_RECORD_FILE_NAME ? extra : ""));
        File media = tmp.newFolder();
        run("ffmpeg", "-f", "lavfi", "-i", "testsrc=r=10:d=" + seconds, "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-map", "0", "-c:v", "libx264", "-bf", "0", "-g", "10", "-f", "image2", media + "/v%d",
                "-map", "1", "-c:a", "aac", "-f", "image2", media + "/a%d");
        packets = media.listFiles();
        // Sorting interleaves audio and video, so write receives both streams in time order.
        Arrays.sort(packets, Comparator.comparingLong(PiWriterProxyTest::pts));
        byte[] key = Files.readAllBytes(new File(media, "v1").toPath());
        // ISO-8859-1 maps each byte to one char, so the index is the byte length of the header
        // passed with key.
        int sei = new String(key, "ISO-8859-1").indexOf("\0\0\1\6"); // SPS and PPS end where the SEI starts
        w.addVideoTrackInfo(PACKET_TYPE_VIDEO, "h264", 320, 240, 10, 0, key, sei);
        w.addAudioTrackInfo(PACKET_TYPE_AUDIO, "aac", 44100, 1, 16, 0, new byte[] {0x12, 0x08}, 2); // AAC LC, mono
        return w;
    }

    // Records every packet in pts order into the MP4 files named.
    void record(PiWriterProxy w, int blockDuration, String... names) throws Exception {
        w.addOutputFile(OUTPUT_TYPE_MP4, tmp.getRoot() + names[0], blockDuration);
        assertEquals(0, w.open());
        // Index 0 stays unused; found[1] sums h264 counts and found[2] aac counts, so the final
        // comparison needs the video and audio types to be 1 and 2.
        int[] sent = new int[3], found = new int[3];
        for (File f : packets) {
            int type = f.getName().startsWith("v") ? PACKET_TYPE_VIDEO : PACKET_TYPE_AUDIO;
            byte[] data = Files.readAllBytes(f.toPath());
            // -g 10 at 10 fps makes every tenth frame a keyframe, at 0, 1000, 2000 ms; every audio
            // packet is flagged as key.
            assertEquals(0, w.write(type, type, data, data.length, pts(f), type == PACKET_TYPE_AUDIO || pts(f) % 1000 == 0));
            sent[type]++;
        }
        assertTrue(w.getSendSpeed() > 0 && w.getInInQueueSpeed() > 0);
        assertEquals(0, w.close());
        // The bitwise OR is zero only when both speeds are zero.
        assertEquals(0, w.getSendSpeed() | w.getInInQueueSpeed());
        for (int i = 0; i < names.length; i++) {
            assertEquals(tmp.getRoot() + names[i], files.get(i));
            // The csv output "h264,N" then "aac,M" splits into four tokens: name, count, name,
            // count.
            String[] n = run("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                    "stream=codec_name,nb_read_packets", "-of", "csv=p=0", files.get(i)).split("\\s+|,");
            assertEquals("h264 aac", n[0] + " " + n[2]);
            found[1] += Integer.parseInt(n[1]);
            found[2] += Integer.parseInt(n[3]);
        }
        assertEquals(names.length, files.size());
        assertArrayEquals(sent, found);
    }

    @Test
    public void recordsMp4() throws Exception {
        record(tracks(new PiWriterProxy(), 1), 0, "/a.mp4");
    }

    @Test
    public void recordsMp4InBlocks() throws Exception {
        // Three seconds split into one-second blocks yields three files, suffixed _1 and _2 after
        // the first.
        record(tracks(new PiWriterProxy(), 3), 1, "/a.mp4", "/a_1.mp4", "/a_2.mp4");
    }

    @Test
    public void closedWriterRefusesUntilATrackStartsAFreshOne() throws Exception {
        PiWriterProxy w = tracks(new PiWriterProxy(), 1);
        w.close();
        // Once closed, open and write return -10008 until tracks adds track info again.
        assertEquals(-10008, w.open());
        assertEquals(-10008, w.write(PACKET_TYPE_VIDEO, PACKET_TYPE_VIDEO, new byte[1], 1, 0, true));
        assertEquals(0, w.close());
        record(tracks(w, 1), 0, "/a.mp4");
    }

    @Test
    public void errorsReturnNegativeCodes() throws Exception {
        assertTrue(new PiWriterProxy().addVideoTrackInfo(1, "no_such_codec", 320, 240, 10, 0, null, 0) < 0);
        PiWriterProxy w = tracks(new PiWriterProxy(), 1);
        assertTrue(w.open() < 0); // no output
        assertTrue(w.write(PACKET_TYPE_VIDEO, 7, new byte[1], 1, 0, true) < 0); // unknown streamID
    }
}
