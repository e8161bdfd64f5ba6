/*
 * Carries the data kept about one installed app: its name, package, flags, service counts and a
 * list of per-service entries. writeToParcel and the Parcel constructor form one binary format,
 * which must be read back field for field in the order it was written. CREATOR is how Android
 * rebuilds single objects and arrays from that format, while Gson reads and writes the same fields
 * by reflection.
 */
package com.dalralin.camerablockerantispyware.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Moves between components as a Parcelable. AppPreferences also saves lists of it as JSON with
 * Gson, so every field here is part of both formats and keeps its name. The accessors say what each
 * field holds: firstValue and secondValue count declared and running services, notified marks an
 * app that requests internet access, blocked one that can be launched, pinned a system app, and
 * autoBlocked one with a service running in the background.
 */
public class CameraApp implements Parcelable {

    private boolean checked;
    private String name;
    private int id;
    private String packageName;
    private boolean blocked;
    private int firstValue;
    private int secondValue;
    private ArrayList<RunningAppInfo> items;
    private boolean autoBlocked, notified, pinned;

    /**
     * Gson calls this no-argument constructor when it rebuilds a saved list, so a field missing
     * from the JSON keeps the value set here: empty strings for name and package, an empty items
     * list, 0 for id and both counts, and false for every flag.
     */
    public CameraApp() {
        this.packageName = "";
        this.name = "";
        items = new ArrayList<>();
    }

    public void setSystemApp(boolean pinned) {
        this.pinned = pinned;
    }

    public void setLaunchable(boolean blocked) {
        this.blocked = blocked;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setServiceCount(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setRunningServiceCount(int secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * Reads must mirror writeToParcel exactly: checked, name, id, packageName, blocked, notified,
     * firstValue, secondValue, autoBlocked, items, pinned. Each boolean travels as one byte, and
     * any nonzero byte reads as true. Swapping or adding a field on only one side shifts every
     * later read.
     */
    protected CameraApp(Parcel in) {
        checked = in.readByte() != 0;
        name = in.readString();
        id = in.readInt();
        packageName = in.readString();
        blocked = in.readByte() != 0;
        notified = in.readByte() != 0;
        firstValue = in.readInt();
        secondValue = in.readInt();
        autoBlocked = in.readByte() != 0;
        // readList appends into an existing list, so items is created first, and the class loader
        // lets the parcel resolve RunningAppInfo objects.
        items = new ArrayList<>();
        in.readList(items, RunningAppInfo.class.getClassLoader());
        pinned = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraApp> CREATOR = new Creator<CameraApp>() {
        @Override
        public CameraApp createFromParcel(Parcel in) {
            return new CameraApp(in);
        }

        @Override
        public CameraApp[] newArray(int size) {
            return new CameraApp[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getPackageName() {
        // TextUtils.isEmpty covers both null and "", so callers get "" rather than null, even
        // after setPackageName(null).
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isBackgroundServiceRunning() {
        return autoBlocked;
    }

    /**
     * Returns the field itself, so adding to or clearing the result changes this object's list.
     */
    public ArrayList<RunningAppInfo> getItems() {
        return items;
    }

    public int getServiceCount() {
        return firstValue;
    }

    public int getRunningServiceCount() {
        return secondValue;
    }

    public boolean isInternetRequested() {
        return notified;
    }

    public boolean isLaunchable() {
        return blocked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeString(packageName);
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeByte((byte) (notified ? 1 : 0));
        dest.writeInt(firstValue);
        dest.writeInt(secondValue);
        dest.writeByte((byte) (autoBlocked ? 1 : 0));
        dest.writeList(items);
        dest.writeByte((byte) (pinned ? 1 : 0));
    }

    public void setBackgroundServiceRunning(boolean autoBlocked) {
        this.autoBlocked = autoBlocked;
    }

    public void setInternetRequested(boolean notified) {
        this.notified = notified;
    }

}
