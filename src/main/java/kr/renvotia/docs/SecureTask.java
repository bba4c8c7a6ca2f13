/*
 * Adds or clears FLAG_SECURE on the activity window. It is posted to the UI thread by setSecure,
 * and while set it blocks screenshots and recent-app previews.
 */
package kr.renvotia.docs;

import android.view.WindowManager.LayoutParams;

public class SecureTask implements Runnable {
    final MainActivity activity; final boolean on;
    SecureTask(MainActivity activity, boolean on) { this.activity = activity; this.on = on; }
    @Override
    public void run() {
        if (on) activity.getWindow().addFlags(LayoutParams.FLAG_SECURE);
        else activity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
    }
}
