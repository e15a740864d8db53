package com.lorvafen.airmobility.client.android.ui;

import java.util.Date;

/**
 * A news item representation
 *
 */
public class NewsListItem implements Comparable<NewsListItem>{
    public String Title;
    public String Subtitle;
    public String ResourceId;
    public long Id;
    public Date Timestamp;
    public int IconResourceId;
    public String subject;
    public String source;
    public String iconColor;

    public NewsListItem(String title, String subtitle, String resourceId, long id, Date timestamp, int iconId, String iSubject, String iSource,
                        String iIconColor) {
        Title = title;
        Subtitle = subtitle;
        ResourceId = resourceId;
        Id = id;
        Timestamp = timestamp;
        IconResourceId = iconId;
        subject = iSubject;
        source = iSource;
        iconColor = iIconColor;
    }

    /**
     * Implement the compareTo method for the Comparable interface
     * 
     * The news list is sorted alphabetically by Title
     * 
     * @param other Comparison NewsListItem 
     * @return Integer result of comparison
     */
    public int compareTo(NewsListItem other) {
        // String.compareTo orders by UTF-16 code unit, so uppercase sorts before lowercase. A null
        // Title on either side throws NullPointerException.
        return this.Title.compareTo(other.Title);
    }
}
