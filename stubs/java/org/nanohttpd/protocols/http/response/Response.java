/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response, which no registry
 * serves: only the members MyETHttpServer uses, each handed on to a org.nanohttpd:nanohttpd 2.3.1
 * response (fi.iki.elonen.NanoHTTPD.Response), which the stand-in NanoHTTPD sends.
 */
package org.nanohttpd.protocols.http.response;

public class Response {
    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    /**
     * 200 OK with the text as text/html.
     */
    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    /**
     * Takes only this Status enum, whereas the NanoHTTPD 3 method accepts any IStatus.
     */
    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.nanoHttpd2Status, mimeType, txt));
    }

    public void setMimeType(String mimeType) {
        response.setMimeType(mimeType);
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    public String getHeader(String name) {
        return response.getHeader(name);
    }

    /**
     * The 2.3.1 response behind this one, for the stand-in NanoHTTPD to send.
     */
    public fi.iki.elonen.NanoHTTPD.Response getNanoHttpd2Response() {
        return response;
    }
}
