package com.milatro.exception;

/**
 * Thrown when an SDK method is called with arguments or in a state it cannot work with.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
