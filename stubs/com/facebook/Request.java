/*
 * Stand-in for the Facebook SDK (see Session): the Graph requests the app makes, answered from the
 * session's account. "me" gives the account; a POST to "me/feed" keeps the post and gives its id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private static final List<Bundle> feed = new ArrayList<>();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private GraphUserCallback graphUserCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET);
        request.graphUserCallback = callback;
        return request;
    }

    /** What has been posted to feeds in this process, oldest first. */
    public static synchronized List<Bundle> getFeed() {
        return new ArrayList<>(feed);
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API, this stub answers locally: "me"
     * returns the session's account, and a POST to "me/feed" keeps the parameters and returns an
     * id made of the account id, an underscore and the feed size. Any other request returns an
     * error.
     */
    public Response executeAndWait() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(new IllegalStateException("Session is not open")));
        }
        if (method == HttpMethod.GET && "me".equals(graphPath)) {
            return new Response(new GraphUser(session.getAccount()), null);
        }
        if (method == HttpMethod.POST && "me/feed".equals(graphPath)) {
            synchronized (Request.class) {
                feed.add(parameters);
                try {
                    String id = session.getAccount().optString("id") + "_" + feed.size();
                    return new Response(new GraphObject(new JSONObject().put("id", id)), null);
                } catch (JSONException e) {
                    return new Response(null, new FacebookRequestError(e));
                }
            }
        }
        return new Response(null, new FacebookRequestError(new UnsupportedOperationException(method + " " + graphPath)));
    }

    /** Runs the request on a background thread and calls back on the main thread. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = executeAndWait();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (graphUserCallback != null) {
                            graphUserCallback.onCompleted((GraphUser) response.getGraphObject(), response);
                        }
                    }
                });
            }
        }).start();
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
