/*
 * A Volley GET request that decodes the response body as text and turns it into an object of the
 * given class with a Simple XML Serializer. Volley calls parseNetworkResponse to parse the result,
 * then hands a successful one to the listener through deliverResponse; failures go to the error
 * listener that was passed to the superclass.
 */
package ru.welsavia.admodule.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.simpleframework.xml.Serializer;

public class SimpleXmlRequest<T> extends Request<T> {
    private static final boolean LOCAL_LOG = false;
    private static final boolean LOG_XML = false;
    private static final String TAG = SimpleXmlRequest.class.getSimpleName();
    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;
    private Serializer mSerializer;
    private final String mUrl;

    public SimpleXmlRequest(String url, Map<String, String> headers, Class<T> clazz, Serializer serializer, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.mUrl = url;
        this.mHeaders = headers;
        this.mClass = clazz;
        this.mSerializer = serializer;
        this.mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map falls back to Volley's default headers instead of sending none.
        return this.mHeaders != null ? this.mHeaders : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        this.mListener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, so the bytes are decoded as the server
            // declared them.
            String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry is built from the response headers, so Volley caches the result as
            // the server directs.
            return Response.success(this.mSerializer.read(this.mClass, xml), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
