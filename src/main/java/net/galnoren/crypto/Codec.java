package net.galnoren.crypto;

import android.util.Base64;

/**
 * The text form of cipher bytes: Base64 without line breaks.
 */
public final class Codec {

    public static String toText(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws CryptException.
     */
    public static byte[] toBytes(String text) throws CryptException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CryptException(e.getMessage());
        }
    }
}
