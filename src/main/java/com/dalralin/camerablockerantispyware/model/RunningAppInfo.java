package com.dalralin.camerablockerantispyware.model;

import java.io.Serializable;

/**
 * Kept in CameraApp.items. Parcel.writeList stores these objects through Java serialization, and
 * Gson saves their fields as JSON, so the field names stay as they are; enabled holds whether the
 * service runs in the foreground.
 */
public class RunningAppInfo implements Serializable {

    private boolean running;
    private boolean enabled;
    private String name;

    public RunningAppInfo(boolean foreground, boolean running, String name) {
        this.enabled = foreground;
        this.running = running;
        this.name = name;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setForeground(boolean foreground) {
        this.enabled = foreground;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isForeground() {
        return enabled;
    }
}
