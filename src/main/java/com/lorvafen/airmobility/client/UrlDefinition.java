package com.lorvafen.airmobility.client;

public class UrlDefinition
{

    private String m_sTitle;
    private String m_sUrl;

    /**
     * The constructor calls the overridable setters, so a subclass override also runs during
     * construction.
     */
    public UrlDefinition(String sTitle, String sUrl)
    {
        setTitle(sTitle);
        setUrl(sUrl);
    }

    public String getTitle()
    {
        return m_sTitle;
    }

    public void setTitle(String m_sTitle)
    {
        this.m_sTitle = m_sTitle;
    }

    public String getUrl()
    {
        return m_sUrl;
    }

    public void setUrl(String m_sUrl)
    {
        this.m_sUrl = m_sUrl;
    }

}
