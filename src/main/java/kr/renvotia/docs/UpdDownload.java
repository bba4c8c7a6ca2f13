/*
 * Downloads the update APK into the cache directory while hashing it, and checks the SHA-256 when
 * an expected value is given. It then streams the file into a PackageInstaller session for this
 * package and commits it. The install result returns later to MainActivity through a PendingIntent
 * with the INSTALL action. Success clears Updater.busy directly. A failure abandons any open
 * session and hands off to UpdUi, which clears the flag and shows a toast.
 */
package kr.renvotia.docs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class UpdDownload implements Runnable {
    final Activity activity; final String url, sha;
    UpdDownload(Activity a, String u, String s) { activity = a; url = u; sha = s; }
    @Override
    public void run() {
        PackageInstaller.Session s = null;
        try {
            File apk = new File(activity.getCacheDir(), "update.apk");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The timestamp query avoids cached copies. Timeouts are 15 s to connect and 60 s per
            // read.
            HttpURLConnection c = (HttpURLConnection) new URL(url + "?_=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setUseCaches(false);
            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[16384]; int n;
                // The digest sees exactly the bytes that are written, so the hash describes the
                // stored file.
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); md.update(buf, 0, n); }
            } finally { in.close(); out.close(); }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, turning the 32-byte hash into 64
            // characters that can be compared with the lowercased expected value.
            for (byte x : md.digest()) hex.append(String.format("%02x", x));
            if (sha.length() > 0 && !sha.equals(hex.toString())) throw new Exception("sha");
            PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(activity.getPackageName());
            s = pi.openSession(pi.createSession(p));
            // The declared length is the downloaded file's size. fsync flushes the written bytes
            // before the session is committed.
            OutputStream os = s.openWrite("base.apk", 0, apk.length());
            InputStream is = new FileInputStream(apk);
            try {
                byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                s.fsync(os);
            } finally { is.close(); os.close(); }
            Intent cb = new Intent(activity, MainActivity.class)
                .setAction("kr.renvotia.docs.INSTALL").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // 설치 결과는 MainActivity 로 전달됨
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            s.commit(PendingIntent.getActivity(activity, 77, cb, fl).getIntentSender());
            s.close();
            Updater.busy = false;
        } catch (Exception e) {
            try { if (s != null) s.abandon(); } catch (Exception ignored) {}   // 남은 설치 세션 폐기
            activity.runOnUiThread(new UpdUi(activity, 2, null, null));   // 사용자에게 실패 고지
        }
    }
}
