/*
 * Sends GET and POST requests through HttpURLConnection and wraps the response text in a Response.
 * Both public methods go through one private request method, so every failure, whether an I/O
 * error or an error status, reaches the caller as a ServiceException.
 */
package com.cyvenor.common;

import com.app.common.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP client: post(url, body, contentType) posts, get(url, contentType) gets.
 */
public class HttpClient {
    /**
     * An answer of the server; body is its text.
     */
    public static class Response {
        public final String body;

        Response(String body) {
            this.body = body;
        }
    }

    public Response post(String url, String body, String contentType) throws ServiceException {
        return request(url, body, contentType);
    }

    public Response get(String url, String contentType) throws ServiceException {
        return request(url, null, contentType);
    }

    // A null body makes a GET, any other a POST; a failed connection or a status of 400 or above
    // throws.
    private Response request(String url, String body, String contentType) throws ServiceException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The Content-Type header is set on GET requests too, because it is applied before the
            // body check.
            connection.setRequestProperty("Content-Type", contentType);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // The body is always encoded as UTF-8, whatever charset the content type names.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and reads the status, so error answers are
            // reported with their status and URL here, before the body is read.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new ServiceException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            return new Response(StreamUtils.readAll(in));
        } catch (IOException e) {
            // The exception's class name is kept in the message, so a refused connection and a
            // timeout can still be told apart.
            throw new ServiceException(e.getClass().getName() + " " + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, after the body has already been read into the
                // Response.
                connection.disconnect();
            }
        }
    }
}
