/*
 * 폰 키스토어 대역(stand-in): Robolectric 에 없는 "AndroidKeyStore" 제공자.
 * 앱이 부르는 것만 — KeyStore(load, containsAlias, getEntry, getKey, deleteEntry),
 * KeyGenerator "AES", KeyPairGenerator "EC". 키는 JDK 로 진짜 만들고 메모리에만 둔다.
 * Phone 과 테스트가 샌드박스 안에서 install() 로 등록한다(옛 것은 먼저 지움).
 */
package kr.renvotia.docs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class PhoneKeyStore extends Provider {
    static final Map<String, Key> KEYS = new HashMap<>();   // 별칭 → 키(AES 비밀키 또는 EC 개인키)

    PhoneKeyStore() {
        super("AndroidKeyStore", "1.0", "phone keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    // 새 폰처럼 빈 키스토어로 등록
    static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new PhoneKeyStore());
        KEYS.clear();
    }

    public static class Store extends KeyStoreSpi {
        public void engineLoad(InputStream in, char[] pw) {}
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        /**
         * Only AES secret keys come back as entries; an EC private-key alias gives null here,
         * unlike AndroidKeyStore, which returns a PrivateKeyEntry with its certificate.
         */
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Key k = KEYS.get(alias);
            return k instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) k) : null;
        }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * No certificate is kept, so the EC public key exists only in the KeyPair returned at
         * generation; AndroidKeyStore returns a certificate for a generated pair.
         */
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key k, char[] pw, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] k, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    public static class Aes extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        /**
         * Keys are plain JDK keys held in memory, and the spec's purposes and user-authentication
         * settings are not enforced, unlike AndroidKeyStore.
         */
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize());
                SecretKey k = g.generateKey();
                KEYS.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static class Ec extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;
        public void initialize(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        public void initialize(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(spec.getAlgorithmParameterSpec());   // secp256r1
                KeyPair kp = g.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), kp.getPrivate());
                return kp;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
