package nz.co.velrador.games.rhizome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "file:///android_asset/android.html";

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webview);

    /** Sends a message as the page does and returns what sendMessageToNativeCode returned. */
    String send(String name, String json, int callbackId) {
        return ((MainActivity.AndroidJavascriptInterface) shadowOf(webView).getJavascriptInterface("AJSI"))
                .sendMessageToNativeCode(name, json, callbackId);
    }

    /** The last url the WebView loaded after the main looper ran for the given time. */
    String loadedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePageWithJavaScriptAndTheBridge() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AJSI"));
        assertNull(shadowOf(webView).getJavascriptInterface("AJSI_Tablet"));
        try (InputStream page = activity.getAssets().open("android.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("AJSI.sendMessageToNativeCode("));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletAlsoRegistersTheBridgeAsTablet() {
        assertNotNull(shadowOf(webView).getJavascriptInterface("AJSI_Tablet"));
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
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
        assertEquals(PAGE, loadedAfter(499));
        assertEquals("javascript:webkit_callback(3,'ready');", loadedAfter(1));
    }
}
