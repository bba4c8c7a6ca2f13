/*
 * Brings an update step back to the UI thread, where the activity's state can be checked and a
 * toast shown. The download branch hands off to Updater.download; the other branch clears
 * Updater.busy itself.
 */
package kr.renvotia.docs;

import android.app.Activity;
import android.widget.Toast;

public class UpdUi implements Runnable {
    final Activity activity; final int what; final String url, sha;
    UpdUi(Activity a, int w, String u, String s) { activity = a; what = w; url = u; sha = s; }
    @Override
    public void run() {
        if (what == 1) {   // what: 1=새 버전 다운로드 시작, 2=다운로드 실패 알림
            // A finishing activity gets no download, and the busy flag is released so a later
            // check can run.
            if (activity.isFinishing()) { Updater.busy = false; return; }  // 종료 중이면 중단
            Updater.download(activity, url, sha);
        } else {
            Updater.busy = false;
            Toast.makeText(activity, "업데이트 내려받기 실패: 인터넷 연결을 확인해 주세요",
                Toast.LENGTH_LONG).show();
        }
    }
}
