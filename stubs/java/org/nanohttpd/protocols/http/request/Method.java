/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.request.Method, which no registry serves.
 * The constants are those of org.nanohttpd:nanohttpd 2.3.1's NanoHTTPD.Method, so each of its
 * methods maps here by name.
 */
package org.nanohttpd.protocols.http.request;

/**
 * Has no lookup method, unlike NanoHTTPD 3's Method.
 */
public enum Method {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD,
    OPTIONS,
    TRACE,
    CONNECT,
    PATCH,
    PROPFIND,
    PROPPATCH,
    MKCOL,
    MOVE,
    COPY,
    LOCK,
    UNLOCK
}
