package br.com.sybefen.bizzapp.rest;

import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object request that also accepts a gzip-encoded response body. Every decoding failure
 * becomes a ParseError, which GeneralRestful reports as onError(null).
 */
public class GzipRequest extends JsonRequest<JSONObject> {


    /**
     * Creates a new request.
     *
     * @param method        the HTTP method to use
     * @param url           URL to fetch the JSON at
     * @param requestBody   A {@link JSONObject} to post with the request. Null is allowed and
     *                      indicates no parameters will be posted along with request.
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors.
     */
    public GzipRequest(int method, String url, @Nullable JSONObject requestBody, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        // A null body means nothing is sent; otherwise the object is sent as its string form.
        super(method, url, (requestBody == null) ? null : requestBody.toString(), listener,
                errorListener);
    }

    /**
     * Constructor which defaults to <code>GET</code> if <code>jsonRequest</code> is
     * <code>null</code>, <code>POST</code> otherwise.
     */
    public GzipRequest(String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
                listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = null;

            // Decompresses only when Content-Encoding is "gzip", in any letter case; other
            // encodings are read as plain text.
            if ("gzip".equalsIgnoreCase(response.headers.get("Content-Encoding"))) {

                jsonString = readStream(response.data);

            } else {
                // The charset comes from the response headers, falling back to the request's
                // protocol charset.
                jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            }

            // The top level must be a JSON object; a top-level array ends in a ParseError.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));

        } catch (IOException e) {
            return Response.error(new ParseError(e));

        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }


    private String readStream(byte[] data) throws IOException {

        StringBuilder text = new StringBuilder();

        InputStreamReader isr = null;

        GZIPInputStream in = null;
        BufferedInputStream bf = null;

        try{
            bf = new BufferedInputStream(new ByteArrayInputStream(data));

            in = new GZIPInputStream(bf, 32);

            // Decompressed text is always read as UTF-8, whatever charset the headers name.
            isr = new InputStreamReader(in, Charset.forName("UTF-8"));

                int BUFFER_SIZE = 32;

                    char[] buffer = new char[BUFFER_SIZE]; // or some other size

                    int charsRead = 0;

                    while ((charsRead  = isr.read(buffer)) != -1) {
                        text.append(new String(buffer, 0, charsRead));
                    }


        }
        finally {
            // Closed in finally so the streams are released even when decompression or reading
            // throws.
            if (in !=  null) {
                in.close();
            }

            if (bf != null) {
                bf.close();
            }

            if (isr != null) {
                isr.close();
            }


        }

        return text.toString();


    }


    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("Accept-Encoding", "gzip");
        return params;
    }

}
