// Stand-in for the Facebook SDK 3.x Request: a graph call answered by the in-memory LocalGraph on
// a background thread, with the Callback run on the main thread.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;


public class Request {

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    /**
     * A null httpMethod means GET.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = (parameters == null) ? new Bundle() : new Bundle(parameters);
        this.httpMethod = (httpMethod == null) ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    @SuppressWarnings("deprecation")
    public void executeAsync() {
        // The session is looked at now, on the calling thread, as the SDK reads the token here.
        final boolean opened = session != null && session.isOpened();
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... nothing) {
                return LocalGraph.answer(graphPath, parameters, httpMethod, opened);
            }

            @Override
            protected void onPostExecute(Response response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }.execute();
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
