/*
 * Sends the page's file inputs to the system picker. Any callback still pending is first answered
 * with null so that request ends. The new callback waits on the activity until onActivityResult
 * answers request code 7, or is dropped here if the picker cannot start.
 */
package kr.renvotia.docs;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Chrome extends WebChromeClient {
    final MainActivity activity;
    Chrome(MainActivity a) { activity = a; }
    @Override
    public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
        if (activity.fileCb != null) activity.fileCb.onReceiveValue(null);
        activity.fileCb = cb;
        try { activity.startActivityForResult(p.createIntent(), 7); return true; }
        catch (Exception e) { activity.fileCb = null; return false; }
    }
}
