/*
 * Handles the page's answer to a back press. The page gets the first chance, then the WebView's
 * history, and if neither applies the activity closes.
 */
package kr.renvotia.docs;

import android.webkit.ValueCallback;

public class BackCb implements ValueCallback<String> {
    final MainActivity activity;
    BackCb(MainActivity activity) { this.activity = activity; }
    @Override
    public void onReceiveValue(String v) {
        // The script returns "1" only when the page handled the press. Any other value, including
        // "0" or null, falls through to the native handling.
        boolean consumed = "1".equals(v);   // 페이지가 뒤로가기를 처리함
        if (consumed) return;
        if (activity.web != null && activity.web.canGoBack()) activity.web.goBack(); else activity.finish();
    }
}
