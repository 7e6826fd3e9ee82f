/*
 * Checked exception carrying a message when measure operations mix incompatible kinds.
 */
package com.tormedor.cheftap.models.Measure;

public class IncompatibleTypeException extends Exception {
    public IncompatibleTypeException(String message) {
        super(message);
    }
}
