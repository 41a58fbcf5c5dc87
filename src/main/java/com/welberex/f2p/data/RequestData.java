/*
 * Base class for one request. A subclass fills in the URL, body, method, processor and body format
 * through setData; RequestProcessor reads those values to send the request; and getResult turns
 * the processed answer into the caller's result.
 */
package com.welberex.f2p.data;

import com.welberex.f2p.network.JsonResponseProcessor;
import com.welberex.f2p.network.LibException;

import java.net.URL;

/**
 * One HTTP request: its URL, body and method, the processor that turns the answer into a
 * response of type R, and getResult, which turns that response into the result of type T.
 */
public abstract class RequestData<R, T> {
    public enum Method { GET, POST }

    private URL mUrl;
    private String mBody;
    /**
     * Stays GET until setData is called, and the URL, body and processor stay null until then.
     */
    private Method mMethod = Method.GET;
    private JsonResponseProcessor mProcessor;
    private boolean mJsonBody;

    /**
     * @param jsonBody whether the body is sent as application/json (else as a form)
     */
    protected void setData(URL url, String body, Method method, JsonResponseProcessor processor, boolean jsonBody) {
        mUrl = url;
        mBody = body;
        mMethod = method;
        mProcessor = processor;
        mJsonBody = jsonBody;
    }

    /**
     * R is what the processor produced, which is a JSONObject when the request goes through
     * RequestProcessor. A subclass throws LibException when the answer holds no usable result.
     */
    public abstract T getResult(R response) throws LibException;

    public URL getUrl() {
        return mUrl;
    }

    public String getBody() {
        return mBody;
    }

    public Method getMethod() {
        return mMethod;
    }

    public JsonResponseProcessor getProcessor() {
        return mProcessor;
    }

    public boolean isJsonBody() {
        return mJsonBody;
    }
}
