package com.lanvatia.media;

/**
 * 录音保存：begin() 后 append() 录音数据，end() 完成文件
 */
abstract class RecSave {

    static class SaveError {
        final String msg;

        SaveError(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Call order: begin once, append any number of times, then end once.
     */
    abstract void begin();

    abstract void append(byte[] audio, int size);

    /**
     * @return null 表示文件完整写入，否则为失败原因
     */
    abstract SaveError end();
}
