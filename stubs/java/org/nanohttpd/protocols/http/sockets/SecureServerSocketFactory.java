/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory, which
 * no registry serves: it is org.nanohttpd:nanohttpd 2.3.1's NanoHTTPD.SecureServerSocketFactory
 * under the 3 name, so the stand-in NanoHTTPD.setServerSocketFactory hands it on as it is.
 */
package org.nanohttpd.protocols.http.sockets;

import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory extends fi.iki.elonen.NanoHTTPD.SecureServerSocketFactory {

    public SecureServerSocketFactory(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
        super(sslServerSocketFactory, sslProtocols);
    }
}
