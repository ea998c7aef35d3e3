package com.ralretec;

import android.content.Context;

import app.core.ServerUrlProvider;
import testing.TestServer;

/**
 * The app under test: RalreTec itself, started as a new process would start it, with the app's
 * server setting (server_config) pointed at the backend server replacement before it starts.
 */
public class TestRalreTec extends RalreTec {

    @Override
    public void attachBaseContext(Context base) {
        TestServer.freshProcess();
        TestServer.pointAt(base, TestServer.get().port());
        new ServerUrlProvider(base).resolveBaseUrl();
        super.attachBaseContext(base);
    }
}
