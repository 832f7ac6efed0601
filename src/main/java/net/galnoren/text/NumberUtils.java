package net.galnoren.text;

public final class NumberUtils {

    /**
     * Keeps the low 32 bits, so a colour stored as a long reads back as the same int.
     */
    public static int toInt(long value) {
        return (int) value;
    }
}
