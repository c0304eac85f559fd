/*
 * Defines the base type for network errors, each giving its own message.
 */
package com.allera.vsportoframework.network.erros;

public abstract class Error {

    public Error() {
    }

    public abstract String getErrorMessage();
}
