/*
 * A checked failure raised during cryptography; transform rethrows it wrapped in RuntimeException.
 */
package net.galnoren.crypto;

public class CryptException extends Exception {

    public CryptException() {
        super();
    }

    public CryptException(String message) {
        super(message);
    }
}
