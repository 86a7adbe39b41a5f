package com.norbero.exceptions;

/**
 * Thrown when the web cloud cannot be reached, as opposed to a request that the cloud refused.
 */
public class ConnectionException extends Exception {
}
