/*
 * Runs one fingerprint signing request on the UI thread. It loads the EC key from the Android
 * keystore, prepares a SHA256withECDSA signer, and shows a BiometricPrompt. The prompt's
 * callbacks, BioCb and BioNeg, either sign the challenge or report a refusal. Results reach the
 * page through done, which passes the request tag back to the page's imjaBioDone function.
 */
package kr.renvotia.docs;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;

public class BioTask implements Runnable {
    static final String BIO_KEY_ALIAS = "imja_bio_key";
    /**
     * sent makes done deliver only the first result of a request; later calls are dropped.
     */
    final MainActivity activity; final String challenge, tag; boolean sent;
    BioTask(MainActivity a, String c, String t) { activity = a; challenge = c; tag = t; }
    void done(boolean ok, String sig) { // 한 번만, UI 스레드로 웹에 결과
        if (sent) return; sent = true;
        // tag and sig are JSON-quoted so they become valid JavaScript string literals. For
        // example, tag a, ok false and sig cancel produce imjaBioDone("a",false,"cancel").
        String js = "window.imjaBioDone && window.imjaBioDone(" + JSONObject.quote(tag) + "," + ok + "," + JSONObject.quote(sig) + ")";
        activity.runOnUiThread(new BioJs(activity, js));
    }
    @Override
    public void run() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { done(false, "fail"); return; }
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey pk = (PrivateKey) ks.getKey(BIO_KEY_ALIAS, null);
            if (pk == null) { done(false, "nokey"); return; }
            Signature sig = Signature.getInstance("SHA256withECDSA");
            try { sig.initSign(pk); }
            catch (KeyPermanentlyInvalidatedException inv) {
                try { ks.deleteEntry(BIO_KEY_ALIAS); } catch (Exception ignored) {}
                done(false, "invalid"); return;
            }
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
                .setTitle("서류 펼치기")
                .setSubtitle("지문으로 확인해 주세요")
                .setNegativeButton("비밀번호로", activity.getMainExecutor(), new BioNeg(this));
            // Below API 30 the prompt keeps its default authenticators.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            b.build().authenticate(new BiometricPrompt.CryptoObject(sig), new CancellationSignal(),
                activity.getMainExecutor(), new BioCb(this));
        } catch (Throwable e) { done(false, "fail"); }
    }
}
