/*
 * Runs an Android AudioRecord capture loop on its own thread, reading about 1/30 s of PCM per
 * pass, regrouping it into fixed-size frames, optionally writing a WAV file, and reporting events
 * to a listener through SharedExecutor.workExecutor. Other threads steer the loop only through
 * Control, whose stop, pause and resume flags are taken and cleared at the top of each pass.
 * Pausing stops the AudioRecord, drains what it still returns, then blocks until resume or stop.
 * Recording ends on stop, a read error, interruption or reaching the configured duration, and
 * _clearOnExit then closes or deletes an unfinished file and releases the AudioRecord.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.util.Log;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.SharedExecutor;

import java.io.File;
import java.util.Arrays;

/**
 * 录音线程
 */
class RecorderThread implements Runnable {

    /**
     * Flags shared between calling threads and the recording thread; every access locks apply,
     * which is also the wait/notify monitor for pausing.
     */
    static class Control {
        static class ApplyInfo {
            boolean stop = false;
            boolean pause = false;
            boolean resume = false;

            void clear() {
                stop = pause = resume = false;
            }
        }

        private final ApplyInfo apply = new ApplyInfo();

        void clearApply() {
            synchronized (apply) {
                apply.clear();
            }
        }

        void stop() {
            synchronized (apply) {
                apply.stop = true;
                apply.notify(); // 开发者可能在暂停时结束录音
            }
        }

        /**
         * Pause and resume cancel each other, so the later call wins if both arrive before the
         * loop reads them. No notify is needed because the loop does not wait while recording.
         */
        void pause() {
            synchronized (apply) {
                apply.pause = true;
                apply.resume = false;
            }
        }

        void resume() {
            synchronized (apply) {
                apply.resume = true;
                apply.pause = false;
                apply.notify();
            }
        }

        /**
         * The wait is woken by resume() or stop(), or skipped when one is already pending, and the
         * next popApplyInfo decides what happens.
         */
        void waitResume() throws InterruptedException {
            synchronized (apply) {
                if (!apply.stop && !apply.resume) {
                    apply.wait();
                }
            }
        }

        /**
         * Returns a snapshot and clears the pending flags, so each request is acted on in only one
         * loop pass.
         */
        ApplyInfo popApplyInfo() {
            ApplyInfo result = new ApplyInfo();
            synchronized (apply) {
                result.stop = apply.stop;
                result.pause = apply.pause;
                result.resume = apply.resume;
                apply.clear();
            }
            return result;
        }
    }

    private final Recorder mRecorder;
    private final Control mControl;
    private final RecordParam mParam;
    private final AudioRecord mAudioRecord;
    private final Recorder.Listener mListener;
    private final byte[] mReadSpace; // 1/30秒的录音数据
    private final byte[] mBufferedFrame; // 录音到要求的帧大小后，回调给开发者
    /**
     * Number of bytes currently filled in mBufferedFrame.
     */
    private int mBufferedSize;
    private long mTotalRead;
    /**
     * Byte limit derived from duration; 0 means no limit.
     */
    private final long mMaxRead;

    private File mRecFile;
    private RecSave mRecSave = null;
    /**
     * Becomes true only when _saveFileEnd finishes the file without error; _pathOfSavedFile and
     * _clearOnExit depend on it.
     */
    private volatile boolean mRecFileWriteOK = false;
    private volatile RecorderException mSaveFileException = null;

    RecorderThread(Recorder recorder, RecordParam param, AudioRecord audioRecord,
                   Recorder.Listener listener) {
        mRecorder = recorder;
        mControl = recorder._control;
        mParam = param;
        mAudioRecord = audioRecord;
        mListener = listener;

        final int LOOP_PER_SEC = 30; // 1秒30次
        // Integer division truncates: 1 channel, 16000 Hz, 2 bytes gives 16000/30 = 533, times 2 =
        // 1066 bytes per read.
        final int perRead = mParam.channel * mParam.sampleRate / LOOP_PER_SEC * mParam.sampleBytes;
        mReadSpace = new byte[perRead]; // 每次循环读取这么多数据
        mBufferedFrame = new byte[mParam.frameSize]; // 录音后转成该帧大小回调
        mBufferedSize = 0;
        mTotalRead = 0;
        if (mParam.duration > 0) {
            // Casting to long first avoids int overflow. With 5000 ms, 1 channel, 16000 Hz and 2
            // bytes: 5000*16000/1000*2 = 160000 bytes.
            mMaxRead = (long)mParam.duration * mParam.channel * mParam.sampleRate / 1000L * mParam.sampleBytes;
        } else {
            mMaxRead = 0;
        }

        // 初始化录音文件
        // 可能 new 出 RecSave，但是在此处不对其 begin()，它只在 run() 时才 begin()
        // 该 RecSave 会在 _saveFileEnd / _clearOnExit 等非常时刻被关闭
        mRecFile = param.getSaveFile();
        if (null != mRecFile) {
            try {
                // A null or unsupported type does not fail construction; the exception is kept and
                // only logged when stop is reported, and recording continues without a file.
                if (null == mParam.saveAudioType) {
                    throw new RecorderException("cannot save audio as type: null");
                }
                else if (mParam.saveAudioType.equals("wav")) {
                    mRecSave = new RecSaveWav(mRecFile, mParam.channel, mParam.sampleBytes, mParam.sampleRate);
                }
                else {
                    throw new RecorderException("cannot save audio as type: " + mParam.saveAudioType);
                }
            }
            catch (RecorderException e) {
                mSaveFileException = e;
            }
        }
    }

    @Override
    public void run() {
        // Raises this thread to the audio scheduling priority so reads keep up with capture.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        mAudioRecord.startRecording();
        _fireOnStart();
        _saveFileBegin();
        while (true) {
            Control.ApplyInfo info = mControl.popApplyInfo();

            // Breaking here skips onRecordStop and goes straight to cleanup, where an unfinished
            // file is deleted.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            // The file is finished first so that its path is known, then hardware is stopped and
            // the leftover partial frame is flushed before the stop callback gets the path (null
            // if saving failed) and the duration.
            if (info.stop) { // 收到结束请求，结束录音
                _saveFileEnd();
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mRecorder.clearRecThread();
                _fireOnFrameIfNeed();
                _fireOnStop(_pathOfSavedFile(), _calcDuration());
                break;
            } else if (info.pause) {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
            } else if (info.resume) {
                // onRecordResume fires only when recording actually restarts, not for a resume
                // received while already recording.
                if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.startRecording();
                    _fireOnResume();
                }
            }

            boolean quit = _doRead(info.pause);

            if (quit) {
                break;
            }
        }

        _clearOnExit();
    }

    /**
     * Returns true when the thread must exit. Without pause it makes one read. With pause it keeps
     * reading data left after stop until a read returns 0, then flushes, reports pause and blocks
     * until resume or stop.
     */
    private boolean _doRead(boolean pause) {
        do {
            int read = 0;

            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                read = mAudioRecord.read(mReadSpace, 0, mReadSpace.length);
                Log.d("lanvatia_recorder", "recorder read size: " + read);
            }
            // A negative value is an AudioRecord error code; the partial frame is delivered before
            // the exception is reported.
            if (read < 0) {
                _fireOnFrameIfNeed();
                _fireOnException(new RecorderException("recorder read fail " + read));
                return true; // 出错，退出
            } else if (read == 0) {
                if (pause) { // 回调前读取空，如果需要暂停，则等待唤醒
                    // 剩下的录音帧拿出来回调给开发者
                    _fireOnFrameIfNeed();
                    _fireOnPause();
                    try {
                        mControl.waitResume();
                    } catch (InterruptedException e) {
                        // Interruption while paused exits without onRecordStop; cleanup then
                        // deletes any unfinished file.
                        return true;
                    }
                }
                return false;
            }

            boolean complete = false;
            if (mParam.duration > 0) {
                // Trims the last read to the limit: with mMaxRead 160000, mTotalRead 159000 and
                // read 1066, only 1000 bytes are kept and recording completes.
                if (mTotalRead + read >= mMaxRead) { // 到达预期时长，本次读取完毕后完成录音
                    read = (int) (mMaxRead - mTotalRead);
                    complete = true;
                }
            }

            mTotalRead += read;
            _bufferedFrameAppend(read, complete);
            _saveFileAppend(mReadSpace, read);

            if (complete) {
                _saveFileEnd();
                // This path reports stop itself; _bufferedFrameAppend already flushed the final
                // short frame because complete was passed to it.
                mAudioRecord.stop();
                mRecorder.clearRecThread();
                _fireOnStop(_pathOfSavedFile(), _calcDuration());
                return true; // 到达预定时长，完成录音
            }

        } while (pause);

        return false;
    }

    /**
     * Copies the read bytes into the frame buffer in pieces no larger than its free space. For
     * example, with frameSize 640, an empty buffer and size 1066, 640 bytes are sent as a frame
     * and 426 stay buffered. On the last chunk every piece is flushed at once, full or not.
     */
    private void _bufferedFrameAppend(int size, boolean doingLastFrame) {
        int totalCopy = 0;
        int toCopy;
        while (totalCopy < size) {
            final int spaceFree = mBufferedFrame.length - mBufferedSize;
            toCopy = Math.min(size - totalCopy, spaceFree);
            System.arraycopy(mReadSpace, totalCopy, mBufferedFrame, mBufferedSize, toCopy);

            mBufferedSize += toCopy;
            totalCopy += toCopy;

            if (doingLastFrame) {
                // 本次是最后的录音，即使未填满帧大小，也需要全部回调
                _fireOnFrameIfNeed();
            }
            else if (mBufferedSize == mBufferedFrame.length) {
                _fireOnFrame(mBufferedFrame, mBufferedSize);
                mBufferedSize = 0;
            }
        }
    }

    private String _pathOfSavedFile() {
        // A path is given only when the file was finished without error.
        return mRecFileWriteOK ? mRecFile.getAbsolutePath() : null;
    }

    private double _calcDuration() {
        // Converts bytes to milliseconds: 160000 bytes at 1 channel, 16000 Hz and 2 bytes gives
        // 5000.0.
        return ((double)mTotalRead / mParam.channel / mParam.sampleRate / mParam.sampleBytes) * 1000.0;
    }

    private void _saveFileBegin() {
        if (null != mRecSave) {
            mRecSave.begin();
        }
    }

    private void _saveFileAppend(final byte[] audio, final int size) {
        if (null != mRecSave) {
            mRecSave.append(audio, size);
        }
    }

    private void _saveFileEnd() {
        if (null != mRecSave) {
            // On failure the error is kept for the stop report and the file is marked failed.
            // mRecSave is nulled either way so that _clearOnExit does not end it twice.
            RecSave.SaveError err = mRecSave.end();
            if (null != err) {
                AILog.e("lanvatia_recorder", err.msg);
                mSaveFileException = new RecorderException(err.msg);
                mRecFileWriteOK = false;
            } else {
                mRecFileWriteOK = true;
            }
            mRecSave = null;
        }
    }

    // 录音线程异常退出，清理必要的资源
    // 非异常退出时，也是在此处最终清理音频文件
    private void _clearOnExit() {
        // Ends a file that is still open after an error or interruption; its result is ignored, so
        // mRecFileWriteOK stays false and the file is deleted below.
        if (null != mRecSave) {
            mRecSave.end();
            mRecSave = null;
        }
        // 录音失败，删除文件
        if (!mRecFileWriteOK && null != mRecFile && mRecFile.exists()) {
            boolean delete = mRecFile.delete();
            if (!delete) {
                AILog.d("lanvatia_recorder", "delete file fail: " + mRecFile.getAbsolutePath());
            }
        }
        // Released on every exit path, after the file handling.
        mAudioRecord.release();
    }

    // 以下回调均提交到 SharedExecutor.workExecutor 中异步执行

    private void _fireOnStart() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordStart(mRecorder);
                }
            }
        });
    }

    private void _fireOnPause() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordPause(mRecorder);
                }
            }
        });
    }

    private void _fireOnResume() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordResume(mRecorder);
                }
            }
        });
    }

    private void _fireOnStop(final String path, final double duration) {
        // A save failure is only logged; the listener still gets onRecordStop, with a null path.
        if (null != mSaveFileException) {
            AILog.e("lanvatia_recorder", mSaveFileException.getMessage());
        }
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordStop(mRecorder, path, duration);
                }
            }
        });
    }

    private void _fireOnFrame(byte[] frame, int size) {
        // frame 数组会被重复使用，需要复制“本次”的数据再异步回调给开发者
        final byte[] frameCopy = Arrays.copyOf(frame, size);
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordFrame(mRecorder, frameCopy);
                }
            }
        });
    }

    private void _fireOnFrameIfNeed() {
        // Sends any partial frame and empties the buffer; it does nothing when the buffer is
        // empty.
        if (mBufferedSize > 0) {
            _fireOnFrame(mBufferedFrame, mBufferedSize);
            mBufferedSize = 0;
        }
    }

    private void _fireOnException(final RecorderException e) {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onRecordException(mRecorder, e);
                }
            }
        });
    }

}
