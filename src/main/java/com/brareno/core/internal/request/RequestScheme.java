/*
 * Pairs each scheme a request may use with its standard port, HTTP with 80 and HTTPS with 443.
 */
package com.brareno.core.internal.request;

/**
 * The scheme of an API request; name() is the scheme, port its default port.
 */
public enum RequestScheme {
    HTTP(80), HTTPS(443);

    public final int port;

    RequestScheme(int port) {
        this.port = port;
    }
}
