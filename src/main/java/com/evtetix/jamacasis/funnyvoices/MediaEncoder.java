/*
 * Reads a WAV file through CombineWavFile.read and feeds its PCM bytes to a MediaCodec AAC encoder
 * configured from the WAV's sample rate and channel count. Each encoded frame is written behind a
 * generated ADTS header into an .aac file. Input and output are pumped in one loop with short
 * timeouts until the encoder signals end of stream. The sample rate must appear in the ADTS table,
 * otherwise encoding stops before the codec is created.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes a PCM WAV file to AAC-LC with the platform encoder and writes it as an ADTS stream
 * (each frame behind a 7-byte header), the form that isoparser's AACTrackImpl reads.
 */
public class MediaEncoder {
    private static final String TAG = "MediaEncoder";
    private static final String MIME = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;
    // ADTS names the sample rate by its index in this table.
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Returns the .aac file written beside the WAV, under the same name.
     */
    public File encode(String wavPath) {
        // The text after the last dot is replaced, so /a/b.wav becomes /a/b.aac; the path must
        // contain a dot.
        File aac = new File(wavPath.substring(0, wavPath.lastIndexOf('.')) + ".aac");
        try {
            encode(CombineWavFile.read(new File(wavPath)), aac);
        } catch (IOException e) {
            Log.e(TAG, "could not encode " + wavPath, e);
        }
        // The same File is returned whether or not encoding succeeded; a failure is only logged.
        return aac;
    }

    private void encode(CombineWavFile.Wav wav, File aac) throws IOException {
        // Looked up first so that an unlisted rate throws before any codec exists.
        int sampleRateIndex = sampleRateIndex(wav.sampleRate());
        MediaFormat format = MediaFormat.createAudioFormat(MIME, wav.sampleRate(), wav.channels());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(aac));
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long bytesPerSecond = wav.sampleRate() * wav.channels() * 2L;
            int offset = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        input.clear();
                        int size = Math.min(input.remaining(), wav.data.length - offset);
                        input.put(wav.data, offset, size);
                        // This is the timestamp of the buffer's first byte, taken before offset
                        // advances, assuming two bytes per sample. For 22050 Hz mono that is 44100
                        // bytes per second, so offset 44100 maps to 1000000 us.
                        long timeUs = offset * 1000000L / bytesPerSecond;
                        offset += size;
                        // The buffer that reaches the end carries END_OF_STREAM; with no audio at
                        // all, the first (empty) buffer does.
                        inputDone = offset == wav.data.length;
                        codec.queueInputBuffer(inIndex, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }

                // Negative indices (no buffer ready yet, format changed) are ignored and the loop
                // tries again.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // The codec-specific data is not a frame: ADTS carries that in every header.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer output = codec.getOutputBuffer(outIndex);
                        byte[] frame = new byte[info.size];
                        // Only info.size bytes starting at info.offset belong to this frame.
                        output.position(info.offset);
                        output.get(frame);
                        out.write(adtsHeader(frame.length + 7, sampleRateIndex, wav.channels()));
                        out.write(frame);
                    }
                    // Every dequeued buffer, whether skipped or written, goes back to the codec.
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            out.close();
            codec.stop();
            codec.release();
        }
    }

    /**
     * Returns the rate's position in SAMPLE_RATES, e.g. 44100 gives 4 and 22050 gives 7; an
     * unlisted rate such as 22000 throws.
     */
    private static int sampleRateIndex(int sampleRate) throws IOException {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        throw new IOException("AAC has no sample rate " + sampleRate);
    }

    /**
     * MPEG-4, no CRC, AAC-LC (profile 2, written as 1), one raw data block; frameLength counts the
     * header too.
     */
    private static byte[] adtsHeader(int frameLength, int sampleRateIndex, int channels) {
        // The frame length is split over three bytes. For 300, byte 3 gets 300 >> 11 = 0, byte 4
        // gets 37, and byte 5 gets (300 & 7) << 5 | 0x1F = 0x9F. Channels are split too: the high
        // bit goes in byte 2 and the low two bits in byte 3.
        return new byte[]{
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) ((1 << 6) | (sampleRateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (frameLength >> 11)),
                (byte) ((frameLength >> 3) & 0xFF),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC
        };
    }
}
