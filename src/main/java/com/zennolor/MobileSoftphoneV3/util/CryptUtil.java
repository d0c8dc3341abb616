/*
 * Encrypts and decrypts strings kept in the default SharedPreferences under a per-value alias,
 * using one of two schemes. The legacy scheme is AES/CBC with a key string and an IV string stored
 * under alias+"_key" and alias+"_iv". encrypt and decrypt use it only while that key entry is
 * non-empty, and otherwise hand off to encryptore and decryptore. Those two use the Cryptore
 * library and keep its IV under the alias name itself. updateCryptedValue moves a value from the
 * first scheme to the second, after which that alias no longer reaches the legacy path. Failures
 * are caught and turned into an empty string.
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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化/複合化クラス
 *
 */
public class CryptUtil {

    public CryptUtil() {
    }

    /**
     * 暗号化のアルゴリズム
     */
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * AES暗号のアルゴリズム名
     */
    private static final String CIPHER = "AES";

    /**
     * RandomなUUIDの作成
     *
     * @return UUID文字列 (先頭16文字)
     */
    private String createRandomUUID() {
        // Keeps the first 16 characters of a random UUID's 36-character text, hyphens included, so
        // "123e4567-e89b-12d3-a456-..." gives "123e4567-e89b-12"; any exception yields null.
        try {
            final char[] data = UUID.randomUUID().toString().toCharArray();
            final char[] r = new char[16];
            System.arraycopy(data, 0, r, 0, 16);
            return new String(r);
        } catch(Exception ex) {
            return null;
        }
    }

    private class Keys {
        String Key;
        String Iv;
        private Keys(String key, String iv) {
            Key = key;
            Iv = iv;
        }
    }

    /**
     * 設定情報から暗号鍵と初期化ベクター取得
     * 存在しない場合は　null が返る
     *
     * @param context コンテキスト
     * @param alias   KeyAlias
     * @return Keys object
     */
    private Keys getKeys(final Context context, final String alias) {
        // Only an empty key entry means "no legacy keys", so an empty or missing IV still produces
        // a Keys object.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = sharedPref.getString(alias + "_key", "");
        final String iv  = sharedPref.getString(alias + "_iv", "");
        if (key.isEmpty()) {
            return null;
        }
        return new Keys(key, iv);
    }

    /**
     * 暗号化
     *
     * @param context   Context
     * @param alias     Key alias
     * @param plainText 暗号化対象の文字列
     * @return 暗号化された文字列
     */
    public String encrypt(final Context context, final String alias, final String plainText) {
        try {
            // Empty input comes back unchanged without any key lookup; a null input throws here,
            // and the catch returns an empty string.
            if (plainText.isEmpty()) {
                return plainText;
            }
            final Keys keys = this.getKeys(context, alias);
            if (keys == null) {
                // With no legacy key the Cryptore path is taken, which also stores a fresh IV
                // under the alias.
                return encryptore(context, alias, plainText);
            }
            // The key string's bytes are the raw AES key, so they must be 16, 24 or 32 bytes, and
            // the IV must be 16 bytes for CBC; any other length makes init throw, which ends in an
            // empty result.
            final SecretKeySpec secretKey = new SecretKeySpec(keys.Key.getBytes(), CIPHER);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(keys.Iv.getBytes());
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            final byte[] bytes = cipher.doFinal(plainText.getBytes("UTF-8"));
            //'\n'を含まないように NO_WRAP 引数を 2 のフラグ値として設定します
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "encrypt: Error", e);
            return "";
        }
    }

    /**
     * 複合
     *
     * @param context    Context
     * @param alias      Key alias
     * @param cipherText 複合化対象の文字列
     * @return 複合化された文字列
     */
    public String decrypt(final Context context, final String alias, final String cipherText) {
        try {
            if (cipherText.isEmpty()) {
                return cipherText;
            }
            final Keys keys = this.getKeys(context, alias);
            if (keys == null) {
                return decryptore(context, alias, cipherText);
            }
            final SecretKeySpec secretKey = new SecretKeySpec(keys.Key.getBytes(), CIPHER);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(keys.Iv.getBytes());
            //'\n'を含まないように NO_WRAP 引数を 2 のフラグ値として設定します
            final byte[] bytes = Base64.decode(cipherText, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "decrypt: Error", e);
            return "";
        }
    }

    /**
     * 暗号化対象の設定値アップデート
     *
     * @param context Context
     */
    public void updateCryptedValues(final Context context) {
        // Migrates the values stored under sip1_password and HASH_KEY; an alias without a legacy
        // key is left untouched.
        updateCryptedValue(context, "ALIAS_sip1_password", "sip1_password");
        updateCryptedValue(context, "ALIAS_HASH_KEY", "HASH_KEY");
    }

    /**
     * 暗号化対象の設定値アップデートの個別処理
     *
     * @param context Context
     * @param alias   Key alias
     * @param key     key
     */
    public void updateCryptedValue(final Context context, final String alias, final String key) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String storedKey = sharedPref.getString(alias + "_key", "");
        final String iv = sharedPref.getString(alias + "_iv", "");
        // The value is decrypted while the legacy key still exists, because decrypt picks the
        // legacy path only while alias+"_key" is present; the key and IV entries are removed only
        // after re-encryption.
        if (!storedKey.isEmpty()) {
            final String text = sharedPref.getString(key, "");
            final String encText = encryptore(context, alias, decrypt(context, alias, text));
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, encText);
            editor.remove(alias + "_key");
            editor.remove(alias + "_iv");
            editor.commit();
        }
    }

    /**
     * A new Cryptore is built on each call with the same fixed alias and AES, so all value aliases
     * share these settings and differ only in the IV stored under each.
     */
    Cryptore getCryptore() throws Exception {
        return new Cryptore.Builder("MobileSoftphoneV3", CipherAlgorithm.AES).build();
    }

    /**
     * Encrypts the text's default-charset bytes and saves the IV from the result under the alias
     * key itself, not alias+"_iv". It returns DEFAULT-mode Base64, which may contain line breaks;
     * any exception gives an empty string.
     */
    public String encryptore(final Context context, final String alias, final String plainText) {
        try {
            final EncryptResult result = getCryptore().encrypt(plainText.getBytes());
            saveCipherIV(context, alias, result.getCipherIV());
            return Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reverses encryptore with the IV saved under the alias; if none is saved, null is passed as
     * the IV. Any exception gives an empty string.
     */
    public String decryptore(final Context context, final String alias, final String cipherText) {
        try {
            final byte[] bytes = Base64.decode(cipherText, Base64.DEFAULT);
            final byte[] iv = loadCipherIV(context, alias);
            final DecryptResult result = getCryptore().decrypt(bytes, iv);
            return new String(result.getBytes());
        } catch (Exception ex) {
            return "";
        }
    }


    private void saveCipherIV(final Context context, final String key, byte[] iv) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        final String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
        editor.putString(key, ivString);
        editor.apply();
    }

    /**
     * Returns null when no IV string is stored for the key.
     */
    private byte[] loadCipherIV(final Context context, final String key) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String ivString = sharedPref.getString(key, null);
        return ivString != null ? Base64.decode(ivString, Base64.DEFAULT) : null;
    }
}
