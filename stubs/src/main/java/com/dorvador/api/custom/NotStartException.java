package com.dorvador.api.custom;

/**
 * Stand-in for the licensed OFD engine: thrown when a document is asked for before the engine
 * started.
 */
public class NotStartException extends Exception {

    public NotStartException(String message) {
        super(message);
    }
}
