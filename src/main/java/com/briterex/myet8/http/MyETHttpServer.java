/*
 * Embedded NanoHTTPD server through which the app's pages send commands to MyETCommandHandler and
 * get its text result back. serve first refuses any request whose Origin header differs from the
 * allowed origin. It then takes the command set from a POST body, or from a GET query that also
 * names a callback, and answers with the handler's result for this server's port. setAllowedOrigin
 * and setEnableHTTPS only store values: the origin is read per request, and the HTTPS settings
 * take effect only in start, which installs a TLS server socket built from the stored keystore.
 * The static helpers build client-side TLS contexts, trust managers and socket factories from CA
 * certificates.
 */
package com.briterex.myet8.http;

import android.content.Context;
import android.util.Log;

import com.briterex.myet8.MyETCommandHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory;

public class MyETHttpServer extends NanoHTTPD {
    /**
     * Defaults to on, so unless setEnableHTTPS turns it off, start uses m_keystore for the TLS
     * setup and it must be supplied first.
     */
    private boolean useHttps = true;
    private Context m_appContext = null;

    private KeyStore m_keystore = null;

    private int   m_UrlAdded;
    private String m_MyET_http_url;
    // Origin of the app's own pages, the only pages whose requests are served.
    private String m_allowedOrigin = null;

    public final static String HTTP_SERVER_PORT_TAG = "httpPort";
    public final static String HTTP_SECURE_SERVER_PORT_TAG = "httpSecurePort";
    
    public void setAppContext(Context context){
        m_appContext = context;
    }

    public void setAllowedOrigin(String origin){
        m_allowedOrigin = origin;
    }

    public void setEnableHTTPS(boolean enable, KeyStore keystore){
        useHttps = enable;
        m_keystore = keystore;
    }

    /**
     * Port 0 lets the system choose a free port; read the chosen one with GetPortNum after start.
     */
    public MyETHttpServer(){
        super(0);
    }

    public MyETHttpServer(int port){
        super(port);
    }

    public MyETHttpServer(String hostname, int port){
        super(hostname, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Stays empty for GET; for POST it is replaced by the parsed postData value.
        String postBody = "";
        Method method = session.getMethod();
        // A request from a page sends its Origin; one from another site's page is refused.
        String origin = session.getHeaders().get("origin");
        // A missing Origin is let through, so non-browser clients are served; a differing one gets
        // an empty 403 before any body is read or command run.
        if (origin != null && !origin.equals(m_allowedOrigin)) {
            return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "");
        }
        if (Method.POST.equals(method)){
            try {
                Map<String, String> files = new HashMap<String, String>();
                // For a body that is neither form-encoded nor multipart, NanoHTTPD stores the raw
                // text under "postData"; otherwise that key is absent and null is handed to the
                // command handler.
                session.parseBody(files);
                postBody = files.get("postData");
            } catch (IOException ioe) {
                Log.e("NanoHttpd", "IOException!");
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "");
            } catch (ResponseException re){
                Log.e("MyETHttpServer", "ResponseException");
                return Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "");
            }
            MyETCommandHandler cmdHdlr = MyETCommandHandler.getInstance();
            
            // The handler receives the listening port along with the command; the response
            // defaults to status 200, and its MIME type is replaced just below.
            Response r = Response.newFixedLengthResponse( cmdHdlr.HandleCommand(postBody, this.getListeningPort()).strCmdResult );
            Log.i("MyETHttpServer", "resp GetHeader of Access-Control-Allow-Origin = "+ r.getHeader("Access-Control-Allow-Origin"));
            r.setMimeType("text/plain");
            // The echoed value already equals m_allowedOrigin after the check above; it lets the
            // page's script read the reply, and without an Origin no such header is added.
            if (origin != null) {
                r.addHeader("Access-Control-Allow-Origin", origin);
            }
            Log.i("MyETHttpServer", "resp GetHeader of Access-Control-Allow-Origin = "+ r.getHeader("Access-Control-Allow-Origin"));
            return r;
        }
        else if (Method.GET.equals(method)){
            Response r = null;
            String queryString = session.getQueryParameterString();
            String strCmdSet = null;
            String DecodedQueryString = null;
            String CallBackName = null;
            
            try {
                // Decoding comes before splitting, so percent-encoded & and < in the query count
                // as separators. Traced: "c=cb=run&<cmd x=1>&_=5" loses its first two characters
                // and splits at "&<" into "cb=run" and "cmd x=1>&_=5", giving command set "<cmd
                // x=1>" and callback "run".
                DecodedQueryString = URLDecoder.decode(queryString, "UTF-8");
                //A=123&<123>&...

                //Split the callback part from the command part
                String[] strRet = DecodedQueryString.substring(2).split("&<");

                //Excerpt the command set up to the first ">&"
                strCmdSet = "<"+strRet[1].split(">&")[0]+">";
                
                //Escape & into &amp;
                strCmdSet = strCmdSet.replace("&","&amp;");
                
                //Excerpt Callback="cb"
                CallBackName = strRet[0].split("=")[1];
            } catch (IOException e) {
                // URLDecoder throws here only for an unsupported charset, and UTF-8 is one every
                // Java platform must support.
                e.printStackTrace();
            }

            //Handle the command set and return the callback(xml)
            MyETCommandHandler cmdHdlr = MyETCommandHandler.getInstance();
            // The callback name is written directly in front of the handler's result, with nothing
            // between them.
            r = Response.newFixedLengthResponse( CallBackName+cmdHdlr.HandleCommand(strCmdSet, this.getListeningPort()).strCmdResult );
            // A script, so that no browser shows the callback name as a page
            r.setMimeType("application/javascript");
            return r;
        }
        else {
            return null;
        }
    }

    /**
     * Returns NanoHTTPD's listening port, which is the real one after start even when 0 was
     * requested.
     */
    public int GetPortNum() {
        return this.getListeningPort();
    }

    @Override
    public void start(){
        try {

            if(this.useHttps){
                File f = new File("src/main/res/raw/myet8");
                Log.i("MyETHttpServer", "useHttps, f = "+f.getAbsolutePath());
                Log.i("MyETHttpServer", "useHttps, f.getName() = "+f.getName());
                // System.setProperty is process-wide; the relative path resolves against the
                // process working directory, as the two log lines above show.
                System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
                
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                // The key manager needs the keystore's password to unlock the private key; a wrong
                // one ends in UnrecoverableKeyException, caught below.
                keyManagerFactory.init(m_keystore,"KEYSTORE_PASSWORD".toCharArray());

                // NanoHTTPD's makeSSLSocketFactory builds a server socket factory from the
                // keystore and these key managers, and the secure factory makes super.start listen
                // over TLS.
                setServerSocketFactory(new SecureServerSocketFactory(makeSSLSocketFactory(m_keystore,keyManagerFactory),null));

            }
            // Binds the socket and starts NanoHTTPD's listener thread; every failure in this
            // method is only logged and is not rethrown to the caller.
            super.start();
            Log.i("HomerDebug", "NanoHTTP server start at port " + this.getListeningPort() );

        } catch (IOException ioe){
            Log.e("MyETNano", "IOException! HTTPD does not start. "+ioe.toString());
        } catch (NoSuchAlgorithmException na){
            Log.e("MyETNano", "NOSuchAlgorithException: "+na.toString());
        } catch (KeyStoreException ke){
            Log.e("MyETNano", "KeyStoreException: "+ke.toString());
        } catch (UnrecoverableKeyException ur){
            Log.e("MyETNano", "UnrecoverableKeyException: "+ur.toString());
        }
    }

    /**
     * Closes only the client connections open now; the listening socket is left to NanoHTTPD's
     * stop.
     */
    public void close(){
        this.closeAllConnections();
    }

    /**
     * PEM text of the single CA that buildSSLSocketFactory trusts.
     */
    private static final String CA = "-----BEGIN CERTIFICATE-----\nMIIDOjCCAiKgAwIBAgIEXUqAlzANBgkqhkiG9w0BAQsFADBeMQswCQYDVQQGEwJU\nVzEPMA0GA1UECAwGVGFpd2FuMQ8wDQYDVQQHDAZUYWlwZWkxDjAMBgNVBAoMBUxM\nYWJzMQ0wCwYDVQQLDARNeUVUMQ4wDAYDVQQDDAVNeUVUODAgFw0xOTA4MDcwNzQx\nMTFaGA8yMTE5MDgwNzA3NDExMVowXjELMAkGA1UEBhMCVFcxDzANBgNVBAgMBlRh\naXdhbjEPMA0GA1UEBwwGVGFpcGVpMQ4wDAYDVQQKDAVMTGFiczENMAsGA1UECwwE\nTXlFVDEOMAwGA1UEAwwFTXlFVDgwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\nAoIBAQDTouOGKeeCTaJFoXNnOLR9kMpfLj+Bz1PDwTV6UjBaGK8xIu+HdP9ED0p2\nDfnp8jXZM4u7vIBPl6bAMIHF2oIw4SAxslV7dAKrkEx7rUbv3370LjqtBYyUQ5Yb\nyqcwHuaApqr+FTkYsdtDURUJUCzFHWgdcVGmzqjiJhVi9ioYpGyNHUDe38HSM/5F\nvZoHcHGAO9gnqqJw1wbQHxCNF9JphYyzZ8c24TtykLzGkBkQEV+6lb9zP/aIO4J0\nVYv7hfYUXKJ03zaOqCikiYhoxiEL14UzUJQM/q0mST2s1fDA/b3lGknUShoJaY8X\ndYJNq2U72/XULqsZVSoAhy8vutzXAgMBAAEwDQYJKoZIhvcNAQELBQADggEBAB0x\njZ3pUE5hIlnGLu6cmBNctnXyTVjZ0hA/ZBSaNNbqWQWRYLJsEeWGXNo4lphswN0d\ndyCVmvPI7F5+B/lxEFXpbHLCbxvwPQbKM2Xd2KLqGrG8F2unqf2u7qXuCmpl2JLi\n7yP0mskeNj1D3/2uVLVKAX8AG3fUzen2IN55KNSkKYfb72KnZp3YGN85pSKkN5cR\nrrll4qJY/yP5uV5OT7f60cFjjOThuGe3n3ZApbDkwmDaU/e77JyH9U5TUpc0W3Qu\n2Bxs3a3/e377FIOQe046J6awb2zYZKHSEpgCM+8uCGLq98kDZr+l01moyeQ8AB24\ndzVRxJ5pK9RF2AtQjck=\n-----END CERTIFICATE-----\n";
    /**
     * Builds a client-side context that trusts exactly the given CA certificates. Each stream
     * holds one X.509 certificate, is closed even when parsing fails, and is stored under its
     * subject name, so a second certificate with the same subject replaces the first. No key
     * managers are given, so no client certificate is offered.
     */
    public static SSLContext buildSslContext(InputStream ... caInputStreams)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty store; setCertificateEntry on a store that was never loaded
        // throws KeyStoreException.
        keyStore.load(null);

        for (InputStream caInputStream : caInputStreams) {
            X509Certificate x509Certificate;
            try {
                x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(caInputStream);
            } finally {
                IOUtils.closeQuietly(caInputStream);
            }

            keyStore.setCertificateEntry(x509Certificate.getSubjectX500Principal().getName(), x509Certificate);
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);

        return sslContext;
    }

    /**
     * Same trust store steps as buildSslContext, but returns the trust managers so a caller can
     * pair them with its own key managers.
     */
    public static TrustManager[] buildTrustManager(InputStream ... caInputStreams)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);

        for (InputStream caInputStream : caInputStreams) {
            X509Certificate x509Certificate;
            try {
                x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(caInputStream);
            } finally {
                IOUtils.closeQuietly(caInputStream);
            }

            keyStore.setCertificateEntry(x509Certificate.getSubjectX500Principal().getName(), x509Certificate);
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(keyStore);

        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Returns a client socket factory that trusts only the CA constant, stored under alias "ca";
     * on any of the caught exceptions it logs and returns null, so callers must check for null.
     */
    public static final SSLSocketFactory buildSSLSocketFactory() {
        SSLSocketFactory ss = null;
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Log.i("buildSSLSocketFactory", "X.509 certificate factory ready");

            InputStream caInput = new ByteArrayInputStream(CA.getBytes(StandardCharsets.UTF_8));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmFactory.getTrustManagers(), null);

            URL url = new URL("https://certs.cac.washington.edu/CAtest/");
            HttpsURLConnection urlConnection =
                    (HttpsURLConnection)url.openConnection();
            //sslContext.getSocketFactory() returns the socket factory
            ss = sslContext.getSocketFactory(); //the class used to create SSL sockets
            return ss;

        }catch (CertificateException e){
            Log.e("NanoHttp", "CertificateException");
        }catch (FileNotFoundException e){
            Log.e("NanoHttp","FileNotFoundException");
        }catch (IOException e){
            Log.e("NanoHttp","IOException");
        }catch (KeyStoreException e){
            Log.e("NanoHttp","KeyStoreException");
        }catch (NoSuchAlgorithmException e){
            Log.e("NanoHttp","NoSuchAlgorithmException");
        }catch (KeyManagementException e){
            Log.e("NanoHttp","KeyManagementException");
        }
        return ss;
    }
}
