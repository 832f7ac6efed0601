/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding. deriveKey builds the key
 * from the password, and the same constant IV is used on every call. encryptText turns the UTF-8
 * bytes of the plain text into cipher bytes and returns them in Codec's text form. decryptText
 * reverses this through Codec.toBytes and UTF-8. Setup failures become RuntimeException, while a
 * padding failure yields empty output.
 */
package net.galnoren.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The key is the first 16 UTF-8 bytes of keyString, zero-filled when shorter. For example,
     * "abc" gives 3 bytes followed by 13 zeros, and a 20-byte password loses its last 4 bytes. A
     * null keyString throws NullPointerException.
     */
    public static SecretKey deriveKey(String keyString) {

        SecretKey secretKey = null;
        try {
            byte[] baseKey = new byte[16];
            Arrays.fill(baseKey, (byte) 0);
            byte[] kbs = keyString.getBytes("UTF-8");
            System.arraycopy(kbs, 0, baseKey, 0,
                    kbs.length < baseKey.length ? kbs.length : baseKey.length);

            secretKey = new SecretKeySpec(baseKey, "AES");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return secretKey;

    }

    /**
     * Maps each mode to its Cipher opmode. transform also uses the mode to choose how to decode
     * its input.
     */
    public static enum CipherMode {
        encrypt(Cipher.ENCRYPT_MODE), decrypt(Cipher.DECRYPT_MODE);

        public int opmode;

        private CipherMode(int opmode) {
            this.opmode = opmode;
        }
    }

    public static byte[] transform(CipherMode cipher, String password, String src) {

        // dest stays empty when BadPaddingException is caught, for example for a wrong password or
        // altered text during decryption, so decryptText then returns an empty string.
        byte[] dest = new byte[0];

        try {

            byte[] salt = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
            SecretKey key = deriveKey(password);
            // Decryption succeeds only with the same key and this same IV that were used for
            // encryption.
            IvParameterSpec spar = new IvParameterSpec(new byte[] {
                    0x49, 0x72, 0x6f, 0x69, 0x72, 0x6f, 0x4d, 0x65, 0x6e, 0x64, 0x6f, 0x6b,
                            0x75, 0x73, 0x61, 0x69
            });

            int opmode = cipher.opmode;
            // Encryption takes the UTF-8 bytes of src, and decryption takes Codec.toBytes(src),
            // which can throw CryptException.
            byte[] data = opmode == CipherMode.encrypt.opmode ? src.getBytes("UTF-8") : Codec.toBytes(src);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(opmode, key, spar);
            dest = c.doFinal(data);

        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            // The remaining checked exceptions are all wrapped in RuntimeException, so callers see
            // no checked exception.
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (CryptException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        }

        return dest;
    }

    public static String encryptText(String password, String src) {
        // The output is Codec's text form of the cipher bytes, which decryptText accepts as input.
        return Codec.toText(transform(CipherMode.encrypt, password, src));
    }

    public static String decryptText(String password, String src) {
        try {
            byte[] dest = transform(CipherMode.decrypt, password, src);
            // When padding failed, dest is empty and this returns an empty string.
            return new String(dest, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid environment", e);
        }
    }

}
