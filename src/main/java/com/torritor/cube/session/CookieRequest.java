package com.torritor.cube.session;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request that keeps the session cookie the server sets and sends it on the requests after.
 */
public class CookieRequest extends JsonObjectRequest {

	/**
	 * Static, so one cookie is shared by all requests in the process, and the latest Set-Cookie
	 * replaces it.
	 */
	private static String sSessionCookie;

	public CookieRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Copied into a HashMap because the inherited Volley headers may be an immutable empty
		// map.
		Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
		if (sSessionCookie != null) {
			headers.put("Cookie", sSessionCookie);
		}
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String setCookie = response.headers.get("Set-Cookie");
		if (setCookie != null) {
			// Only the name=value pair goes back; the attributes after ';' are for the client.
			sSessionCookie = setCookie.split(";")[0];
		}
		return super.parseNetworkResponse(response);
	}
}
