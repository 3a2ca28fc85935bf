/*
 * Turns a Base64 text key in PKCS#8 form into an RSA private key, encrypts a string's bytes under
 * that key with PKCS#1 v1.5 padding, and returns the result as Base64. Every checked exception is
 * rethrown wrapped in a RuntimeException.
 */
package com.miui.powerkeeper.utils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EncryptUtils {

    private static final String TAG ="EncryptUtils";

    public static String base64Encoded(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String encryptByPrivateKey(String content, String privateKeyString) {
        String result;
        PrivateKey privateKey;
        try {
            privateKey = getPrivateKey(privateKeyString);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Cipher cipher;
        try {
            // With PKCS#1 v1.5 padding, one block holds at most the key size in bytes minus 11.
            // For a 2048-bit key that is 245 bytes, and longer content fails in doFinal with
            // IllegalBlockSizeException.
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        byte[] buffer;
        try {
            // getBytes uses the platform default charset, so the encrypted bytes depend on it.
            buffer = cipher.doFinal(content.getBytes());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
        result = base64Encoded(buffer);
        return result;
    }

    /**
     * The basic java.util decoder rejects line breaks and headers, so the key must be bare Base64.
     * It throws IllegalArgumentException, which passes through here unwrapped and is wrapped by
     * encryptByPrivateKey's catch.
     */
    public static PrivateKey getPrivateKey(String privateKeyString) {
        KeyFactory keyFactory;
        //base64 decode
        byte[] pb = Base64.getDecoder().decode(privateKeyString.getBytes());
        //rebuild key using PKCS8EncodedKeySpec
        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(pb);
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        PrivateKey privateKey;
        try {
            privateKey = keyFactory.generatePrivate(priPKCS8);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }

        return privateKey;
    }
}
