package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/** Stand-in for Capacitor's Plugin: the base of the app's plug-ins, made by the Bridge. */
public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }
}
