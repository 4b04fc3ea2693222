package com.milatro.exception;

/**
 * An error reported to a listener: the server's or the SDK's code and its text.
 */
public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
