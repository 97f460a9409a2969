/*
 * Drives Recorder under Robolectric against a scripted microphone and checks event order,
 * delivered bytes, duration and the saved WAV. Feed becomes the shadow microphone's source and
 * signals once its bytes run out; Events logs each callback into a thread-safe list that tests
 * poll. Most tests wait for the feed to drain before pausing, stopping or cancelling, so every
 * feed byte is read first.
 */
package com.lanvatia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The microphone: gives the bytes 0, 1, 2, ... up to size, then returns end on every read. */
    static class Feed implements ShadowAudioRecord.AudioRecordSource {
        final byte[] data;
        /**
         * Returned by every read once data is used up: with 0 the recording keeps running until
         * stopped, while a negative value ends it as a read failure, as the -3 case shows.
         */
        final int end;
        final CountDownLatch drained = new CountDownLatch(1);
        private int pos = 0;

        Feed(int size, int end) {
            data = new byte[size];
            for (int i = 0; i < size; i++) {
                // Byte i is (byte) (i * 7), so a dropped, repeated or reordered byte fails the
                // comparisons against data.
                data[i] = (byte) (i * 7);
            }
            this.end = end;
            // The newest Feed replaces any earlier one as the source, which is how the pause test
            // switches feeds while paused.
            ShadowAudioRecord.setSourceProvider(audioRecord -> this);
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // n is the bytes left, capped at the request; a 5000-byte feed read 3200 at a time
            // gives 3200, 1800, then end.
            final int n = Math.min(size, data.length - pos);
            if (n <= 0) {
                drained.countDown();
                return end;
            }
            System.arraycopy(data, pos, buffer, offset, n);
            pos += n;
            return n;
        }

        void awaitDrained() throws InterruptedException {
            assertTrue(drained.await(10, TimeUnit.SECONDS));
        }
    }

    static class Events implements Recorder.Listener {
        /**
         * Copy-on-write because callbacks add from the executor thread while the test thread reads
         * and counts.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        String path;
        double duration;
        RecorderException error;

        @Override public void onRecordStart(Recorder r) { log.add("start"); }
        @Override public void onRecordPause(Recorder r) { log.add("pause"); }
        @Override public void onRecordResume(Recorder r) { log.add("resume"); }
        @Override public void onRecordStop(Recorder r, String p, double d) { path = p; duration = d; log.add("stop"); }
        @Override public void onRecordFrame(Recorder r, byte[] f) { audio.write(f, 0, f.length); log.add("frame " + f.length); }
        @Override public void onRecordException(Recorder r, RecorderException e) { error = e; log.add("error"); }

        void await(String event, int count) throws InterruptedException {
            // Polls every 10 ms, about 10 seconds at most, leaving early once the count is
            // reached.
            for (int i = 0; i < 1000 && Collections.frequency(log, event) < count; i++) {
                Thread.sleep(10);
            }
            // Requires the exact count, so an extra event fails too; the whole log is the failure
            // message.
            assertEquals(log.toString(), count, Collections.frequency(log, event));
        }
    }

    /**
     * Other fields keep the defaults: 16 kHz mono 16-bit, 32 bytes per millisecond, no duration
     * limit.
     */
    private static RecordParam param(int frameSize, String saveFilePath) {
        RecordParam param = new RecordParam();
        param.frameSize = frameSize;
        param.saveFilePath = saveFilePath;
        return param;
    }

    /** The recorder thread deletes a failed recording's file as it exits. */
    private static void assertDeletedSoon(File file) throws InterruptedException {
        for (int i = 0; i < 1000 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    /** Records the whole feed and stops. */
    private static Events recordAndStop(Feed feed, RecordParam param) throws Exception {
        Recorder recorder = new Recorder();
        Events events = new Events();
        recorder.start(param, events);
        // Stopping only after the drain means every feed byte has been read before the stop
        // request.
        feed.awaitDrained();
        recorder.stop();
        events.await("stop", 1);
        return events;
    }

    @Test
    public void framesInOrderThenLeftoverThenStop() throws Exception {
        Feed feed = new Feed(5000, 0);
        // 5000 bytes in 1600-byte frames: three full frames make 4800, and the 200 left over
        // arrive at stop, before onRecordStop.
        Events events = recordAndStop(feed, param(1600, null));
        assertEquals(Arrays.asList("start", "frame 1600", "frame 1600", "frame 1600", "frame 200", "stop"),
                events.log);
        assertArrayEquals(feed.data, events.audio.toByteArray());
        assertNull(events.path);
        // Duration counts recorded bytes: 5000 bytes at 32 bytes per millisecond is 156.25 ms.
        assertEquals(5000 / 32.0, events.duration, 1e-9);
    }

    @Test
    public void fixedDurationEndsByItselfAtExactByteCount() throws Exception {
        RecordParam param = param(3000, null);
        param.duration = 1000;
        Events events = new Events();
        new Recorder().start(param, events); // the default shadow microphone: silence, never runs dry
        events.await("stop", 1);
        // 1000 ms is 32000 bytes: ten full 3000-byte frames, then a last frame of 2000 just before
        // stop.
        assertEquals(32000, events.audio.size());
        assertEquals("frame 2000", events.log.get(events.log.size() - 2));
        assertEquals(1000.0, events.duration, 0);
    }

    @Test
    public void pauseResumeAndStopWhilePaused() throws Exception {
        Feed before = new Feed(2500, 0);
        Recorder recorder = new Recorder();
        Events events = new Events();
        recorder.start(param(1600, null), events);
        before.awaitDrained();
        // Pausing after the drain flushes the 900 bytes left from 2500 as a short frame before
        // onRecordPause.
        recorder.pause();
        events.await("pause", 1);
        // Built while paused so reads after resume come from a fresh 2500 bytes.
        Feed after = new Feed(2500, 0);
        recorder.resume();
        after.awaitDrained();
        recorder.pause();
        events.await("pause", 2);
        recorder.stop();
        events.await("stop", 1);
        assertEquals(Arrays.asList("start", "frame 1600", "frame 900", "pause",
                "resume", "frame 1600", "frame 900", "pause", "stop"), events.log);
        assertEquals(5000 / 32.0, events.duration, 1e-9);
    }

    /** A resume or stop that lands after the pause is popped, before the thread waits, wakes it. */
    @Test(timeout = 10000)
    public void resumeOrStopBeforeTheWaitIsNotLost() throws Exception {
        Recorder recorder = new Recorder();
        // No recording is started; the test calls _control in the recorder thread's order, each
        // request posted before waitResume is entered.
        recorder.resume();
        recorder._control.waitResume();
        recorder._control.popApplyInfo();
        recorder.stop();
        recorder._control.waitResume();
    }

    @Test
    public void cancelDeletesFileWithoutStopAndRecorderStartsAgain() throws Exception {
        Feed feed = new Feed(5000, 0);
        File file = new File(tmp.getRoot(), "cancel.wav");
        Recorder recorder = new Recorder();
        Events cancelled = new Events();
        recorder.start(param(1600, file.getPath()), cancelled);
        feed.awaitDrained();
        assertTrue(file.exists());
        recorder.cancel();
        assertDeletedSoon(file);

        // 3200 bytes is exactly the 100 ms the second recording asks for.
        new Feed(3200, 0);
        RecordParam again = param(1600, null);
        again.duration = 100;
        Events events = new Events();
        // Starting again right after cancel succeeds because cancel cleared the running thread.
        recorder.start(again, events);
        events.await("stop", 1);
        assertFalse(cancelled.log.contains("stop"));
    }

    @Test
    public void readFailureReportsExceptionAndSecondStartThrows() throws Exception {
        // 1000 bytes then -3: less than one 1600-byte frame, so the 1000 bytes arrive as a short
        // frame before the error.
        Feed feed = new Feed(1000, -3);
        File file = new File(tmp.getRoot(), "fail.wav");
        Recorder recorder = new Recorder();
        Events events = new Events();
        recorder.start(param(1600, file.getPath()), events);
        try {
            recorder.start(param(1600, null), new Events());
            fail("a second start must throw");
        } catch (RecorderException expected) {
            // the running recording goes on
        }
        events.await("error", 1);
        assertEquals(Arrays.asList("start", "frame 1000", "error"), events.log);
        assertEquals("recorder read fail -3", events.error.getMessage());
        assertArrayEquals(feed.data, events.audio.toByteArray());
        // onRecordException is sent before the recorder thread deletes the file.
        assertDeletedSoon(file);
    }

    @Test
    public void savesWavWithHeaderAndRecordedBytes() throws Exception {
        Feed feed = new Feed(5000, 0);
        File file = new File(tmp.getRoot(), "rec.wav");
        Events events = recordAndStop(feed, param(1600, file.getPath()));
        assertEquals(file.getAbsolutePath(), events.path);
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // RIFF size at offset 4 is 36 plus the data bytes, 5036; offsets 22, 24 and 34 hold
        // channels, sample rate and bits per sample.
        assertEquals(36 + 5000, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data size at offset 40 equals the bytes fed, and the samples follow the 44-byte
        // header unchanged.
        assertEquals(5000, header.getInt(40));
        assertArrayEquals(feed.data, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void saveErrorsGiveNullPathAndAreLogged() throws Exception {
        File mp3 = new File(tmp.getRoot(), "rec.mp3");
        RecordParam param = param(1600, mp3.getPath());
        // An unsupported type: all 5000 bytes still arrive as frames, but no file is saved and the
        // path is null.
        param.saveAudioType = "mp3";
        Events events = recordAndStop(new Feed(5000, 0), param);
        assertNull(events.path);
        assertFalse(mp3.exists());
        assertEquals(5000, events.audio.size());

        File noFolder = new File(tmp.getRoot(), "missing/rec.wav");
        // A path in a missing folder fails when the file is opened, again giving a null path and
        // no file.
        events = recordAndStop(new Feed(5000, 0), param(1600, noFolder.getPath()));
        assertNull(events.path);
        assertFalse(noFolder.exists());

        List<String> logged = new CopyOnWriteArrayList<>();
        // Error entries under the recorder's tag in logged order: the type message first, then the
        // wav failure naming the path.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lanvatia_recorder")) {
            if (item.type == android.util.Log.ERROR) {
                logged.add(item.msg);
            }
        }
        assertEquals("cannot save audio as type: mp3", logged.get(0));
        assertTrue(logged.get(1).contains(noFolder.getAbsolutePath()));
    }
}
