package com.zaltaro.model.request;

import retrofit2.HttpException;
import retrofit2.Response;

import java.io.IOException;

public class RequestException extends RuntimeException {

    /**
     * Maps any request failure to one of the three ErrorKind values: HttpException becomes HTTP, IOException
     * becomes NETWORK, everything else UNEXPECTED.
     */
    public static RequestException fromThrowable(Throwable error) {
        if (error instanceof HttpException) {
            Response<?> response = ((HttpException) error).response();
            // The URL is taken from the raw response's request, so this assumes the response
            // returned by HttpException.response() is not null.
            return fromHttpResponse(response.raw().request().url().toString(), response);
        }

        if (error instanceof IOException) {
            return fromIOException((IOException) error);
        }

        return fromUnexpected(error);
    }

    public static RequestException fromHttpResponse(String url, Response<?> response) {
        // Message is the code and message of the response joined by a space; no cause is attached for HTTP
        // errors.
        String description = response.code() + " " + response.message();
        return new RequestException(description, url, response, ErrorKind.HTTP, null);
    }

    public static RequestException fromIOException(IOException error) {
        return new RequestException(error.getMessage(), null, null, ErrorKind.NETWORK, error);
    }

    public static RequestException fromUnexpected(Throwable error) {
        return new RequestException(error.getMessage(), null, null, ErrorKind.UNEXPECTED, error);
    }

    public enum ErrorKind {
        NETWORK, HTTP, UNEXPECTED
    }

    /**
     * Package-private so instances come only from the factory methods above; url and response are
     * null for non-HTTP kinds.
     */
    RequestException(String message, String url, Response<?> response, ErrorKind kind, Throwable throwable) {
        super(message, throwable);
        this.url = url;
        this.response = response;
        this.kind = kind;
    }

    /**
     * Request url
     */
    private final String url;

    /**
     * Request response
     */
    private final Response<?> response;

    /**
     * Error kind
     */
    private final ErrorKind kind;

    public ErrorKind getKind() {
        return kind;
    }
}
