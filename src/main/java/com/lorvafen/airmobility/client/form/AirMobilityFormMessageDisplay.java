package com.lorvafen.airmobility.client.form;

/**
 * This abstract class must be extended by device specific classes to display
 * messages.
 */

public abstract class AirMobilityFormMessageDisplay
{
	protected AirMobilityForm m_form;

    public AirMobilityForm getForm() {
        return m_form;
    }

    public void setForm(AirMobilityForm form) {
        m_form = form;
    }
    
    /**
     * Implementations show the message with the given commands. stopBlinking ends a display
     * started by displayBlinkingMessage.
     */
    public abstract void displayBlinkingMessage(String sTitle, String sMessage, String sAltText, AirMobilityCommand[] commands);
    
    public abstract void displayMessage(String sTitle, String sMessage, AirMobilityCommand[] commands);

    public abstract void stopBlinking();
        
}
