// Stand-in for the Cryptore library (com.kazakago.cryptore), which wraps the device key store.
// Here the key store is a map in this process: real AES/CBC, one random key per alias, kept for the
// life of the process.
package com.kazakago.cryptore;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Cryptore {
    private static final Map<String, SecretKey> KEYS = new HashMap<>();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKey key;

    private Cryptore(SecretKey key) {
        this.key = key;
    }

    public EncryptResult encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return new EncryptResult(cipher.doFinal(plain), iv);
    }

    public DecryptResult decrypt(byte[] encrypted, byte[] cipherIV) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherIV));
        return new DecryptResult(cipher.doFinal(encrypted));
    }

    public static class Builder {
        private final String alias;

        /**
         * The algorithm is ignored here, so every alias gets an AES key; the library chooses the
         * key type, RSA or AES, from this argument.
         */
        public Builder(String alias, CipherAlgorithm algorithm) {
            this.alias = alias;
        }

        public Cryptore build() throws Exception {
            synchronized (KEYS) {
                SecretKey key = KEYS.get(alias);
                if (key == null) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    key = generator.generateKey();
                    KEYS.put(alias, key);
                }
                return new Cryptore(key);
            }
        }
    }
}
