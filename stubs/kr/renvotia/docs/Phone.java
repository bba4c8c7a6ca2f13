/*
 * 폰 대역(stand-in): 실제 기기 대신 Robolectric 이 런처 intent 로 MainActivity 를 띄우고
 * 생성→시작→재개→일시정지→종료를 거치며 사람이 보게 될 것을 출력한다.
 * 폰의 키스토어(PhoneKeyStore)를 등록하고, docs.example 대역(DocsServer)에 새 버전을 올려 업데이트 흐름도 보인다.
 * 시작: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
package kr.renvotia.docs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.WindowManager.LayoutParams;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    // 백그라운드 작업이 끝나 UI 스레드로 넘어올 때까지 (최대 10초)
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String hex(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void run() throws Exception {
        PhoneKeyStore.install();   // 폰의 키스토어
        File www = new File("target/phone-www");
        www.mkdirs();
        byte[] apk = ("임자 서류함 1.4.0 " + System.currentTimeMillis()).getBytes("UTF-8");
        Files.write(new File(www, "imja-14.apk").toPath(), apk);
        Files.write(new File(www, "imja-apk-version.json").toPath(),
            ("{\"versionCode\":14,\"url\":\"imja-14.apk\",\"sha256\":\"" + hex(apk) + "\"}").getBytes("UTF-8"));
        DocsServer server = new DocsServer(www);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("kr.renvotia.docs", MainActivity.class.getName());
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity a = c.get();
            ShadowWebView w = shadowOf(a.web);
            System.out.println("URL: " + w.getLastLoadedUrl());
            System.out.println("UA: " + a.web.getSettings().getUserAgentString());
            System.out.println("FLAG_SECURE: " + ((a.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE) != 0));
            System.out.println("ImjaAndroid: " + w.getJavascriptInterface("ImjaAndroid").getClass().getName());

            settle(() -> !Updater.busy);
            System.out.println("업데이트 확인 → 토스트: " + ShadowToast.getTextOfLatestToast());
            Intent perm = shadowOf(app).getNextStartedActivity();
            System.out.println("설정 화면: " + perm.getAction() + " " + perm.getData());

            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);   // 사용자가 '이 출처 허용'
            c.pause().resume();
            System.out.println("복귀 → 토스트: " + ShadowToast.getTextOfLatestToast());
            settle(() -> shadowOf(app).peekNextStartedActivity() != null);
            for (PackageInstaller.SessionInfo s : a.getPackageManager().getPackageInstaller().getAllSessions())
                System.out.println("설치 세션 " + s.getSessionId() + ": " + s.getAppPackageName() + " (" + apk.length + " 바이트)");
            Intent result = shadowOf(app).getNextStartedActivity();
            System.out.println("설치 결과: " + result.getAction() + " status="
                + result.getIntExtra(PackageInstaller.EXTRA_STATUS, -999));
            c.newIntent(result);
            System.out.println("onResult 뒤 last: " + a.getSharedPreferences("u", 0).getLong("last", 0));

            c.pause().stop().destroy();
            System.out.println("종료 시 JS: " + w.getLastEvaluatedJavascript());
        } finally { server.stop(); }
    }
}
