/*
 * Holds one public name, which starts as an empty string, not null.
 */
package com.dalralin.camerablockerantispyware.model;

public class NamedEntry {

    public String name;

    public NamedEntry() {
        this.name = "";
    }

}
