/*
 * Completes a biometric signing request for its BioTask. A successful prompt signs the challenge,
 * and an error reports cancel or fail, both through BioTask.done.
 */
package kr.renvotia.docs;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.security.Signature;

public class BioCb extends BiometricPrompt.AuthenticationCallback {
    final BioTask task;
    BioCb(BioTask task) { this.task = task; }
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { // 성공
        try {
            // The prompt hands back the Signature that BioTask passed in its CryptoObject, now
            // unlocked. The challenge is signed as UTF-8 bytes, and the signature is sent as
            // single-line Base64.
            Signature s = r.getCryptoObject().getSignature();
            s.update(task.challenge.getBytes("UTF-8"));
            task.done(true, Base64.encodeToString(s.sign(), Base64.NO_WRAP));
        } catch (Exception e) { task.done(false, "fail"); }
    }
    @Override
    public void onAuthenticationError(int code, CharSequence msg) {
        boolean cancel = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                      || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;   // 시스템 취소도 포함
        task.done(false, cancel ? "cancel" : "fail");
    }
}
