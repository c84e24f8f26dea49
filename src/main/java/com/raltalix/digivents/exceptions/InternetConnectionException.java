package com.raltalix.digivents.exceptions;

/** Thrown when there is no connected network; the message is shown to the user. */
public class InternetConnectionException extends Exception {
    public InternetConnectionException(String message) {
        super(message);
    }
}
