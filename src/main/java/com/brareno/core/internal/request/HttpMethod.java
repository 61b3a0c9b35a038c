/*
 * Lists only two HTTP verbs, GET and POST; no other constants exist.
 */
package com.brareno.core.internal.request;

public enum HttpMethod {
    GET, POST
}
