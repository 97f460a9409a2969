/*
 * Settings for one recording; the defaults give 16 kHz mono 16-bit PCM, 32000 bytes per second.
 */
package com.lanvatia.media;

import java.io.File;

/**
 * 录音参数
 */
public class RecordParam {
    public int channel = 1;
    public int sampleRate = 16000;
    public int sampleBytes = 2;
    /** 回调给开发者的录音帧大小（字节），默认 100 毫秒 */
    public int frameSize = 3200;
    /** 录音时长（毫秒），0 表示直到 stop() */
    public int duration = 0;
    public String saveAudioType = "wav";
    /** 录音保存路径，null 表示不保存 */
    public String saveFilePath = null;

    /**
     * A null result means the recording is not saved.
     */
    public File getSaveFile() {
        return null == saveFilePath ? null : new File(saveFilePath);
    }
}
