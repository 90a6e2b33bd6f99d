package com.dorvador.api;

/**
 * Stand-in for the licensed OFD engine: the error that its calls throw.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
