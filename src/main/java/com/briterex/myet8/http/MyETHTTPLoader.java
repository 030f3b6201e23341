/*
 * Downloads one URL into a file on its own thread, reporting a whole-number percentage as it goes.
 * The constructor normalises the URL and file name and picks HTTP or HTTPS from the scheme. run
 * opens a GET through createConnecion and copies the body with readStream. It tries once more if
 * progress stays below 100 and stopDownload has not cleared the alive flag. stopDownload is called
 * from another thread and disconnects the live connection to end the read.
 */
package com.briterex.myet8.http;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * @brief Download a file from the internet to a specified directory with
 *        given file name and URL.
 */
public class MyETHTTPLoader extends Thread {
    String  NAME = "MyETHTTPLoader";

    /**
     * True from the start of run until stopDownload clears it; it is checked only before the
     * second attempt.
     */
    private Boolean mIsALive = false;

    /**
     * In milliseconds; it bounds only the connect phase, as no read timeout is set.
     */
    public static final int TIMEOUT = 20000;
    public static Object lock = new Object();

    String urlstr = null;   // URL of the file to be downloaded
    HttpsURLConnection httpsConnection;
    HttpURLConnection httpConnection;
    Boolean isHttps = false;
    String filename = "1.owv";
    String path;
    String MIME_TYPE = "audio/owv";
    /**
     * Whole-number percentage from 0 to 100, written by readStream; 100 means the file is complete
     * or was already present at the server's length.
     */
    double progress = 0;

    /**
     * When true, a local file whose size already equals the Content-Length is downloaded again
     * instead of being skipped.
     */
    Boolean enableOWVCheck = false;


    public static String getConvertedFileName(String fileName){
        String converted = fileName.replace(" ", "_");
        return converted;
    }

    /**
     * Only spaces are percent-encoded, e.g. "a b.owv" becomes "a%20b.owv", so any other reserved
     * characters must already be encoded.
     */
    public static String getConvertedUri(String uri){
        String converted = uri.replace(" ", "%20");
        return converted;
    }

    public int progress(){
        return (int)progress;
    }

    public String getFileName(){
        return filename;
    }

    /**
     * Joined by plain concatenation, so path must end with a separator, e.g. "/data/et/" +
     * "1.owv"; readStream writes to the same string.
     */
    public String getPath(){
        return path + filename;
    }

    // Called from another thread while run may still use the connection, so the fields are
    // left set: the disconnect alone ends run's read.
    public void stopDownload() {
        mIsALive = false;

        if (isHttps) {
            if(httpsConnection != null) {
                httpsConnection.disconnect();
            }
        } else {
            if(httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    public boolean hasDownloadedBefore() {
        boolean result = false;

        File f = new File(path,filename);
        if( f.exists() ){
            result = true;
        }
        return result;
    }

    public MyETHTTPLoader(String url, String path, String filename, String mime_type){
        urlstr = getConvertedUri(url);
        this.filename = getConvertedFileName(filename);
        this.path = path;
        this.MIME_TYPE = mime_type;
        // The URL must carry a scheme; "HTTPS" in any letter case selects HttpsURLConnection, and
        // any other scheme is handled as plain HTTP.
        if(Uri.parse(this.urlstr).getScheme().toLowerCase().equals("https")){
            this.isHttps = true;
        }
    }

    /**
     * Only configures the connection, stored in the field that isHttps selects; the network
     * request happens when readStream calls getInputStream.
     */
    private void createConnecion(String urlString, String method, String accept) throws IOException, MalformedURLException {

        URL url = new URL(urlString);

        if( isHttps ) {
            try {
                httpsConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection.setRequestMethod(method);
                httpsConnection.setConnectTimeout(TIMEOUT);
                httpsConnection.setRequestProperty("Accept", accept);

                SSLContext sslcontext = SSLContext.getInstance("SSL");
                // Null arguments make the context use the platform's default key and trust
                // managers; if setup throws, only a log is written and the connection keeps its
                // default socket factory.
                sslcontext.init(null, null, null);
                SSLSocketFactory factory = sslcontext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(factory);
            } catch (NoSuchAlgorithmException e) {
                Log.e("createConnection", "NoSuchAlgorithmException");
            } catch (KeyManagementException e) {
                Log.e("createConnection", "KeyManagementException");
            }
        }else{
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod(method);
            httpConnection.setConnectTimeout(TIMEOUT);
            httpConnection.setRequestProperty("Accept", accept);
        }

    }

    @Override
    public void run() {
        mIsALive = true;

        try{
            createConnecion(urlstr, "GET", this.MIME_TYPE);
            readStream();
        } catch (SocketTimeoutException e) {
            Log.e("HTTPDownload", "SocketTimeoutException: "+e.toString());
		} catch (IOException e) {
            Log.e("HTTP Download", "IOException: "+e.toString());
			e.printStackTrace();
		} finally{
            if(isHttps) {
                if (httpsConnection != null)
                    httpsConnection.disconnect();
            }else{
                if (httpConnection != null)
                    httpConnection.disconnect();
            }
		}

        // Exactly one retry: a stream cut at 40 percent leaves progress at 40, so a new connection
        // is made and readStream rewrites the file from the start.
        if(progress < 100 && mIsALive == true) {
            Log.i("HTTPDownload", "2nd try");
            try{
                createConnecion(urlstr, "GET", this.MIME_TYPE);
                readStream();
            } catch (SocketTimeoutException e) {
                Log.e("HTTPDownload", "SocketTimeoutException: "+e.toString());
            } catch (IOException e) {
                Log.e("HTTP Download", "IOException: "+e.toString());
                e.printStackTrace();
            } finally{
                if(isHttps) {
                    if (httpsConnection != null)
                        httpsConnection.disconnect();
                }else{
                    if (httpConnection != null)
                        httpConnection.disconnect();
                }
            }
        }
    }

    private void readStream() throws IOException {
        InputStream in;
        long length;
        if(isHttps) {
            in = httpsConnection.getInputStream();
            length = httpsConnection.getContentLength();
        }
        else {
            in = httpConnection.getInputStream();
            length = httpConnection.getContentLength(); // Get length of the file to be loaded
        }

        // getContentLength returns -1 when the server sends no length; nothing is written and
        // progress stays as it was, so run's single retry applies.
        if(length<=0){
            return;
        }

        // A local file of exactly the advertised size counts as done, e.g. 524288 bytes on disk
        // and 524288 announced sets progress to 100 without reading.
        if( new File(path, filename).length() == length){
            if(!enableOWVCheck) {
                progress = 100;
                in.close();
                return;
            }
        }

        FileOutputStream f = null; // Initialize the FileOutputStream object

        try {
            // createNewFile does nothing if the file exists, and FileOutputStream without append
            // truncates it, so a partial file from the first attempt is rewritten from byte zero.
            new File(path+filename).createNewFile();
            f = new FileOutputStream( path+filename ); // Try to get FileOutputStream object from local path
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        long total = 0;
        int count = 1;
        // Read all the data here
        try {
            while (count > 0) {
                byte[] data = new byte[1024*2];
                count = in.read(data, 0, data.length);
                if ( count > 0){
                    total += count;
                    f.write(data, 0, count);
                    // total is a long, so total * 100 does not overflow; e.g. 2048 of 10000 bytes
                    // gives 20.
                    progress = (int)(total * 100 / length);
                }

            }
        } finally {
            // Closes the file even when a read throws, such as after stopDownload disconnects; the
            // exception then reaches run.
            f.close();
        }
        in.close();

        // A stream that ends short of the length leaves progress below 100, so run tries again.
        if(length == total) {
            progress = 100;
            Log.d(NAME, "Download " + filename + " complete with length " + length / 1024 + " KB");
        }
    }
}
