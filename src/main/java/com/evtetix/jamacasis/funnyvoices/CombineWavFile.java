package com.evtetix.jamacasis.funnyvoices;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Joins PCM WAV files that share one format into a single WAV file, in order.
 */
public class CombineWavFile {
    /**
     * Tag for the log entries written when combining fails.
     */
    private static final String TAG = "CombineWavFile";
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /** The format chunk and the PCM data of one WAV file. */
    static class Wav {
        final byte[] format;
        final byte[] data;

        Wav(byte[] format, byte[] data) {
            this.format = format;
            this.data = data;
        }

        int channels() {
            // In a PCM "fmt " chunk the channel count is the short at byte 2, after the 2-byte
            // audio format.
            return ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getShort(2);
        }

        int sampleRate() {
            // The sample rate is the int at byte 4. For example, 44100 Hz mono gives channels() 1
            // and sampleRate() 44100.
            return ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        }
    }

    /**
     * Reads the chunks of a RIFF/WAVE file one after the other, whatever the header's length, and
     * keeps its "fmt " and "data" chunks.
     */
    static Wav read(File file) throws IOException {
        // The whole file is held in memory, and its length is cut to an int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The length test comes first, so a file shorter than 12 bytes throws IOException instead
        // of failing on the magic strings.
        if (bytes.length < 12 || !new String(bytes, 0, 4, ASCII).equals("RIFF")
                || !new String(bytes, 8, 4, ASCII).equals("WAVE")) {
            throw new IOException(file + " is not a WAV file");
        }

        byte[] format = null;
        byte[] data = null;
        int position = 12;
        // The walk ends when fewer than 8 bytes are left for a chunk header, so trailing bytes are
        // ignored. A later "fmt " or "data" chunk replaces an earlier one.
        while (position + 8 <= bytes.length) {
            String id = new String(bytes, position, 4, ASCII);
            int size = buffer.getInt(position + 4);
            int start = position + 8;
            if (id.equals("fmt ")) {
                format = Arrays.copyOfRange(bytes, start, start + size);
            } else if (id.equals("data")) {
                data = Arrays.copyOfRange(bytes, start, start + size);
            }
            // Chunks start on even offsets: an odd-sized chunk is followed by a pad byte.
            position = start + size + (size & 1);
        }
        if (format == null || data == null) {
            throw new IOException(file + " has no fmt or data chunk");
        }
        return new Wav(format, data);
    }

    /**
     * Writes out as one WAV file with the first part's format and every part's audio in order.
     */
    public void combine(File out, ArrayList<File> parts) {
        try {
            byte[] format = null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (File part : parts) {
                Wav wav = read(part);
                // Only the first part's format is kept. Later parts are not checked against it,
                // and their data is appended as it is.
                if (format == null) {
                    format = wav.format;
                }
                data.write(wav.data);
            }
            write(out, new Wav(format, data.toByteArray()));
        } catch (IOException e) {
            // Failure is only logged, so the caller gets no sign that out was not written.
            Log.e(TAG, "could not combine the audio into " + out, e);
        }
    }

    private static void write(File file, Wav wav) throws IOException {
        // The data is padded to an even size. The data chunk's size field keeps the unpadded
        // length, while the RIFF size counts the pad.
        int pad = wav.data.length & 1;
        // This holds the 12-byte RIFF header, the 8-byte fmt header, the format and the 8-byte
        // data header. A 16-byte format gives a 44-byte header.
        ByteBuffer header = ByteBuffer.allocate(20 + wav.format.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(ASCII));
        // This counts everything after the first 8 bytes. With a 16-byte format and 1001 data
        // bytes it is 4 + 24 + 8 + 1001 + 1 = 1038.
        header.putInt(4 + 8 + wav.format.length + 8 + wav.data.length + pad);
        header.put("WAVE".getBytes(ASCII));
        header.put("fmt ".getBytes(ASCII));
        header.putInt(wav.format.length);
        header.put(wav.format);
        header.put("data".getBytes(ASCII));
        header.putInt(wav.data.length);

        OutputStream out = new FileOutputStream(file);
        try {
            out.write(header.array());
            out.write(wav.data);
            out.write(new byte[pad]);
        } finally {
            out.close();
        }
    }
}
