package com.brivodor.cast.Helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON request whose successful answer may have an empty or non-JSON body. Such an answer is
 * delivered as an empty JSONObject instead of a parse error.
 */
public class JsonNoResponseObjectRequest extends JsonObjectRequest {

    public JsonNoResponseObjectRequest(int method, String url, JSONObject jsonRequest,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed = super.parseNetworkResponse(response);
        if (parsed.isSuccess()) {
            return parsed;
        }
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
