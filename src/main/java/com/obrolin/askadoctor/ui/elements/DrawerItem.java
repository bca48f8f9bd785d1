/*
 * Mutable value holder pairing a title with an icon id and a flag that marks the entry as a
 * heading; the constructor sets all three and each has a getter and setter.
 */
package com.obrolin.askadoctor.ui.elements;

public class DrawerItem {

    boolean isHeading;
    String title;
    int iconId;

    public DrawerItem(boolean isHeading, String title, int iconId) {
        this.isHeading = isHeading;
        this.title = title;
        this.iconId = iconId;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isHeading() {
        return isHeading;
    }

    public void setIsHeading(boolean isHeading) {
        this.isHeading = isHeading;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
