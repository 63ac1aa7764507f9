/*
 * Checked exception the SDK throws, as for a refused start or a failed store write.
 */
package com.selrotia.androidsdk;

public class SelrotiaException extends Exception {
    public SelrotiaException(String message) {
        super(message);
    }
}
