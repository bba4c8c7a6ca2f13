/*
 * Fetches the version file, compares its versionCode with the installed one, and resolves the
 * download address. Only an https address on the app's own host is passed to UpdUi for download.
 * Every other outcome, errors included, clears Updater.busy and stops without telling the user.
 */
package kr.renvotia.docs;

import android.app.Activity;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

public class UpdCheck implements Runnable {
    final Activity activity;
    UpdCheck(Activity a) { activity = a; }
    @Override
    public void run() {
        try {
            byte[] b = Updater.get(
                Updater.VER_URL + "?_=" + System.currentTimeMillis());
            JSONObject v = new JSONObject(new String(b, "UTF-8"));
            int code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // An equal code counts as current: a remote 12 against an installed 12 stops here.
            if (v.getInt("versionCode") <= code) { Updater.busy = false; return; }
            // url 은 버전 파일 주소 기준 상대경로도 허용
            String url = new URL(new URL(Updater.VER_URL),
                v.getString("url")).toString();
            // A missing sha256 becomes an empty string, which UpdDownload takes as no hash to
            // compare.
            String sha = v.optString("sha256", "").toLowerCase();
            Uri u = Uri.parse(url);
            if (!"https".equals(u.getScheme()) || !MainActivity.HOST.equals(u.getHost())) {
                Updater.busy = false; return;   // 출처 벗어남 → 설치 X (무음 실패)
            }
            activity.runOnUiThread(new UpdUi(activity, 1, url, sha));   // UI 스레드에서 다운로드 시작
        } catch (Throwable e) { Updater.busy = false; }   // 조용한 실패
    }
}
