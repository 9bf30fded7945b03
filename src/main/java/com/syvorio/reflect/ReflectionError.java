/*
 * Unchecked, so callers need not declare it; the constructors pass the message, and the cause when
 * one is given, to RuntimeException.
 */
package com.syvorio.reflect;

/**
 * Thrown when a class, method or field cannot be found or used through reflection.
 */
public class ReflectionError extends RuntimeException {
    public ReflectionError(String message) {
        super(message);
    }

    public ReflectionError(String message, Throwable cause) {
        super(message, cause);
    }
}
