/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.NanoHTTPD, which no registry serves.
 * It keeps only the members MyETHttpServer uses and hands all the HTTP work on to
 * org.nanohttpd:nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD): each request that server receives is
 * passed to serve(IHTTPSession) here, and the Response returned is sent back by it.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {

    /**
     * Thrown by IHTTPSession.parseBody; wraps the 2.3.1 exception.
     */
    public static final class ResponseException extends Exception {
        ResponseException(fi.iki.elonen.NanoHTTPD.ResponseException cause) {
            super(cause.getMessage(), cause);
        }
    }

    // The 2.3.1 server that does the work.
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        this(null, port);
    }

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // Inside this class the simple name Response means 2.3.1's, hence the full name.
                org.nanohttpd.protocols.http.response.Response r = NanoHTTPD.this.serve(new Session(session));
                // 2.3.1 answers a null response with 500.
                return r == null ? null : r.getNanoHttpd2Response();
            }
        };
    }

    /**
     * Abstract here, unlike the NanoHTTPD 3 class, where serve has a default body.
     */
    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        server.start();
    }

    public final int getListeningPort() {
        return server.getListeningPort();
    }

    public final boolean isAlive() {
        return server.isAlive();
    }

    public void closeAllConnections() {
        server.closeAllConnections();
    }

    /**
     * Takes 2.3.1's factory type, not the factory interface that NanoHTTPD 3 declares.
     */
    public void setServerSocketFactory(fi.iki.elonen.NanoHTTPD.ServerSocketFactory serverSocketFactory) {
        server.setServerSocketFactory(serverSocketFactory);
    }

    public static SSLServerSocketFactory makeSSLSocketFactory(KeyStore loadedKeyStore, KeyManagerFactory loadedKeyFactory) throws IOException {
        return fi.iki.elonen.NanoHTTPD.makeSSLSocketFactory(loadedKeyStore, loadedKeyFactory);
    }

    // A 2.3.1 session seen through the 3 API.
    private static class Session implements IHTTPSession {
        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

        Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public Method getMethod() {
            return Method.valueOf(session.getMethod().name());
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            try {
                session.parseBody(files);
            } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                throw new ResponseException(e);
            }
        }

        @Override
        public String getQueryParameterString() {
            return session.getQueryParameterString();
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }
    }
}
