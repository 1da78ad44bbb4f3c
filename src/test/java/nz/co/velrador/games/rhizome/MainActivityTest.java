/*
 * Exercises MainActivity under Robolectric by calling the page's bridge object directly and
 * reading each reply from the WebView's last loaded url, which carries it as
 * javascript:webkit_callback(id,'value'). A test sends a message with send, which gives the bridge
 * method's immediate return value, then calls loadedAfter to run the main looper so posted or
 * delayed replies land before the url is read. The tests cover page setup, lifecycle forwarding,
 * audio loading and playback bookkeeping, and game lookup from the activity's database.
 */
package nz.co.velrador.games.rhizome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Also the url still reported when no reply has been loaded yet, which several tests rely on
     * after idling.
     */
    static final String PAGE = "file:///android_asset/android.html";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity that
     * setup() has already created, started and resumed.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webview);

    /** Sends a message as the page does and returns what sendMessageToNativeCode returned. */
    String send(String name, String json, int callbackId) {
        // The bridge is taken from the interface registered under AJSI and called on the test
        // thread, so no JavaScript runs.
        return ((MainActivity.AndroidJavascriptInterface) shadowOf(webView).getJavascriptInterface("AJSI"))
                .sendMessageToNativeCode(name, json, callbackId);
    }

    /** The last url the WebView loaded after the main looper ran for the given time. */
    String loadedAfter(long millis) {
        // Runs only the tasks due within this time, and the clock accumulates across calls: idling
        // 499 and then 1 ms reaches a task scheduled at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePageWithJavaScriptAndTheBridge() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AJSI"));
        // The default phone configuration registers only the AJSI name.
        assertNull(shadowOf(webView).getJavascriptInterface("AJSI_Tablet"));
        try (InputStream page = activity.getAssets().open("android.html")) {
            // The \A delimiter makes Scanner return the whole asset as one token, so this checks
            // that the page calls the bridge under that name.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("AJSI.sendMessageToNativeCode("));
        }
    }

    /**
     * The sw600dp qualifier builds the activity with a smallest width of 600dp, and the test
     * expects the bridge to be registered under AJSI_Tablet as well.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletAlsoRegistersTheBridgeAsTablet() {
        assertNotNull(shadowOf(webView).getJavascriptInterface("AJSI_Tablet"));
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        // Built without resume so the new WebView's resume flag starts false.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).create().start();
        WebView view = started.get().findViewById(R.id.webview);
        assertFalse(shadowOf(view).wasOnResumeCalled());
        started.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        assertFalse(shadowOf(view).wasOnPauseCalled());
        started.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
    }

    @Test
    public void readyRepliesAfterHalfASecond() {
        assertEquals("ok", send("ready", "{}", 3));
        // At 499 ms there is still no reply, so the last url is still the page itself.
        assertEquals(PAGE, loadedAfter(499));
        assertEquals("javascript:webkit_callback(3,'ready');", loadedAfter(1));
    }

    @Test
    public void loadAudioBuffersOrListsTheFileAndLogsBadMessages() {
        assertEquals("OK", send("load_audio_file", "{\"filename\":\"tap.wav\",\"store_as_buffer\":true}", 4));
        // Robolectric's SoundPool.load(AssetFileDescriptor, int) gives sample id 0.
        assertEquals("javascript:webkit_callback(4,'0');", loadedAfter(0));
        // Streamed loads get ids 10001, 10002 and so on in load order, even for a file that was
        // already loaded as a buffer.
        send("load_audio_file", "{\"filename\":\"theme.wav\",\"store_as_buffer\":false}", 5);
        assertEquals("javascript:webkit_callback(5,'10001');", loadedAfter(0));
        send("load_audio_file", "{\"filename\":\"tap.wav\",\"store_as_buffer\":false}", 6);
        assertEquals("javascript:webkit_callback(6,'10002');", loadedAfter(0));

        // A missing file and malformed JSON still return OK but produce no callback, so after a
        // full second the last url is still the reply to message 6.
        assertEquals("OK", send("load_audio_file", "{\"filename\":\"missing.wav\",\"store_as_buffer\":true}", 7));
        assertEquals("OK", send("load_audio_file", "not json", 8));
        assertEquals("javascript:webkit_callback(6,'10002');", loadedAfter(1000));
    }

    @Test
    public void bufferedPlaybackMapsItsStreamAndDropsTheOwnerOfAReusedStream() {
        Map<Integer, Integer> toStream = activity.audioManager.PlaybackID_to_InternalID;
        send("play_audio_file", "{\"playback_id\":1,\"audio_id\":0,\"gain\":1}", 4);
        // Robolectric's SoundPool hands out stream id 1 for every play.
        assertEquals(Integer.valueOf(1), toStream.get(1));
        send("play_audio_file", "{\"playback_id\":2,\"audio_id\":0,\"gain\":1}", 5);
        // Playback 2 got the same stream as playback 1, so the entry for playback 1 is removed and
        // both maps hold only the newer pairing.
        assertEquals(Map.of(2, 1), toStream);
        assertEquals(Map.of(1, 2), activity.audioManager.InternalID_to_PlaybackID);

        send("set_playing_audio_gain", "{\"playback_id\":2,\"gain\":0.2}", 6);
        send("set_playing_audio_gain", "{\"playback_id\":1,\"gain\":0.2}", 7);
        // Logs are counted from the start of this test, so the gain messages are the third and
        // fourth under the tag, and playback 1 is no longer found.
        assertEquals("Setting gain", ShadowLog.getLogsForTag("AudioManager").get(2).msg);
        assertEquals("Playback ID not found", ShadowLog.getLogsForTag("AudioManager").get(3).msg);
    }

    @Test
    public void streamedPlaybackIsTrackedUntilItCompletes() {
        // Gives every data source a 1000 ms duration and no preparation delay, so streamed players
        // can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        send("load_audio_file", "{\"filename\":\"theme.wav\",\"store_as_buffer\":false}", 4);
        send("play_audio_file", "{\"playback_id\":2,\"audio_id\":10001,\"gain\":0.5}", 5);
        send("play_audio_file", "{\"playback_id\":0,\"audio_id\":10001,\"gain\":1}", 6);
        MediaPlayer player = activity.playersByPlaybackID.get(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        // Playback id 0 starts a player that is counted as active but is not keyed in the map.
        assertEquals(1, activity.playersByPlaybackID.size());
        assertEquals(2, activity.activePlayers.size());

        send("set_playing_audio_gain", "{\"playback_id\":2,\"gain\":0.2}", 7);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0);

        shadowOf(player).invokeCompletionListener();
        // Completion replies with an empty value under the id of the play message, then the player
        // is removed from both collections and released.
        assertEquals("javascript:webkit_callback(5,'');", loadedAfter(0));
        assertTrue(activity.playersByPlaybackID.isEmpty());
        assertEquals(1, activity.activePlayers.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** The starts of the shipped games rows with this size and moves value. */
    Set<String> starts(int w, int h, int moves) {
        Set<String> starts = new HashSet<String>();
        try (Cursor c = activity.db.getReadableDatabase().rawQuery("SELECT start FROM games WHERE w = ? AND h = ? AND moves = ?",
                new String[] {String.valueOf(w), String.valueOf(h), String.valueOf(moves)})) {
            while (c.moveToNext()) {
                starts.add(c.getString(0));
            }
        }
        return starts;
    }

    String reply(String url) {
        // Strips the callback wrapper and returns the quoted value; the greedy group keeps any
        // quotes inside it.
        return url.replaceAll("^javascript:webkit_callback\\(\\d+,'(.*)'\\);$", "$1");
    }

    @Test
    public void getGameRepliesAStoredStartForTheSizeAndItsMoves() {
        send("get_game", "{\"w\":4,\"h\":3}", 4);
        // The shipped database holds two 4 by 3 starts with 7 moves, and the reply must be one of
        // them.
        Set<String> fourByThree = starts(4, 3, 7);
        assertEquals(2, fourByThree.size());
        assertTrue(fourByThree.contains(reply(loadedAfter(0))));
        send("get_game", "{\"w\":3,\"h\":2}", 5);
        assertTrue(starts(3, 2, 3).contains(reply(loadedAfter(0))));
    }

    @Test
    public void getGameOneByOneNeedsNoDatabaseAndAMissingSizeIsLogged() {
        activity.db = null;
        assertEquals("ok", send("get_game", "{\"w\":1,\"h\":1}", 4));
        // With no database, a 1 by 1 game is still answered with two hex digits followed by a
        // colon.
        assertTrue(loadedAfter(0).matches("javascript:webkit_callback\\(4,'[0-9a-f]{2}:'\\);"));
        assertEquals("OK", send("get_game", "{\"h\":3}", 5));
        // A message without w returns OK and sends no callback, so the last reply is still the one
        // to message 4.
        assertTrue(loadedAfter(1000).startsWith("javascript:webkit_callback(4,"));
    }
}
