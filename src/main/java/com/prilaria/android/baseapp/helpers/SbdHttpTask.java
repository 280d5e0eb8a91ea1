/*
 * Runs one HTTP request per task on the AsyncTask background thread and hands a Response subclass
 * to a listener on the main thread. doInBackground makes the response with newResponse and fills
 * its status and raw body through the static request. It calls parse only while error is still
 * clear, and a SAXException from parse sets error. onPostExecute delivers the response, or parks
 * it in pendingResponse until setListener attaches a listener. setBody has to be called before
 * execute for the request to go out as a POST.
 */
package com.prilaria.android.baseapp.helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The HTTP routine the forum, login, posting and newsletter tasks share: a GET, or a form-encoded
 * POST once setBody has been called. A response that arrives while no listener is attached is
 * kept and handed on by setListener.
 */
public abstract class SbdHttpTask<R extends SbdHttpTask.Response, L extends SbdHttpTask.Listener<R>> extends AsyncTask<String, Void, R> {

    public static final String LOGTAG = SbdHttpTask.class.getSimpleName();

    /**
     * Subclasses add parsed fields; request fills status and raw body, and parse fills the rest.
     */
    public static class Response {
        /** Set when the server could not be reached, answered other than 200 or sent an unreadable feed. */
        public boolean error;
        /** Set when the server could not be reached at all. */
        public boolean networkError;
        /**
         * Stays 0 when no connection or status line was obtained.
         */
        public int responseStatusCode;
        /**
         * Null after a network failure, and empty when the body could not be read or no stream was
         * given.
         */
        public String rawResponse;
    }

    public interface Listener<R> {
        void setResponse(R response);
    }

    private L listener;
    /**
     * Holds at most one response, from the task's single run.
     */
    private R pendingResponse;
    /**
     * Null means a plain GET.
     */
    private List<NameValuePair> body;

    protected SbdHttpTask(L listener) {
        this.listener = listener;
    }

    /**
     * The field is read in doInBackground, so it only takes effect if set before execute.
     */
    public void setBody(List<NameValuePair> body) {
        this.body = body;
    }

    public void setListener(L listener) {
        this.listener = listener;
        // The parked response is cleared before delivery, so a second setListener call does not
        // deliver it again.
        if (listener != null && pendingResponse != null) {
            R response = pendingResponse;
            pendingResponse = null;
            listener.setResponse(response);
        }
    }

    protected abstract R newResponse();

    /**
     * Reads the body of a successful response into the task's own fields.
     */
    protected void parse(R response) throws SAXException {
    }

    @Override
    protected R doInBackground(String... links) {
        R response = newResponse();
        request(links[0], body, response);
        // Network failures and any status other than 200 skip parse, so subclasses only ever parse
        // a 200 body.
        if (!response.error) {
            try {
                parse(response);
            } catch (SAXException e) {
                Log.w(LOGTAG, links[0], e);
                response.error = true;
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(R response) {
        if (listener != null) {
            listener.setResponse(response);
        } else {
            pendingResponse = response;
        }
    }

    protected static void parseXml(String xml, DefaultHandler handler) throws SAXException {
        Xml.parse(xml, handler);
    }

    /**
     * Package-private and static, so SimpleHttpGetAsyncTask can call it with a null body and drop
     * the result.
     */
    static void request(String link, List<NameValuePair> body, Response response) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                StringBuilder form = new StringBuilder();
                // Example: pairs (a, "x y") and (b, null) become "a=x+y&b=", because a null value
                // is sent as empty and URLEncoder turns a space into '+'.
                for (NameValuePair pair : body) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
                // Enabling output makes HttpURLConnection send the request as a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // This call sends the request, so a refused connection or a timeout lands in the catch
            // below.
            response.responseStatusCode = connection.getResponseCode();
        } catch (IOException e) {
            Log.w(LOGTAG, link + ": " + e);
            response.error = true;
            response.networkError = true;
            // Returning here leaves the status at 0 and rawResponse null.
            return;
        }
        try {
            // For 400 and above getInputStream throws, so the error stream is read instead; it can
            // be null, which leaves the body empty.
            InputStream in = response.responseStatusCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            response.rawResponse = bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.w(LOGTAG, link + ": " + e);
            // A read failure does not set error; the status alone decides it below.
            response.rawResponse = "";
        } finally {
            connection.disconnect();
        }
        // This overwrites error, so any status except 200, such as 204, counts as an error even
        // when the body was read.
        response.error = response.responseStatusCode != HttpURLConnection.HTTP_OK;
    }
}
