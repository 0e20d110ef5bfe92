/*
 * Checks CombineWavFile.combine and MediaEncoder.encode on WAV files built byte by byte in a
 * temporary folder. Joining must keep one header whose size fields match the summed data, and
 * encoding must write ADTS frames that fill the output exactly.
 */
package com.evtetix.jamacasis.funnyvoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The WAV joining and the AAC encoding behind Share. */
@RunWith(RobolectricTestRunner.class)
public class WavAndAacTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A mono 16-bit 22050 Hz WAV with an 18-byte format chunk and a LIST chunk before its data. */
    private File wav(String name, byte[] pcm) throws IOException {
        // The header is 12 bytes of RIFF, 26 of fmt (8 plus an 18-byte body), 12 of LIST (8 plus
        // "INFO") and 8 of data header, followed by the samples.
        ByteBuffer b = ByteBuffer.allocate(12 + 26 + 12 + 8 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // The fields are PCM format 1, one channel, 22050 Hz, byte rate 44100 (22050 × 2 bytes),
        // block align 2, 16 bits, and a zero extra-size field that makes the body 18 bytes.
        b.put("fmt ".getBytes()).putInt(18).putShort((short) 1).putShort((short) 1).putInt(22050)
                .putInt(44100).putShort((short) 2).putShort((short) 16).putShort((short) 0);
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        File file = folder.newFile(name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void combineWritesOneHeaderWhoseSizesMatchTheSummedData() throws IOException {
        byte[] first = new byte[1000];
        byte[] second = new byte[600];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        File out = new File(folder.getRoot(), "out.wav");

        new CombineWavFile().combine(out, new ArrayList<>(Arrays.asList(wav("a", first), wav("b", second))));

        byte[] bytes = Files.readAllBytes(out.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The 46-byte header is 12 + 26 + 8, so the LIST chunk is dropped; the data tag sits at 38
        // and its size, 1000 + 600 = 1600, at 42.
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(bytes.length - 8, b.getInt(4));
        assertEquals("fmt ", new String(bytes, 12, 4));
        assertEquals(18, b.getInt(16));
        assertEquals("data", new String(bytes, 38, 4));
        assertEquals(1600, b.getInt(42));
        assertEquals(46 + 1600, bytes.length);
        // The second input's fill starts at byte 46 + 1000, so the inputs are joined in list
        // order.
        assertEquals(1, bytes[46]);
        assertEquals(2, bytes[46 + 1000]);
        assertEquals(2, bytes[bytes.length - 1]);
    }

    @Test
    public void encodeWritesAdtsFramesBesideTheWav() throws IOException {
        File source = wav("speech.wav", new byte[5000]);

        File aac = new MediaEncoder().encode(source.getAbsolutePath());

        assertEquals(new File(folder.getRoot(), "speech.aac"), aac);
        byte[] bytes = Files.readAllBytes(aac.toPath());
        int frames = 0;
        int position = 0;
        while (position < bytes.length) {
            assertEquals(0xFF, bytes[position] & 0xFF);
            // 0xFF then 0xF1 is the ADTS sync with MPEG-4 and no CRC, so each header is 7 bytes
            // and a length above 7 means the frame has payload.
            assertEquals(0xF1, bytes[position + 1] & 0xFF);
            // AAC-LC, 22050 Hz (index 7), one channel.
            assertArrayEquals(new int[]{1, 7, 1}, new int[]{(bytes[position + 2] & 0xC0) >> 6,
                    (bytes[position + 2] & 0x3C) >> 2, (bytes[position + 3] & 0xC0) >> 6});
            // The 13-bit length covers the header too, so adding it steps to the next frame.
            int length = ((bytes[position + 3] & 0x03) << 11) | ((bytes[position + 4] & 0xFF) << 3)
                    | ((bytes[position + 5] & 0xE0) >> 5);
            assertTrue(length > 7);
            position += length;
            frames++;
        }
        assertEquals(bytes.length, position);
        // 5000 bytes are 2500 16-bit samples, more than one 1024-sample AAC frame.
        assertTrue(frames > 1);
    }
}
