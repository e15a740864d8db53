/*
 * Holds a command's display label, its sort order and its function type code; the constructor
 * fills all three through the setters, and each can be changed later.
 */
package com.lorvafen.airmobility.client.form;

public class AirMobilityCommand
{
    protected int m_iMIDPFunction;      // MIDP LCDUI Command Type (ex. Command.OK)
    /**
     * Sort position among commands; several commands can share one value.
     */
    protected int m_iOrder;
    protected String m_sDisplay;

    public AirMobilityCommand(String sDisplay, int iOrder, int iMIDPFunction)
    {
        setDisplay(sDisplay);
        setOrder(iOrder);
        setMIDPFunction(iMIDPFunction);
    }

    public int getMIDPFunction() {
        return m_iMIDPFunction;
    }

    public void setMIDPFunction(int iMIDPFunction) {
        this.m_iMIDPFunction = iMIDPFunction;
    }

    public int getOrder() {
        return m_iOrder;
    }

    public void setOrder(int iOrder) {
        this.m_iOrder = iOrder;
    }

    public String getDisplay() {
        return m_sDisplay;
    }

    public void setDisplay(String sDisplay) {
        this.m_sDisplay = sDisplay;
    }
}
