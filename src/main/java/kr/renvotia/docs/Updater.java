/*
 * Checks for app updates, starts APK downloads and handles installer results. check limits
 * automatic checks with a "last" timestamp in the "u" preferences and a static busy flag, then
 * runs UpdCheck on a background thread. download needs permission to install packages; without it,
 * download saves the URL and hash in pendingUrl/pendingSha and opens the settings screen, and
 * resume continues once permission is granted. onResult handles the installer's result intent.
 */
package kr.renvotia.docs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 앱 업데이트 확인, 새 APK 다운로드 시작, 설치 결과 처리.
public class Updater {

    static final String VER_URL =
        "https://docs.example/imja-apk-version.json";

    /**
     * Set by check before the worker starts, and cleared in download when permission is missing;
     * while set, check returns at once.
     */
    static boolean busy;
    // 설치 권한을 얻으러 설정 화면에 보냈다가 돌아오면 이어서 다운로드할 정보.
    static String pendingUrl, pendingSha;

    // 설치 권한을 얻고 돌아왔을 때 호출 — 대기 중인 다운로드를 이어간다.
    static void resume(Activity a) {
        // Pending data stays when permission is still missing, so a later resume can retry.
        if (pendingUrl == null || !a.getPackageManager().canRequestPackageInstalls()) return;
        String url = pendingUrl, sha = pendingSha;
        pendingUrl = pendingSha = null;
        download(a, url, sha);
    }

    // 자동 확인은 6시간에 1회까지. 수동은 즉시.
    static void check(Activity a, boolean userTriggered) {
        SharedPreferences p = a.getSharedPreferences("u", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (busy) return;
        // The limit is 6×60×60×1000 = 21,600,000 ms, so an automatic call five hours after "last"
        // returns here; the long literal keeps the product in long.
        if (!userTriggered && now - p.getLong("last", 0) < 6L * 60 * 60 * 1000) return;
        busy = true;
        // Stored before the check runs, so a failed check still counts toward the window.
        p.edit().putLong("last", now).apply();
        new Thread(new UpdCheck(a)).start();
    }

    // URL의 응답 본문을 전부 바이트로 읽어 온다.
    static byte[] get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setUseCaches(false);
        InputStream is = c.getInputStream();
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        } finally {
            is.close();
        }
    }

    // --- 새 버전 다운로드 시작 ---
    static void download(Activity a, String url, String sha) {
        // 설치 권한 선확인 — 없으면 다운로드부터 받지 말고 즉시 설정 화면.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            pendingUrl = url; pendingSha = sha;
            // No download thread starts here, so the flag is cleared to let a later check run.
            busy = false;
            Toast.makeText(a,
                "새 버전을 설치하려면 '이 출처 허용'을 한 번만 켜 주세요.",
                Toast.LENGTH_LONG).show();
            try {
                a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        Toast.makeText(a, "임자 서류함 새 버전을 내려받는 중이에요…", Toast.LENGTH_SHORT).show();
        // 네트워크 작업은 메인 스레드 밖에서.
        new Thread(new UpdDownload(a, url, sha)).start();
    }

    // 설치 세션의 결과 처리.
    static void onResult(Activity ctx, Intent result) {
        if (result == null || !"kr.renvotia.docs.INSTALL".equals(result.getAction())) return;
        // -999 marks an intent with no status extra.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 사용자 확인이 필요하면 시스템이 준 확인 화면을 띄운다.
            Intent next = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (next != null) {
                try { ctx.startActivity(next); } catch (Exception ignored) {}
            }
            return;
        }
        // Success and a missing status leave "last" unchanged.
        if (status != PackageInstaller.STATUS_SUCCESS && status != -999) {
            // 설치 실패 — 마지막 확인 시각을 지워 다음 확인 때 바로 다시 시도한다.
            ctx.getSharedPreferences("u", Context.MODE_PRIVATE).edit().putLong("last", 0).apply();
        }
    }
}
