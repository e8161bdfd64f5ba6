package com.dalralin.camerablockerantispyware.model;

import java.io.Serializable;

/**
 * Kept in CameraApp.items. Parcel.writeList stores these objects through Java serialization, and
 * Gson saves their fields as JSON.
 */
public class RunningAppInfo implements Serializable {

    private boolean running;
    private boolean enabled;
    private String name;

    public RunningAppInfo(boolean enabled, boolean running, String name) {
        this.enabled = enabled;
        this.running = running;
        this.name = name;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
