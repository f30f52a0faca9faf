package net.valvato.framework.http;

/**
 * Result of one HttpClient request. exception is null on success; otherwise responseBody is null.
 */
public class HttpResponse {

    public Exception exception;

    /**
     * The body decoded as UTF-8.
     */
    public String responseBody;
}
