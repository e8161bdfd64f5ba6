/*
 * Pairs a label with a number of seconds and a selected flag. Label and seconds are fixed at
 * construction, so only the selected flag can change afterwards.
 */
package com.dalralin.camerablockerantispyware.model;

public class TimerOption {

    private String label;
    private boolean selected;
    private int seconds;

    public TimerOption(String label, int seconds, boolean selected) {
        this.label = label;
        this.selected = selected;
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLabel() {
        return label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
