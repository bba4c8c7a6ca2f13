/*
 * Hosts the single WebView that shows the document site. It wires the WebView to Bridge, a
 * navigation client, Chrome for file picking and BackCb for back presses. It starts with screen
 * capture blocked, loads the site without cache, and asks Updater for updates at creation and on
 * every resume. Install results arriving in intents are passed to Updater. On destroy it asks the
 * page to lock, then clears the WebView's cache and history.
 */
package kr.renvotia.docs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {
    static final String HOST = "docs.example";
    static final String URL = "https://" + HOST + "/imja/";
    WebView web;
    /**
     * Pending file chooser callback. Chrome sets it; onActivityResult answers it once and then
     * clears it.
     */
    ValueCallback<Uri[]> fileCb;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE); // 화면 캡처/최근앱 썸네일 차단
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages always come from the network, not from the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setSaveFormData(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " ImjaDocsApp/1.3.0");
        // The page reaches Bridge's methods as window.ImjaAndroid.
        web.addJavascriptInterface(new Bridge(this), "ImjaAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome(this));
        web.loadUrl(URL);
        // An install result in the launch intent is handled here; later ones arrive through
        // onNewIntent.
        Updater.onResult(this, getIntent());
        Updater.check(this, true);   // 업데이트 확인
    }

    @Override
    protected void onNewIntent(Intent i) {   // 설치 결과 intent 처리
        super.onNewIntent(i);
        Updater.onResult(this, i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Updater.resume(this);
        Updater.check(this, false);  // 복귀 시에도 업데이트 확인
    }

    @Override
    protected void onPause() {
        super.onPause();
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == 7 && fileCb != null) {
            Uri[] result = null;
            if (res == RESULT_OK && data != null) {
                // Multiple selections arrive as ClipData, a single selection in getData. A
                // cancelled or empty result sends null, telling the WebView that nothing was
                // chosen.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    result = new Uri[n];
                    for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    result = new Uri[]{ data.getData() };
                }
            }
            fileCb.onReceiveValue(result);
            fileCb = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The script yields 1 only when the page's imjaBack handled the press. BackCb reads that
        // string and otherwise goes back in history or finishes.
        web.evaluateJavascript("(window.imjaBack && window.imjaBack()) ? 1 : 0",
            new BackCb(this));
    }

    @Override
    protected void onDestroy() {
        try {   // 종료 시 페이지 잠금 + 웹 잔존물(기록/캐시) 제거 + WebView 해제 — best-effort
            web.evaluateJavascript("window.imjaLock && window.imjaLock('')", null);
            web.clearCache(true); web.clearHistory();
            CookieManager.getInstance().flush();
            web.destroy();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
