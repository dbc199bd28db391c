package com.ixteria.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

public class APIClient{
    /**
     * Relative paths are appended as is, so they should not start with a slash.
     */
    private static final String BASE_URL = "https://api.dealsapp.example/api/";

    private static AsyncHttpClient aclient = new AsyncHttpClient() {
        /**
         * Each request gets a context of its own over the client's shared one. Requests running at
         * once, such as a swipe's like and the next page, would otherwise pick up each other's
         * connection, and one of them would fail.
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    /**
     * Requests on this client run on the calling thread until the handler finishes, so callers
     * should keep it off the main thread.
     */
    private static SyncHttpClient client = new SyncHttpClient();

    public static void get(String url, Context c, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        aclient.get(getAbsoluteUrl(url), paramsWithAuthToken(c, params), responseHandler);
    }

    public static void post(String url, Context c, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        aclient.post(getAbsoluteUrl(url), paramsWithAuthToken(c, params), responseHandler);
    }

    public static void get_sync(String url, Context c, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), paramsWithAuthToken(c, params), responseHandler);
    }

    /**
     * This method takes no Context, so these params are sent without the token.
     */
    public static void post_sync(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("api.base.url", BASE_URL) + relativeUrl;
    }

    /*
    The following method adds the token value to the HTTP requests. If the context was
    not provided in the method call, the params are returned back unchanged
    */
    private static RequestParams paramsWithAuthToken(Context c, RequestParams params){

        if(c != null) {
            if (params == null) {
                params = new RequestParams();
            }
            SharedPreferences sharedPref = c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // With no saved token, the literal "no-token" is still sent, as a request parameter
            // rather than a header.
            String token = sharedPref.getString(c.getResources().getString(R.string.user_token), "no-token");
            params.put("x-access-token", token);
        }
        return params;
    }
}
