/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession, which no registry serves:
 * only the members MyETHttpServer uses. The stand-in NanoHTTPD implements it over a
 * org.nanohttpd:nanohttpd 2.3.1 session.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {

    Method getMethod();

    /**
     * A POST body that is neither form-encoded nor multipart is put into files under "postData".
     */
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;

    String getQueryParameterString();

    /**
     * The request's headers, names in lower case.
     */
    Map<String, String> getHeaders();
}
