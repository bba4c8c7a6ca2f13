/*
 * Tests Updater against DocsServer, which serves a temporary folder holding an APK and, once a
 * test writes it, a version JSON. Launching MainActivity starts a check, and Phone.settle waits
 * until Updater.busy drops. Updater keeps state in statics (busy, pendingUrl, pendingSha) and in
 * the u preferences, where last holds the time of the latest check; serve resets the statics so
 * one test's leftovers do not leak into the next. The Session shadow records what the installer
 * writes, to compare with the served APK.
 */
package kr.renvotia.docs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.Session.class)
public class UpdaterTest {
    // 설치 세션에 쓰인 이름과 바이트를 붙잡아 둔다
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static and shared by all tests, hence cleared in serve; bytes gathers every byte written
         * to a session.
         */
        static String name; static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        @Implementation
        protected OutputStream openWrite(String n, long off, long len) throws IOException {
            name = n;
            return new FilterOutputStream(super.openWrite(n, off, len)) {
                // Overriding write(int) alone suffices, since FilterOutputStream routes its array
                // writes through it one byte at a time.
                @Override public void write(int b) throws IOException { bytes.write(b); super.write(b); }
            };
        }
    }

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final byte[] apk = "새 APK 바이트".getBytes();
    DocsServer server; ActivityController<MainActivity> c; MainActivity a;

    @Before
    public void serve() throws Exception {
        Updater.busy = false; Updater.pendingUrl = Updater.pendingSha = null;
        Session.name = null; Session.bytes.reset();
        // Named imja-14.apk to match the relative url the version files give.
        Files.write(new File(dir.getRoot(), "imja-14.apk").toPath(), apk);
        server = new DocsServer(dir.getRoot());
    }

    @After
    public void stop() { server.stop(); }

    void version(int code, String url, String sha) throws Exception {
        Files.write(new File(dir.getRoot(), "imja-apk-version.json").toPath(),
            ("{\"versionCode\":" + code + ",\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}").getBytes());
    }

    void launch() throws Exception {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        Phone.settle(() -> !Updater.busy);
    }

    SharedPreferences u() { return app.getSharedPreferences("u", 0); }

    @Test
    public void newerVersionWithoutPermissionWaitsForIt() throws Exception {
        version(14, "imja-14.apk", Phone.hex(apk));
        launch();
        assertEquals("https://docs.example/imja-14.apk", Updater.pendingUrl);
        assertEquals(Phone.hex(apk), Updater.pendingSha);
        assertEquals("새 버전을 설치하려면 '이 출처 허용'을 한 번만 켜 주세요.", ShadowToast.getTextOfLatestToast());
        // Without install permission the update waits: a toast asks to allow the source once and
        // the unknown-sources settings screen for this package opens.
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals("package:kr.renvotia.docs", perm.getDataString());
        // Returning while permission is still off keeps the pending update; once granted, the next
        // resume takes it and starts installing.
        c.pause().resume();
        assertNotNull(Updater.pendingUrl);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertNull(Updater.pendingUrl);
        Phone.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The downloaded bytes go into one session file named base.apk, and an intent with the
        // INSTALL action is started afterwards.
        assertEquals("base.apk", Session.name);
        assertArrayEquals(apk, Session.bytes.toByteArray());
        assertEquals("kr.renvotia.docs.INSTALL", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void sameVersionOrForeignUrlDoesNothing() throws Exception {
        launch();   // 버전 파일 없음 → 404, 조용히 끝
        // Three cases that must not install: code 13 is not newer, one url points at another host
        // and one uses plain http; none leaves a pending update or a toast.
        for (String[] v : new String[][]{{"13", "imja-14.apk"}, {"14", "https://evil.example/imja-14.apk"},
                                          {"14", "http://docs.example/imja-14.apk"}}) {
            version(Integer.parseInt(v[0]), v[1], "");
            Updater.check(a, true);
            Phone.settle(() -> !Updater.busy);
            assertNull(v[1], Updater.pendingUrl);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void checkRunsOnceInSixHoursUnlessAskedAndNeverWhileBusy() throws Exception {
        version(13, "imja-14.apk", "");
        launch();
        // Five hours after the last check a non-forced check is skipped, busy blocks even a forced
        // one, and a forced check while idle writes a new last.
        long hour = 60 * 60 * 1000, old = System.currentTimeMillis() - 5 * hour;
        u().edit().putLong("last", old).apply();
        Updater.check(a, false);
        assertEquals(old, u().getLong("last", 0));
        Updater.busy = true;
        Updater.check(a, true);
        assertEquals(old, u().getLong("last", 0));
        Updater.busy = false;
        Updater.check(a, true);
        assertNotEquals(old, u().getLong("last", 0));
        Phone.settle(() -> !Updater.busy);
        // Moving last to seven hours ago lets a non-forced check start, seen as busy turning true.
        u().edit().putLong("last", old - 2 * hour).apply();
        Updater.check(a, false);
        assertTrue(Updater.busy);
        Phone.settle(() -> !Updater.busy);
    }

    @Test
    public void wrongHashInstallsNothing() throws Exception {
        // A sha256 of 00 cannot match, so no installer session is created and the download failure
        // toast shows.
        version(14, "imja-14.apk", "00");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        assertNull(Session.name);
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals("업데이트 내려받기 실패: 인터넷 연결을 확인해 주세요", ShadowToast.getTextOfLatestToast());
    }

    Intent result(String action, int status) {
        return new Intent(action).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void installResultConfirmsOrRetries() throws Exception {
        version(13, "imja-14.apk", "");
        launch();
        long last = u().getLong("last", 0);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirm intent carried in EXTRA_INTENT.
        c.newIntent(result("kr.renvotia.docs.INSTALL", PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        c.newIntent(result("kr.renvotia.docs.INSTALL", PackageInstaller.STATUS_SUCCESS));
        assertEquals(last, u().getLong("last", 0));
        // Success leaves last alone, and a failure under another action is ignored.
        c.newIntent(result("other", PackageInstaller.STATUS_FAILURE));
        assertEquals(last, u().getLong("last", 0));
        c.newIntent(result("kr.renvotia.docs.INSTALL", PackageInstaller.STATUS_FAILURE));
        // A failure under the INSTALL action resets last to 0, so the six-hour wait no longer
        // holds back the next check.
        assertEquals(0, u().getLong("last", -1));
    }
}
