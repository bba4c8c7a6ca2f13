/*
 * Runs one JavaScript snippet in the activity's WebView, ignoring failures, so that it can be
 * posted to the UI thread.
 */
package kr.renvotia.docs;

public class BioJs implements Runnable {
    final MainActivity activity;
    final String js;
    BioJs(MainActivity activity, String js) { this.activity = activity; this.js = js; }
    @Override
    public void run() { try { activity.web.evaluateJavascript(js, null); } catch (Exception ignored) {} }
}
