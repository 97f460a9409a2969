/*
 * Runs one full recording through the public Recorder API, with a fixed duration so the recorder
 * ends without stop(), a WAV save path, and a listener that prints every event. Because start()
 * returns at once and callbacks run on another thread, a latch holds the test method until the
 * recording reports its end.
 */
package com.lanvatia.example;

import com.lanvatia.aiengine.SdkInfo;
import com.lanvatia.media.RecordParam;
import com.lanvatia.media.Recorder;
import com.lanvatia.media.RecorderException;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, in the app's part: prints the SDK info and records 1000 ms from the (shadow)
 * microphone into target/record-example.wav. Run by `mvn -B test -Dtest=RecordExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

    @Test
    public void run() throws Exception {
        System.out.println(SdkInfo.singleton());

        RecordParam param = new RecordParam();
        // At the default 16 kHz mono 16-bit rate, 1000 ms is 32000 bytes, so the recording ends by
        // itself after that many bytes.
        param.duration = 1000;
        param.saveAudioType = "wav";
        param.saveFilePath = "target/record-example.wav";

        // A count of one suffices because the run ends with either onRecordStop or
        // onRecordException, and both count it down.
        final CountDownLatch done = new CountDownLatch(1);
        new Recorder().start(param, new Recorder.Listener() {
            @Override
            public void onRecordStart(Recorder recorder) {
                System.out.println("start");
            }

            @Override
            public void onRecordPause(Recorder recorder) {
                System.out.println("pause");
            }

            @Override
            public void onRecordResume(Recorder recorder) {
                System.out.println("resume");
            }

            @Override
            public void onRecordStop(Recorder recorder, String path, double duration) {
                System.out.println("stop: " + path + ", " + duration + " ms");
                done.countDown();
            }

            @Override
            public void onRecordFrame(Recorder recorder, byte[] frame) {
                System.out.println("frame: " + frame.length + " bytes");
            }

            @Override
            public void onRecordException(Recorder recorder, RecorderException e) {
                System.out.println("error: " + e.getMessage());
                done.countDown();
            }
        });
        done.await();
    }
}
