/*
 * Writes raw PCM audio to a WAV file through a RandomAccessFile: begin() truncates the file and
 * writes a 44-byte header whose length fields are still zero, append() writes each chunk and adds
 * its size to mDataSize, and end() seeks back to rewrite the header with the final sizes before
 * closing. The first IOException is kept as a SaveError; after it, append() does nothing and end()
 * skips the header rewrite but still closes and returns that error. Calls must come in the order
 * begin, append any number of times, end.
 */
package com.lanvatia.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 保存为 PCM WAV：44 字节文件头，RIFF 及 data 长度在 end() 时写入
 */
class RecSaveWav extends RecSave {
    private final File mFile;
    private final int mChannel;
    private final int mSampleBytes;
    private final int mSampleRate;
    private RandomAccessFile mOut = null;
    private long mDataSize = 0;
    private SaveError mError = null;

    RecSaveWav(File file, int channel, int sampleBytes, int sampleRate) {
        mFile = file;
        mChannel = channel;
        mSampleBytes = sampleBytes;
        mSampleRate = sampleRate;
    }

    @Override
    void begin() {
        try {
            mOut = new RandomAccessFile(mFile, "rw");
            // Truncating matters when the path already holds a longer file, whose old trailing
            // bytes would otherwise stay after the new data.
            mOut.setLength(0);
            mOut.write(header());
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    void append(byte[] audio, int size) {
        if (null == mOut || null != mError) {
            return;
        }
        try {
            mOut.write(audio, 0, size);
            mDataSize += size;
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    SaveError end() {
        if (null != mOut) {
            try {
                if (null == mError) {
                    mOut.seek(0);
                    mOut.write(header());
                }
                mOut.close();
            } catch (IOException e) {
                fail(e);
            }
            mOut = null;
        }
        return mError;
    }

    private void fail(IOException e) {
        if (null == mError) {
            mError = new SaveError("save wav fail: " + mFile.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    private byte[] header() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes, so 5000 recorded bytes give 5036.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + mDataSize));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) mChannel).putInt(mSampleRate);
        // Byte rate is sampleRate times bytes per frame; 16000 Hz mono 16-bit gives 32000.
        b.putInt(mSampleRate * mChannel * mSampleBytes);
        b.putShort((short) (mChannel * mSampleBytes)).putShort((short) (8 * mSampleBytes));
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) mDataSize);
        return b.array();
    }
}
