package com.lorvafen.airmobility.client.android.utils;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {


    //region getDataString
    /**
     * Convenience method for inserting data into an HTTP connection stream and returns any data received.
     *
     * @param urlString
     *            URL
     * @param dataString
     *            data written to the connection
     * @param contentTypeString
     *            value for Content-Type HTTP header
     *
     * @return data returned by the connection (typically the content of an HTML document)
     *
     * @throws Exception
     *      if there is a problem creating or accessing the URL
     */

    public static String getDataString(String urlString, String dataString, String contentTypeString) throws Exception {
        return getDataString(urlString, dataString, "POST", contentTypeString);
    }
    //endregion


    //region getDataString
    /**
     * Convenience method for retrieving data from an HTTP connection.
     *
     * @param urlString
     *            URL
     *
     * @return data returned by the connection (typically the content of an HTML document)
     *
     * @throws Exception
     *      if there is a problem creating or accessing the URL
     */

    public static String getDataString(String urlString) throws Exception {
        // With only a URL the request is a POST with an empty body, not a GET.
        return getDataString(urlString, null, "POST", null);
    }
    //endregion


    //region getDataString
    /**
     * Convenience method for retrieving data from an HTTP connection.
     *
     * @param urlString
     *            URL
     * @param requestMethod
     *            HTTP request method (GET, POST, etc.)
     *
     * @return data returned by the connection (typically the content of an HTML document)
     *
     * @throws Exception
     *      if there is a problem creating or accessing the URL
     */

    public static String getDataString(String urlString, String requestMethod) throws Exception {
        return getDataString(urlString, null, requestMethod, null);
    }
    //endregion


    //region getDataString
    /**
     * Opens an HTTP connection, writes to the data to the stream, reads data returned by the server into an
     * input stream, and returns the data contained in the input stream as a string.
     *
     * @param urlString
     *            URL
     * @param dataString
     *            data written to the connection
     * @param requestMethod
     *            HTTP request method (GET, POST, etc.)
     * @param contentTypeString
     *            value for Content-Type HTTP header
     *
     * @return data returned by the connection (typically the content of an HTML document)
     *
     * @throws Exception
     *      if there is a problem creating or accessing the URL
     */

    public static String getDataString(String urlString, String dataString, String requestMethod, String contentTypeString)
            throws Exception {

        URL url = new URL(urlString);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        // Output is enabled only when a body is written.
        httpUrlConnection.setDoOutput(!StringUtils.isEmpty(dataString));
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setRequestMethod( requestMethod );

        // write the data to the URL
        if ( !StringUtils.isEmpty(dataString) ) {
            if ( !StringUtils.isEmpty(contentTypeString) ) {
                httpUrlConnection.setRequestProperty("Content-Type", contentTypeString);
            }

            httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(dataString.getBytes().length));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpUrlConnection.getOutputStream()));
            writer.write(dataString);
            writer.flush();
            // The body is flushed and the stream closed before the response is read, so the whole
            // request is sent first.
            writer.close();
        }
        else {
            httpUrlConnection.setRequestProperty("Content-Length", "0");
        }

        // For an error status HttpURLConnection throws an IOException here, so callers get an
        // exception rather than the error page.
        BufferedReader reader = null;
        try {
            InputStreamReader isr = new InputStreamReader(httpUrlConnection.getInputStream());
            reader = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer();
            String line;

            // readLine strips line endings and each line gets \n back, so CRLF becomes LF, a non-empty
            // response always ends in \n, and an empty one yields "".
            while ((line = reader.readLine()) != null) {
                buffer.append( line );
                buffer.append( "\n" );
            }

            return buffer.toString();
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
            httpUrlConnection.disconnect();
        }
    }
    //endregion

}
