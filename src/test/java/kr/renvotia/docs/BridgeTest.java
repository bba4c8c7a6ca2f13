/*
 * Tests the Bridge object that MainActivity exposes to page script as ImjaAndroid, calling its
 * methods directly instead of through JavaScript. Each test builds a fresh activity in start and
 * takes the bridge from the shadow WebView. Results are read back through Robolectric shadows:
 * MediaStore insert rows for saveFile, window flags for setSecure, and a shadow BiometricManager
 * for bioCan.
 */
package kr.renvotia.docs;

import android.content.ContentValues;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager.LayoutParams;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity a; Bridge b;

    @Before
    public void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = (Bridge) shadowOf(a.web).getJavascriptInterface("ImjaAndroid");
    }

    @Test
    public void saveFileWritesDecodedBytesUnderCleanName() throws Exception {
        byte[] data = {1, 2, 3, (byte) 0xff};
        // Each of \ / : * ? " < > | in the name becomes an underscore, giving
        // a_b_c_d_e_f_g_h_i_j.zip, and the data arrives as Base64 without line breaks.
        assertEquals("ok", b.saveFile("a\\b/c:d*e?f\"g<h>i|j.zip", Base64.encodeToString(data, Base64.NO_WRAP)));
        assertEquals("ok", b.saveFile("card.png", "AA=="));
        ShadowContentResolver r = shadowOf(a.getContentResolver());
        ContentValues zip = r.getInsertStatements().get(0).getContentValues();
        assertEquals("a_b_c_d_e_f_g_h_i_j.zip", zip.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/zip", zip.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/신분증", zip.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // The zip is stored as application/zip, while card.png is filed as image/jpeg.
        assertEquals("image/jpeg", r.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        // Reads back the first insert at id 1 to check that the written bytes equal the decoded
        // input, 0xff included.
        try (InputStream in = a.getContentResolver().openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void saveFileFailsOnBadBase64() {
        // A lone Base64 character cannot be decoded, so saveFile returns an error text starting
        // with 저장 실패 instead of throwing.
        assertTrue(b.saveFile("x.jpg", "A").startsWith("저장 실패"));
    }

    @Test
    public void setSecureTogglesFlag() {
        b.setSecure(false);
        // Masking with FLAG_SECURE gives zero when the flag is off and nonzero when it is on.
        assertEquals(0, a.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE);
        b.setSecure(true);
        assertNotEquals(0, a.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE);
    }

    @Test
    public void bioCanFollowsStrongBiometrics() {
        ShadowBiometricManager m = Shadow.extract(a.getSystemService(BiometricManager.class));
        m.setCanAuthenticate(true);
        m.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // bioCan answers the strings "1" or "0", following whether strong biometrics can
        // authenticate.
        assertEquals("1", b.bioCan());
        m.setCanAuthenticate(false);
        assertEquals("0", b.bioCan());
    }

    @Test
    public void versionFromManifest() {
        assertEquals("1.3.0", b.getVersion());
    }
}
