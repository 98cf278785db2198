/*
 * Exercises the engine against a local HTTP server backed by a temporary folder, checking the
 * single-engine lifecycle, upload and download round trips, transfer error codes and the text a
 * stream start sends. Each test gets an engine whose state changes go into states and whose
 * transfer results arrive in results as listener/taskID/result strings. Because transfers finish
 * on other threads, tests read results with a timed poll. setUp points the app channel at the
 * server under /vcloud, so stored files land under dir/vcloud.
 */
package com.volcengine.cloudgame.cgengine;

import static com.volcengine.cloudgame.cgengine.StreamingEngine.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import cloud.CloudStub;
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {

    private final List<Integer> states = new Vector<>();
    /**
     * Results arrive from transfer threads, and the blocking queue lets the test wait for each
     * one.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Path dir;
    private HttpServer cloud;
    private StreamingEngine engine;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which is read back below to build the channel URL.
        cloud = CloudStub.start(0, dir = Files.createTempDirectory(null));
        engine = create(RuntimeEnvironment.getApplication(), new PodInfo("pod1"), states::add, 0, 0);
        engine.setP2SConnect("http://127.0.0.1:" + cloud.getAddress().getPort() + "/vcloud", 2, 500);
        // Listener 7 is echoed back, so every result string starts with 7/.
        engine.setUserDataResultHandler((listener, taskID, result) -> results.add(listener + "/" + taskID + "/" + result), 7);
    }

    @After
    public void tearDown() {
        destroy();
        cloud.stop(0);
    }

    @Test
    public void lifecycle() {
        var context = RuntimeEnvironment.getApplication();
        // While an engine exists, create returns that engine and ignores the new arguments; a null
        // context or pod gives null.
        assertSame(engine, create(context, new PodInfo("other"), null, 1, 1));
        assertNull(create(null, new PodInfo("pod1"), null, 0, 0));
        assertNull(create(context, null, null, 0, 0));
        destroy();
        // Destroying reports STATE_IDLE once, through release; creation itself reported nothing.
        assertEquals(List.of(EngineStateType.STATE_IDLE), states);
        assertNotSame(engine, create(context, new PodInfo("pod1"), null, 0, 0));
    }

    @Test
    public void transfer() throws Exception {
        Path up = dir.resolve("up"), down = dir.resolve("down");
        Files.write(up, new byte[] {1, 2, 3});
        int upload = engine.dataUpload("saves/a", up.toString());
        assertEquals("7/" + upload + "/" + RESULT_OK, results.poll(9, SECONDS));
        int download = engine.dataDownload("saves/a", down.toString(), 5, 0);
        // IDs come from one counter, so the download gets the ID after the upload's.
        assertNotEquals(upload, download);
        assertEquals("7/" + download + "/" + RESULT_OK, results.poll(9, SECONDS));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(down));
    }

    @Test
    public void transferErrors() throws Exception {
        // Retry count 1 makes two GETs, both answered with 404, so the result is a transfer
        // failure and x is never written.
        int missing = engine.dataDownload("none", "x", 5, 1);
        assertEquals("7/" + missing + "/" + RESULT_ERROR_TRANS_FAILED, results.poll(9, SECONDS));
        assertEquals(RESULT_ERROR_INVALID_PARAMS, engine.dataUpload("", "x"));
        // This socket accepts connections through its backlog but never answers, so each read
        // waits out the 1 s timeout.
        try(ServerSocket silent = new ServerSocket(0, 9, InetAddress.getLoopbackAddress())) {
            engine.setP2SConnect("http://127.0.0.1:" + silent.getLocalPort(), 2, 500);
            // A task stopped right after it starts gives no callback; the final empty poll checks
            // that only the second task reported.
            engine.dataDownloadStop(engine.dataDownload("a", "x", 1, 0));
            int timedOut = engine.dataDownload("a", "x", 1, 0);
            assertEquals("7/" + timedOut + "/" + RESULT_ERROR_TIME_OUT, results.poll(9, SECONDS));
            assertNull(results.poll(2, SECONDS));
        }
    }

    @Test
    public void gameStreaming() throws Exception {
        assertTrue(engine.setFrameResolution(1280, 720, 30));
        assertFalse(engine.setFrameResolution(0, 720, 60));
        engine.setVideoEncodeParams(Map.of("bitrate", 4000));
        engine.setAudioParams(48000, 2, 16);
        engine.muteLocalStream(true);
        engine.setIceConnectPort(1, 3);
        assertEquals(RESULT_OK, engine.startGameStreaming("s", "room1", "c", "a", "u", "t").getResult());
        // Only the change to STATE_ACTIVE is reported; the initial state 0 appears only in the
        // sent text.
        assertEquals(List.of(EngineStateType.STATE_ACTIVE), states);
        // Lines are compared as sets, so their order does not matter; the server stored the body
        // at vcloud/stream/room1.
        assertEquals(Set.of(("streaming=s roomId=room1 cloudAppId=c appId=a userId=u token=t podId=pod1 mode=0 state=0"
                + " width=1280 height=720 fps=30 bitrate=4000 samplingRate=48000 channel=2 bitPerSample=16 mute=true"
                + " iceSessionLevel=1 iceSessionType=3 gsLevel=2 connectCacheRetentionms=500").split(" ")),
                Set.of(Files.readString(dir.resolve("vcloud/stream/room1")).split("\n")));
        // An empty roomId passed through the four-argument overload returns null.
        assertNull(engine.startGameStreaming("s", "", "c", "a"));
    }
}
