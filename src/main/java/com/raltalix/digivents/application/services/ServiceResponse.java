/*
 * Gson fills these three fields; callers check status before they read result or error.
 */
package com.raltalix.digivents.application.services;

/** The envelope of every answer of the Digivents service: {@code status} is "ok" or "error". */
public class ServiceResponse<T> {
    public String status;
    public String error;
    public T result;
}
