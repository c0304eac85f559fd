/*
 * Gives a fixed message for a missing connection, as one kind of Error.
 */
package com.allera.vsportoframework.network.erros;

public class NoInternetError extends Error {

    private static final String sTag = NoInternetError.class.getSimpleName();

    @Override
    public String getErrorMessage() {
        return "No internet available";
    }
}
