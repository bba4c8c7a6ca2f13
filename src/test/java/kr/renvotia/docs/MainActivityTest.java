/*
 * Checks MainActivity's start state, its file chooser round trip, back handling that asks the page
 * first, and locking when the activity goes away. choose opens a chooser through the Chrome client
 * and pick answers the started intent with a result. Every array or null the activity hands back
 * is appended to got in order, so got.get(n) is the answer to the nth chooser.
 */
package kr.renvotia.docs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> c; MainActivity a; ShadowWebView w;
    final List<Uri[]> got = new ArrayList<>();

    @Before
    public void start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get(); w = shadowOf(a.web);
    }

    @Test
    public void startShowsSecureWebView() {
        assertEquals("https://docs.example/imja/", w.getLastLoadedUrl());
        // The user agent ends with the app name and version 1.3.0, and FLAG_SECURE is on from the
        // start.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" ImjaDocsApp/1.3.0"));
        assertNotEquals(0, a.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE);
        assertTrue(w.getJavascriptInterface("ImjaAndroid") instanceof Bridge);
        assertTrue(w.getWebViewClient() instanceof Client);
        assertTrue(w.getWebChromeClient() instanceof Chrome);
    }

    boolean choose() {
        return w.getWebChromeClient().onShowFileChooser(a.web, got::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
    }

    void pick(int res, Intent data) {
        ShadowActivity s = shadowOf(a);
        Intent sent = s.getNextStartedActivityForResult().intent;
        s.receiveResult(sent, res, data);
    }

    @Test
    public void fileChooserHandsPickedUris() {
        Uri one = Uri.parse("content://x/1"), two = Uri.parse("content://x/2");
        assertTrue(choose());
        // The chooser intent is started with request code 7; pick then answers that same intent.
        assertEquals(7, shadowOf(a).peekNextStartedActivityForResult().requestCode);
        pick(Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, got.get(0));
        choose();
        Intent many = new Intent();
        // Several picks arrive as ClipData items instead of setData, and both come back in their
        // order.
        many.setClipData(new ClipData("f", new String[]{"*/*"}, new ClipData.Item(one)));
        many.getClipData().addItem(new ClipData.Item(two));
        pick(Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{one, two}, got.get(1));
        choose();
        pick(Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the callback, with null.
        assertNull(got.get(2));
        choose(); choose();   // 두 번째 선택창 → 첫 콜백에 null
        assertNull(got.get(3));
    }

    void back(String pageAnswer) {
        // Back evaluates script in the page and decides in its callback, so the page's reply is
        // handed in by hand here.
        a.onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksPageThenHistoryThenFinishes() {
        // A reply of "1" means the page took the back press, so history is untouched and the
        // activity stays; with "0" it goes back if it can, else finishes.
        back("1");
        assertEquals(0, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(true);
        back("0");
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(false);
        back("0");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseAndCloseLockPage() {
        // After pause, stop and destroy the lock call is the last script, and the WebView's cache
        // and history are cleared.
        c.pause().stop().destroy();
        assertEquals("window.imjaLock && window.imjaLock('')", w.getLastEvaluatedJavascript());
        assertTrue(w.wasClearCacheCalled());
        assertTrue(w.wasClearHistoryCalled());
    }
}
