/*
 * Tests the Bridge's token storage and its biometric EC signing against the in-memory
 * AndroidKeyStore from PhoneKeyStore, which is installed empty before each activity is built.
 * bioSign returns nothing useful itself: it opens a BiometricPrompt, and the outcome reaches the
 * page as a window.imjaBioDone call with the tag, a success flag and either a Base64 signature or
 * a reason word. page() reads that call back as the WebView's last evaluated script.
 */
package kr.renvotia.docs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeysTest.Prompt.class)
public class KeysTest {
    // Robolectric 의 프롬프트에 BioTask 가 넘긴 CryptoObject 와 콜백을 붙잡아 둔다
    @Implements(BiometricPrompt.class)
    public static class Prompt extends ShadowBiometricPrompt {
        /**
         * Static so the test body can reach what the latest authenticate call captured; each new
         * bioSign overwrites them.
         */
        static BiometricPrompt.CryptoObject crypto; static BiometricPrompt.AuthenticationCallback cb;
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e,
                                    BiometricPrompt.AuthenticationCallback callback) {
            crypto = c; cb = callback;
            super.authenticate(c, s, e, callback);
        }
    }

    MainActivity a; Bridge b;

    @Before
    public void start() {
        PhoneKeyStore.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = (Bridge) shadowOf(a.web).getJavascriptInterface("ImjaAndroid");
    }

    String page() { return shadowOf(a.web).getLastEvaluatedJavascript(); }
    /**
     * The expected script for tag "t"; sig is the signature on success or a reason such as cancel,
     * fail or nokey.
     */
    String done(boolean ok, String sig) { return "window.imjaBioDone && window.imjaBioDone(\"t\"," + ok + ",\"" + sig + "\")"; }

    @Test
    public void tokenRoundTripsAndBadValueIsDropped() {
        assertEquals("ok", b.saveRt("재로그인-토큰.abc"));
        // The stored preference must differ from the token, yet getRt gives the original back, so
        // saveRt stores it transformed.
        assertNotEquals("재로그인-토큰.abc", a.getSharedPreferences("imja", 0).getString("rt", ""));
        assertEquals("재로그인-토큰.abc", b.getRt());
        b.clearRt();
        assertEquals("", b.getRt());
        // A value put into the preference directly, not written by saveRt, reads back as empty and
        // the rt key is removed.
        a.getSharedPreferences("imja", 0).edit().putString("rt", "AAAAAAAAAAAAAAAA:AAAA").apply();
        assertEquals("", b.getRt());
        assertFalse(a.getSharedPreferences("imja", 0).contains("rt"));
    }

    @Test
    public void newKeyGivesFreshEcPublicKey() throws Exception {
        // bioNewKey returns the public key as Base64 X.509 bytes, and a second call gives a
        // different key, so each call makes a new pair.
        String k1 = b.bioNewKey(), k2 = b.bioNewKey();
        assertEquals("EC", publicKey(k1).getAlgorithm());
        assertNotEquals(k1, k2);
    }

    PublicKey publicKey(String b64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)));
    }

    @Test
    public void signatureVerifiesAndIsSentOnce() throws Exception {
        PublicKey pub = publicKey(b.bioNewKey());
        b.bioSign("도전-123", "t");
        assertEquals("비밀번호로", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
        // Completes authentication by hand through the captured callback, handing back the
        // CryptoObject the bridge supplied.
        Prompt.cb.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(Prompt.crypto, 1));
        String js = page();
        assertTrue(js, js.startsWith("window.imjaBioDone && window.imjaBioDone(\"t\",true,\""));
        // The signature is the last quoted argument: it starts after the final ," and stops before
        // the closing ").
        String sig = js.substring(js.lastIndexOf(",\"") + 2, js.length() - 2);
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pub);
        v.update("도전-123".getBytes("UTF-8"));
        assertTrue(v.verify(Base64.decode(sig, Base64.NO_WRAP)));
        // A later error on the same prompt must not call the page again, so the last script stays
        // the success call.
        Prompt.cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
        assertEquals(js, page());
    }

    String fail(int code) {
        b.bioSign("c", "t");
        // Each call opens a new prompt and fails it with the given code; idling the main looper
        // lets queued main-thread work run before the script is read.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "x");
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }

    @Test
    public void errorsAndNegativeButtonAnswerCancelOrFail() {
        b.bioNewKey();
        assertEquals(done(false, "cancel"), fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED));
        assertEquals(done(false, "cancel"), fail(BiometricPrompt.BIOMETRIC_ERROR_CANCELED));
        // User and system cancellation both report cancel, while lockout reports fail.
        assertEquals(done(false, "fail"), fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT));
        b.bioSign("c", "t");
        // Reaches the prompt's negative-button listener through private fields and presses it;
        // that too reports cancel.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(button, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(done(false, "cancel"), page());
    }

    @Test
    public void noKeyBeforeNewKeyAndAfterClear() {
        b.bioSign("c", "t");
        // With no key made yet bioSign reports nokey at once, and bioClear returns it to that
        // state.
        assertEquals(done(false, "nokey"), page());
        b.bioNewKey();
        b.bioClear();
        a.web.evaluateJavascript("reset", null);   // 앞의 "nokey" 와 구별
        b.bioSign("c", "t");
        assertEquals(done(false, "nokey"), page());
    }
}
