/*
 * Offers a logging call whose empty body drops every message.
 */
package com.dalralin.camerablockerantispyware.traffic;

public class DebugLog {
    public static final void log(String TAG, String msg){
    }
}
