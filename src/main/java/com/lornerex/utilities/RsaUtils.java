/*
 * Loads an RSA public key from a PEM text file in the app's assets and encrypts strings with such
 * a key, returning the ciphertext as Base64.
 */
package com.lornerex.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    public static PublicKey loadPublicKey(Context context, String fileName) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        AssetManager mgr = context.getAssets();
        InputStream is = null;
        is = mgr.open(fileName);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        // Copies the whole asset in 16 KB chunks until read returns -1 at the end of the stream.
        while((count = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
        String key = new String(os.toByteArray());
        // Stripping the PEM header and footer leaves the Base64 body, which decodes to the X.509
        // key bytes.
        key = key.replace("-----BEGIN PUBLIC KEY-----\n", "");
        key = key.replace("-----END PUBLIC KEY-----", "");
        byte[] decoded = Base64.decode(key.getBytes(), Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Uses RSA with PKCS#1 v1.5 padding, so the input can be at most the key size in bytes minus
     * 11, for example 245 bytes for a 2048-bit key. Any exception is printed and turns into a null
     * result.
     */
    public static String encrypt(String str, PublicKey key) {
        byte[] cipherText = null;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherText = cipher.doFinal(str.getBytes());
        } catch (GeneralSecurityException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        if (cipherText != null) {
            return Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } else {
            return null;
        }
    }
}
