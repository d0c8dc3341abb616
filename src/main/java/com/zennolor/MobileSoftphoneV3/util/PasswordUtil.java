/*
 * Keeps a random secret per prefix in the default SharedPreferences, encrypted with a Cryptore AES
 * key whose alias is the prefix. The ciphertext and IV are stored Base64-encoded under prefix +
 * "_key" and prefix + "_iv". getPassword decrypts the stored value, or, the first time a prefix is
 * seen, creates, encrypts and saves a new one through createPassword. Any failure yields an empty
 * string.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.kazakago.cryptore.CipherAlgorithm;
import com.kazakago.cryptore.Cryptore;
import com.kazakago.cryptore.DecryptResult;
import com.kazakago.cryptore.EncryptResult;

import java.util.UUID;

public class PasswordUtil {
    /**
     * The same alias must be used to encrypt and decrypt, or the stored ciphertext cannot be read
     * back.
     */
    Cryptore getCryptore(String alias) throws Exception {
        return new Cryptore.Builder(alias,
                CipherAlgorithm.AES)
                .build();
    }

    /**
     * Creates a secret only when no key is stored yet, and returns "" otherwise. getPassword calls
     * it only in the empty case.
     */
    String createPassword(Context context, String prefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cipher_key = preferences.getString(prefix + "_key", "");
        if (cipher_key.isEmpty()) {
            try {
                // A random UUID string, 36 characters, is the secret itself.
                String password = UUID.randomUUID().toString();
                // Uses the platform default charset, the same one new String uses when decrypting
                // in getPassword.
                byte[] plain_text = password.getBytes();
                EncryptResult result = getCryptore(prefix).encrypt(plain_text);
                String encrypted_key = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
                // The IV is stored next to the ciphertext because decrypt needs both.
                String init_vect = Base64.encodeToString(result.getCipherIV(), Base64.NO_WRAP);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(prefix + "_key", encrypted_key);
                edit.putString(prefix + "_iv", init_vect);
                // commit writes synchronously, so both values are saved before the password is
                // returned.
                edit.commit();
                return password;
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "createPassword: ", e);
            }
            // On failure nothing may have been saved, so the next getPassword call tries to create
            // the secret again.
            return "";

        }
        return "";
    }

    public String getPassword(Context context, String prefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String scrambled = preferences.getString(prefix + "_key", "");
        String scrambledIV = preferences.getString(prefix + "_iv", "");
        // Only the key is checked. A stored key with a missing IV goes to decryption and fails
        // there.
        if (scrambled.isEmpty()) {
            return createPassword(context, prefix);

        } else {
            try {
                byte[] encrypted_bytes = Base64.decode(scrambled, Base64.NO_WRAP);
                byte[] init_vector_bytes = Base64.decode(scrambledIV, Base64.NO_WRAP);
                DecryptResult result = getCryptore(prefix).decrypt(encrypted_bytes, init_vector_bytes);
                String password = new String(result.getBytes());
                return password;

            } catch (Exception e) {
                // A decryption failure returns "" and leaves the stored values in place, so each
                // later call fails the same way.
                Log.e(this.getClass().getSimpleName(), "getPassword: ", e);
            }

        }
        return "";
    }
}
