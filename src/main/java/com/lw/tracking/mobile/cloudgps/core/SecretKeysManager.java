package com.lw.tracking.mobile.cloudgps.core;

import static android.security.keystore.KeyProperties.BLOCK_MODE_GCM;
import static android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE;
import static android.security.keystore.KeyProperties.KEY_ALGORITHM_AES;
import static android.security.keystore.KeyProperties.PURPOSE_DECRYPT;
import static android.security.keystore.KeyProperties.PURPOSE_ENCRYPT;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import com.lw.tracking.mobile.cloudgps.Main;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds one AES key under the alias "SupportKeys" in the Android keystore and uses it for AES-GCM
 * on strings. Every encryption draws a fresh random 12-byte IV and stores it in front of the
 * ciphertext, where decryption reads it back. The IV kept in default shared preferences under
 * "InitVector" reads the values stored before, which all used that one IV.
 */
public class SecretKeysManager {

    private static String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static String KEYSTORE_ALIAS = "SupportKeys";
    private static String TRANSFORMATION = "AES/GCM/NoPadding";
    private static String INIT_VECTOR = "InitVector";
    private static byte IV[] = new byte[12];
    private static KeyGenerator keyGenerator;

    /**
     * Writes a fresh IV before generating the key, so the stored IV belongs to the latest key
     * generation; values stored before each one carried its own IV are read with it. Returns
     * null if the keystore provider or spec is rejected.
     */
    public static SecretKey init(){
        try {
            setInitVector();
            keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            // Randomized encryption is switched off because the keystore otherwise rejects a
            // caller-supplied IV when encrypting, and this class always supplies its own random IV.
            KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                    PURPOSE_ENCRYPT | PURPOSE_DECRYPT)
                    .setBlockModes(BLOCK_MODE_GCM).setEncryptionPaddings(ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false).build();
            keyGenerator.init(parameterSpec);
            return keyGenerator.generateKey();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                NoSuchProviderException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static KeyStore createKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    /**
     * Returns "" for null or empty input and null when the cipher fails. Otherwise it returns
     * Base64 of the IV, the ciphertext and a 16-byte tag; a 5-byte input gives 33 bytes, which is 44
     * Base64 characters.
     */
    public static String encryptedData(String data){
        try {
            if (data != null && !data.isEmpty()) {
                SecretKey key = getSymmetricKey();
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key, spec);
                byte[] cipherText = cipher.doFinal(data.getBytes());
                byte[] encodedBytes = Arrays.copyOf(iv, iv.length + cipherText.length);
                System.arraycopy(cipherText, 0, encodedBytes, iv.length, cipherText.length);
                // java.util.Base64 exists only from API 26. Older devices use android.util.Base64,
                // where flag 0 is DEFAULT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return Base64.getEncoder().encodeToString(encodedBytes);
                }
                return android.util.Base64.encodeToString(encodedBytes, 0);
            }
            return "";
        }catch (InvalidAlgorithmParameterException | BadPaddingException | NoSuchPaddingException |
                NoSuchAlgorithmException | IllegalBlockSizeException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" for null or empty input and for any listed failure. A GCM tag mismatch from a
     * different key or IV arrives as a BadPaddingException and also yields "".
     */
    public static String decryptingData(String encodedData){
        try {
            if (encodedData != null && !encodedData.isEmpty()) {

                SecretKey key = getSymmetricKey();
                byte[] encryptedData;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    encryptedData = Base64.getDecoder().decode(encodedData);
                } else {
                    encryptedData = android.util.Base64.decode(encodedData, 0);
                }
                GCMParameterSpec spec = new GCMParameterSpec(128, encryptedData, 0, 12);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
                byte[] clear;
                try {
                    clear = cipher.doFinal(encryptedData, 12, encryptedData.length - 12);
                } catch (AEADBadTagException e) {
                    // A value stored before each one carried its own IV: the stored IV reads it.
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, getInitVector()));
                    clear = cipher.doFinal(encryptedData);
                }
                return new String(clear);
            }
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates the key on first use. Keystore entries need no password, hence the null.
     */
    private static SecretKey getSymmetricKey(){
        KeyStore store = createKeyStore();
        SecretKey secretKey = null;
        if (!isKeyExists(store)){
            init();
        }
        try {
            secretKey =(SecretKey) store.getKey(KEYSTORE_ALIAS, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    private static boolean isKeyExists(KeyStore keyStore){
        try {
            return keyStore.containsAlias(KEYSTORE_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 96 random bits, the usual GCM nonce size. It is persisted so decryption can reuse it.
     */
    private static void setInitVector(){
        SecureRandom random = new SecureRandom();
        random.nextBytes(IV);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StateManager.putString(INIT_VECTOR, Base64.getEncoder().encodeToString(IV), Main.context);
        } else {
            StateManager.putString(INIT_VECTOR, android.util.Base64.encodeToString(IV, 0), Main.context);
        }
    }
    private static byte[] getInitVector(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(StateManager.getString(INIT_VECTOR, Main.context));
        } else {
            return android.util.Base64.decode(StateManager.getString(INIT_VECTOR, Main.context), 0);
        }
    }

}
