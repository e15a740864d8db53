/*
 * Row model for ResourceListItemAdapter: either a full entry with title, subtitle, id and icon, or
 * a separator row that carries only a title; items sort by their title text.
 */
package com.lorvafen.airmobility.client.android.ui;

public class ResourceListItem implements Comparable<ResourceListItem> {
    public String Title;
    public String Subtitle;
    public String Id;
    public int IconResourceId;
    public boolean bSeparator;
    public boolean lineBelow;

    public ResourceListItem(String title, String subtitle, String id, int iconResourceId, boolean bSeparator) {
        Title = title;
        Subtitle = subtitle;
        Id = id;
        IconResourceId = iconResourceId;
        this.bSeparator = bSeparator;
        this.lineBelow = true;
    }

    /**
     * Separator-only constructor; lineBelow stays false and the other fields stay null or zero.
     */
    public ResourceListItem(String title) {
        Title = title;
        bSeparator = true;
    }

    public int compareTo(ResourceListItem other) {
        return this.Title.compareTo(other.Title);
    }
}
