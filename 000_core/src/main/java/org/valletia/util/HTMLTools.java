package org.valletia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
*** HTTP/HTML tools
**/

public class HTMLTools
{

    // ------------------------------------------------------------------------

    public static String MIME_PLAIN()
    {
        return "text/plain";
    }

    // ------------------------------------------------------------------------

    /**
    *** Reads the page at 'pageURL' with an HTTP GET and returns its content
    *** @param timeoutMS  The connect/read timeout in milliseconds
    *** @throws IOException (ConnectException when nothing listens on the port)
    **/
    public static byte[] readPage_GET(String pageURL, int timeoutMS)
        throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection)(new URL(pageURL)).openConnection();
        conn.setConnectTimeout(timeoutMS);
        conn.setReadTimeout(timeoutMS);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

}
