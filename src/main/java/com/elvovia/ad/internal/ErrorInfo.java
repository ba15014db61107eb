package com.elvovia.ad.internal;

/**
 * An error with its code, and optionally a message, the exception and the error that caused it.
 */
public class ErrorInfo {
    public final ErrorCode code;
    public final String message;
    public final Throwable throwable;
    public final ErrorInfo cause;

    public ErrorInfo(ErrorCode code) {
        this(code, null, null, null);
    }

    /**
     * Every field but code may be null; cause links to the error that led to this one.
     */
    public ErrorInfo(ErrorCode code, String message, Throwable throwable, ErrorInfo cause) {
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }
}
