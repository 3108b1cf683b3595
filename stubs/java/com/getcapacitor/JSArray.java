package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** Stand-in for Capacitor's JSArray: the JSON array a plug-in call hands over. */
public class JSArray extends JSONArray {

    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
