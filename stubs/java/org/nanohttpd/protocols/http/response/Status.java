/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Status, which no registry
 * serves: only the statuses MyETHttpServer answers with, each handed on to NanoHTTPD 2.3.1's.
 */
package org.nanohttpd.protocols.http.response;

public enum Status {
    BAD_REQUEST(fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST),
    FORBIDDEN(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN);

    final fi.iki.elonen.NanoHTTPD.Response.Status nanoHttpd2Status;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status nanoHttpd2Status) {
        this.nanoHttpd2Status = nanoHttpd2Status;
    }
}
