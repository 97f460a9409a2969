/*
 * Starts one microphone recording at a time: start() maps param onto an AudioRecord (stereo only
 * when channel is 2, 8-bit only when sampleBytes is 1, otherwise mono 16-bit) sized at the
 * platform's minimum buffer, and hands it with the listener to a RecorderThread on a new thread.
 * stop(), pause() and resume() only post requests to _control, which that thread reads, and return
 * without waiting. mRecThread, guarded by this object's lock, marks a running recording.
 */
package com.lanvatia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 录音机：每个录音在自己的线程中运行，回调在 SharedExecutor.workExecutor 中执行
 */
public class Recorder {

    public interface Listener {
        void onRecordStart(Recorder recorder);

        void onRecordPause(Recorder recorder);

        void onRecordResume(Recorder recorder);

        void onRecordStop(Recorder recorder, String path, double duration);

        void onRecordFrame(Recorder recorder, byte[] frame);

        void onRecordException(Recorder recorder, RecorderException e);
    }

    final RecorderThread.Control _control = new RecorderThread.Control();
    private Thread mRecThread = null;

    public synchronized void start(RecordParam param, Listener listener) throws RecorderException {
        if (null != mRecThread) {
            throw new RecorderException("recorder is running");
        }
        final int channelConfig = 2 == param.channel
                ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int encoding = 1 == param.sampleBytes
                ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        final int bufferSize = AudioRecord.getMinBufferSize(param.sampleRate, channelConfig, encoding);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, param.sampleRate,
                channelConfig, encoding, bufferSize);
        _control.clearApply();
        mRecThread = new Thread(new RecorderThread(this, param, audioRecord, listener), "lanvatia_recorder");
        mRecThread.start();
    }

    public void stop() {
        _control.stop();
    }

    public void pause() {
        _control.pause();
    }

    public void resume() {
        _control.resume();
    }

    /**
     * 取消录音：不回调 onRecordStop，未完成的录音文件被删除
     */
    public synchronized void cancel() {
        if (null != mRecThread) {
            mRecThread.interrupt();
            // Cleared at once, without waiting for the interrupted thread, so start() may be
            // called again immediately.
            mRecThread = null;
        }
    }

    /**
     * Synchronized like start() and cancel(), so every read and write of mRecThread happens under
     * one lock.
     */
    synchronized void clearRecThread() {
        mRecThread = null;
    }
}
