/*
 * Exposes native features to the page through the WebView's JavaScript interface. It saves files
 * to Downloads and keeps a re-login token, encrypted with a keystore AES key, in private
 * preferences. It also toggles capture blocking and manages a biometric EC signing key. bioNewKey
 * creates that key and returns its public half. bioSign later signs with it through BioTask, and
 * the answer arrives asynchronously through imjaBioDone instead of as a return value. Methods that
 * return strings catch their exceptions and answer with a fallback such as "", "0" or a failure
 * message.
 */
package kr.renvotia.docs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Bridge {
    final MainActivity activity;
    Bridge(MainActivity a) { activity = a; }

    @JavascriptInterface
    public String saveFile(String filename, String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // Characters that are not allowed in file names become underscores, so a/b:c.jpg is
            // saved as a_b_c.jpg.
            String name = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                // Only names ending in .zip get the zip type; every other name is labelled
                // image/jpeg.
                cv.put(MediaStore.Downloads.MIME_TYPE, name.endsWith(".zip") ? "application/zip" : "image/jpeg");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/신분증");
                // From API 29 the file goes through MediaStore into the shared Downloads
                // collection. insert returns null when the row cannot be created.
                Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "저장 실패";
                OutputStream os = activity.getContentResolver().openOutputStream(uri);
                try { os.write(data); } finally { os.close(); }
            } else {
                // Before API 29 the file goes into the app's own external Downloads directory. An
                // existing file with the same name is overwritten.
                File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "신분증");
                dir.mkdirs();
                FileOutputStream f = new FileOutputStream(new File(dir, name));
                try { f.write(data); } finally { f.close(); }
            }
            return "ok";
        } catch (Exception e) { return "저장 실패: " + e.getMessage(); }
    }

    // ── 재로그인 토큰: Keystore 키로 암호화해 app-private prefs 에 저장
    static final String RT_KEY_ALIAS = "imja_rt_key";

    /**
     * Returns the token key stored under RT_KEY_ALIAS. On first use it generates a 256-bit AES key
     * that is restricted to GCM without padding; later calls reuse the stored entry.
     */
    SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(RT_KEY_ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(RT_KEY_ALIAS, null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(RT_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build()); // 사용자 인증 미요구
        return kg.generateKey();
    }
    /**
     * Private preferences file shared by saveRt, getRt and clearRt, which keep the token under the
     * key rt.
     */
    SharedPreferences prefs() { return activity.getSharedPreferences("imja", Context.MODE_PRIVATE); }

    @JavascriptInterface
    public String saveRt(String token) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the keystore cipher picks a fresh random one, which getIV
            // reads back below.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(token.getBytes("UTF-8"));
            // Stored as "Base64 IV:Base64 ciphertext". The colon can split the two parts because
            // Base64 output contains no colon.
            prefs().edit().putString("rt", Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
            return "ok";
        } catch (Exception e) { return "저장 실패"; }
    }
    @JavascriptInterface
    public String getRt() {
        try {
            String s = prefs().getString("rt", "");
            if (s.isEmpty()) return "";
            // p[0] is the IV and p[1] is the ciphertext with its tag. doFinal checks the 128-bit
            // GCM tag, so an altered value, or one made with another key, throws.
            String[] p = s.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            prefs().edit().remove("rt").apply();   // 복호화 불가 → 폐기
            return "";
        }
    }
    @JavascriptInterface
    public void clearRt() { prefs().edit().remove("rt").apply(); }

    // 화면 캡처 차단(FLAG_SECURE) 켜기/끄기
    @JavascriptInterface
    public void setSecure(final boolean on) { activity.runOnUiThread(new SecureTask(activity, on)); }

    // ── 생체인증(BiometricPrompt) + Keystore 서명 ──
    @JavascriptInterface
    public String bioCan() { // 사용 가능하면 "1", 아니거나 오류면 "0"
        // BiometricPrompt exists from API 28, so older devices report "0".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "0";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the check asks for strong biometrics, the same authenticator class
                // that BioTask requests.
                BiometricManager bm = activity.getSystemService(BiometricManager.class);
                return (bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS) ? "1" : "0";
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                BiometricManager bm = activity.getSystemService(BiometricManager.class);
                // On API 29 canAuthenticate takes no argument and checks the device's default
                // biometric class.
                return (bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) ? "1" : "0";
            }
            // API 28: FingerprintManager
            FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
            return (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) ? "1" : "0";
        } catch (Throwable e) { return "0"; }
    }
    @JavascriptInterface
    public String bioNewKey() { // 기존 키 삭제 → 새 EC 키(생체인증 전용). 공개키 SPKI Base64 반환
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Calling this again replaces the key, and any public key returned earlier stops
            // matching new signatures.
            if (ks.containsAlias(BIO_KEY_ALIAS)) ks.deleteEntry(BIO_KEY_ALIAS);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // The key uses P-256 with SHA-256 to match the SHA256withECDSA signer that BioTask
            // creates.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(BIO_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)                 // 사용자 인증 필요
                .setInvalidatedByBiometricEnrollment(true);          // 지문 추가/변경 시 키 무효화
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG); // 매번 생체인증
            }
            kpg.initialize(spec.build());
            // getEncoded returns the X.509 SubjectPublicKeyInfo bytes. Any failure returns an
            // empty string.
            return Base64.encodeToString(kpg.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Throwable e) { return ""; }
    }
    /**
     * The same alias as BioTask.BIO_KEY_ALIAS; the two must stay equal, or signing will find no
     * key.
     */
    static final String BIO_KEY_ALIAS = "imja_bio_key";
    @JavascriptInterface
    public void bioSign(String challenge, String tag) { // 네이티브 프롬프트 → 서명 → tag 콜백
        // String.valueOf turns a null argument into the text "null", so BioTask never holds null.
        // BioTask then builds and shows the prompt on the UI thread.
        activity.runOnUiThread(new BioTask(activity, String.valueOf(challenge), String.valueOf(tag)));
    }
    @JavascriptInterface
    public void bioClear() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(BIO_KEY_ALIAS)) ks.deleteEntry(BIO_KEY_ALIAS);
        } catch (Throwable e) {}
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }
}
