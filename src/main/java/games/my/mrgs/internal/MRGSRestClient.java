/*
 * Builds and sends one HTTP request to a fixed URL and keeps the outcome in fields for later
 * reading. Callers first queue params, headers and files with the Add methods, and may set
 * timeouts or an output stream, then call Execute. Each perform method opens a configured
 * connection, sets the verb and hands it to performRequest. performRequest adds the headers,
 * writes a form or multipart body, reads the status, body and response headers, and disconnects.
 * I/O failures during the exchange are stored in exception rather than thrown, so results are read
 * afterwards through the getters.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A class for communicating with a REST service by Internet.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRestClient {

    /**
     * Each constant's toString is the verb text passed to setRequestMethod.
     */
    public enum RequestMethod {
        GET {
            @NonNull
            @Override
            public final String toString() {
                return "GET";
            }
        },
        POST {
            @NonNull
            @Override
            public final String toString() {
                return "POST";
            }
        },
        DELETE {
            @NonNull
            @Override
            public final String toString() {
                return "DELETE";
            }
        }
    }

    /**
     * Each constant's toString is the media type sent as the Content-Type of a request body; for
     * MULTIPART, getBodyContentType also appends the boundary.
     */
    public enum POSTType {
        PLAIN {
            @NonNull
            @Override
            public final String toString() {
                return "text/plain";
            }
        },
        FORM {
            @NonNull
            @Override
            public final String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @NonNull
            @Override
            public final String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    private final static String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * These are the delimiter pieces of the multipart format: each part opens with two hyphens
     * plus the boundary, and every line ends in CRLF.
     */
    private final static String twoHyphens = "--";
    private final static String lineEnd = "\r\n";

    private final String url;
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    private final List<MRGSPair<String, String>> files = new ArrayList<>();
    /**
     * This is set once from the clock when the client is built, so every request from this
     * instance uses the same boundary, i.e. mrgsclient- followed by the millisecond count.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();
    /**
     * When present, a 200 response body is copied here instead of being kept as a string in
     * response.
     */
    private Optional<OutputStream> outputStream = Optional.empty();
    private final Optional<SSLSocketFactory> sslFactory;
    /**
     * This is filled from the response headers, one pair per header name. It is set to null if an
     * error other than IOException occurs.
     */
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<>();
    @Nullable
    private final HostProvider hostProvider;

    /**
     * These hold the results of the last request. They are not cleared before a new one, so values
     * from an earlier call stay until they are overwritten.
     */
    private int responseCode;
    private String message;
    private String response;
    private IOException exception;

    /**
     * Timeouts are in milliseconds: 30 s for connecting and 35 s for reading. openConnection
     * applies them to each new connection.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;

    public MRGSRestClient(@NonNull String url) {
        this(url, null);
    }

    public MRGSRestClient(@NonNull String url, @Nullable SSLSocketFactory sslFactory) {
        this(url, sslFactory, null);
    }

    public MRGSRestClient(@NonNull String url, @Nullable SSLSocketFactory sslFactory, @Nullable HostProvider provider) {
        this.url = url;
        this.sslFactory = (sslFactory != null) ? Optional.of(sslFactory) : Optional.empty();
        this.hostProvider = provider;
    }

    /**
     * Files are only written by the MULTIPART body type. The path is opened when the body is
     * written, not here.
     */
    public void AddFile(String name, String filePath) {
        files.add(new MRGSPair<>(name, filePath));
    }

    public void AddHeader(String name, String value) {
        headers.add(new MRGSPair<>(name, value));
    }

    public void AddParam(String name, String value) {
        // Params with the same name are all kept in insertion order, and each one is written
        // separately.
        params.add(new MRGSPair<>(name, value));
    }

    /**
     * Executes the request.
     */
    public void Execute(RequestMethod method) throws IOException {
        // A POST without an explicit type sends a multipart body. Only URL building and connection
        // setup can throw from here; failures during the exchange are caught in performRequest and
        // stored.
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(method);
                break;
        }
    }

    /**
     * This is the same dispatch, but the caller picks the POST body type. GET and DELETE ignore
     * postType and pass PLAIN, which writes no form or multipart content.
     */
    public void Execute(RequestMethod method, POSTType postType) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, postType);
                break;
            case DELETE:
                performDELETE(method);
                break;
        }
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = Optional.of(outputStream);
    }

    public void setConnectionTimeout(int timeout) {
        timeoutConnection = timeout;
    }

    public void setSocketTimeout(int timeout) {
        timeoutSocket = timeout;
    }

    /**
     * Returns the HTTP reason phrase of the last response, e.g. "Not Found" for 404, not an
     * exception message.
     */
    public String getErrorMessage() {
        return message;
    }

    @Nullable
    public IOException getException() {
        return exception;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * True only when the stored exception is a SocketTimeoutException, which HttpURLConnection
     * raises for both the connect timeout and the read timeout.
     */
    public boolean isTimeout() {
        return exception instanceof SocketTimeoutException;
    }

    /**
     * A body is written only if there are params or files. For PLAIN the switch writes nothing, so
     * the stream is opened and closed empty. Write errors are logged and thrown, so the request
     * ends with them in exception instead of reading a response.
     */
    private void addBodyIfExists(HttpURLConnection conn, POSTType type) throws IOException {
        if (params.size() > 0 || files.size() > 0) {
            conn.setDoOutput(true);
            // The Content-Type must be set before getOutputStream, because request properties
            // can't be changed once the connection is made.
            conn.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(type));

            DataOutputStream dos = null;

            try {
                dos = new DataOutputStream(conn.getOutputStream());

                switch (type) {
                    case FORM:
                        addFormBody(dos);
                        break;
                    case MULTIPART:
                        addMultipartBody(dos);
                        break;
                }
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
                throw e;
            } finally {
                // Flush and close run on every path, so the body is complete before
                // getResponseCode is called. Close errors are only logged.
                if (dos != null) {
                    try {
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Joins params as name=value pairs separated by &, with no encoding step; e.g. (a,1),(b,2)
     * gives a=1&b=2. writeBytes keeps only the low byte of each char, and with no params nothing
     * is written.
     */
    private void addFormBody(DataOutputStream outputStream) throws IOException {
        Iterator<MRGSPair<String, String>> it = params.iterator();
        if (it.hasNext()) {
            MRGSPair<String, String> item = it.next();
            outputStream.writeBytes(item.first);
            outputStream.writeBytes("=");
            outputStream.writeBytes(item.second);

            while (it.hasNext()) {
                item = it.next();

                outputStream.writeBytes("&");
                outputStream.writeBytes(item.first);
                outputStream.writeBytes("=");
                outputStream.writeBytes(item.second);
            }
        }
    }

    /**
     * Text parts come first, then file parts, then the closing delimiter: two hyphens, the
     * boundary, two hyphens and CRLF.
     */
    private void addMultipartBody(DataOutputStream outputStream) throws IOException {
        writeMultipartText(outputStream);
        writeMultipartFiles(outputStream);
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    }

    /**
     * readLine strips line terminators, so lines are joined with nothing between them; e.g.
     * "a\nb\n" becomes "ab". A read error is logged, and the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        return sb.toString().trim();
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide default redirect setting onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String getBodyContentType(POSTType type) {
        // For MULTIPART with boundary mrgsclient-5, this gives multipart/form-data;
        // charset=utf-8;boundary=mrgsclient-5. Other types return their media type alone.
        return (type == POSTType.MULTIPART) ? type.toString() + ";boundary=" + boundary : type.toString();
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = createConnection(url);

        connection.setConnectTimeout(timeoutConnection);
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // The custom socket factory is applied only to https URLs, where the connection is an
        // HttpsURLConnection. Otherwise the default factory is kept.
        if ("https".equals(url.getProtocol()) && sslFactory.isPresent())
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory.get());

        return connection;
    }

    private void performDELETE(RequestMethod method) throws IOException {
        // Params are not appended to the URL; the request goes to url exactly as given.
        HttpURLConnection connection = openConnection(new URL(url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, POSTType.PLAIN);
    }

    private void performGET(RequestMethod method) throws IOException {
        HttpURLConnection connection = openConnection(new URL(url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod method, POSTType postType) throws UnsupportedEncodingException, MalformedURLException, IOException {
        HttpURLConnection connection = openConnection(new URL(url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, postType);
    }

    @SuppressWarnings("PMD.CloseResource")
    private void performRequest(HttpURLConnection conn, POSTType postType) {
        MRGSLog.vp("MRGSRestClient performRequest: " + conn.getURL());

        InputStream is = null;

        // Headers are added before connecting. The same name added twice is sent twice, since
        // addRequestProperty appends rather than replaces.
        for (MRGSPair<String, String> header : headers)
            conn.addRequestProperty(header.first, header.second);

        try {
            addBodyIfExists(conn, postType);

            responseCode = conn.getResponseCode();

            // getResponseCode returns -1 when the reply is not valid HTTP. Throwing here routes
            // that case into exception like any other I/O failure.
            if (responseCode == -1)
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");

            message = conn.getResponseMessage();

            // Only a 200 reply has its body read. For any other code, including other 2xx codes,
            // response keeps its previous value and only the code and message change.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                is = conn.getInputStream();
            }

            if (is != null) {
                if (outputStream.isPresent())
                    MRGSStreamUtils.copy(is, outputStream.get());
                else
                    response = convertStreamToString(is);
            }

            Map<String, List<String>> headerFields = conn.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {

                String key = entry.getKey();

                // HttpURLConnection reports the status line under a null key, so that entry is
                // skipped. For a repeated header only the first value is kept.
                if (key != null) {
                    responseHeaders.add(new MRGSPair<>(key, entry.getValue().get(0)));
                }
            }
        } catch (IOException e) {
            // The exception is stored instead of thrown. An unknown host is also passed to the
            // host provider together with the original URL.
            exception = e;
            if (hostProvider != null && e instanceof UnknownHostException) {
                hostProvider.onHandle(url, (UnknownHostException) e);
            }
        } catch (Throwable t) {
            MRGSLog.error(t.getMessage(), t);
            response = null;
            responseHeaders = null;
        } finally {
            // The input stream is closed and the connection released on every path, including
            // after errors.
            try {
                if (is != null) is.close();
                conn.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("PMD.CloseResource")
    private void writeMultipartFiles(DataOutputStream outputStream) throws IOException {
        for (MRGSPair<String, String> file : files) {
            String name = file.first;
            File f = new File(file.second);
            // The file is opened before the try, so a missing file throws straight out of the loop
            // and ends the body. Parts already written stay in the stream.
            InputStream fis = new BufferedInputStream(new FileInputStream(f));
            try {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // filename carries only the last path segment of the given path.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + f.getName() + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                outputStream.writeBytes(lineEnd);

                MRGSStreamUtils.copy(fis, outputStream);

                outputStream.writeBytes(lineEnd);
            } finally {
                fis.close();
            }
        }
    }

    private void writeMultipartText(DataOutputStream outputStream) throws IOException {
        for (MRGSPair<String, String> param : params) {
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // Only the value is encoded as UTF-8; the boundary and part headers go through
            // writeBytes.
            outputStream.write((param.second + lineEnd).getBytes(StandardCharsets.UTF_8));
        }
    }

}
