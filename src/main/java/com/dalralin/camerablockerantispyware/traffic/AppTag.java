/*
 * Holds one shared, changeable log tag for the traffic code.
 */
package com.dalralin.camerablockerantispyware.traffic;

public class AppTag {
    public static String TAG="CamBlocker Anti Spyware";
}
