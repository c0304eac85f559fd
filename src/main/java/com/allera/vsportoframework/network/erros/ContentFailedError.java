/*
 * Gives a fixed message for a content-loading failure, as one kind of Error.
 */
package com.allera.vsportoframework.network.erros;

public class ContentFailedError extends Error {

    private static final String sTag = ContentFailedError.class.getSimpleName();

    @Override
    public String getErrorMessage() {
        return "Error loading content";
    }
}
