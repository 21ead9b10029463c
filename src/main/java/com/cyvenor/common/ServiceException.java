/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.cyvenor.common;

/**
 * A request to the ad server, or its answer, failed; the message says why.
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
