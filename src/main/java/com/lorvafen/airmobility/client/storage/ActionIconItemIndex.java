/*
 * Holds one action icon's data as public fields. These cover its action and action id, name,
 * color, image id, order and parent order, header image and animation settings, plus selection and
 * either-or flags. uniqueId combines the action, action id and animation reset value into one key
 * string.
 */
package com.lorvafen.airmobility.client.storage;

import com.lorvafen.airmobility.client.utils.StringUtils;

public class ActionIconItemIndex
{
	public Long m_ParentOrder = null;
	public Long m_Id = null;
	public String m_Name = null;
	public String m_Action = null;
	public String m_ActionId = null;
	public String m_Color = null;
	public Long m_ImageId = null;
	public Long m_Order = null;
	public String m_HeaderImage = null;
	
	public String m_AnimationStyle = null;
	public String m_AnimationStopCondition = null;
	public String m_AnimateReset = null;
	public String m_AnimationColor1 = null;
	public String m_AnimationColor2 = null;
	
	public boolean m_isSelected = false;
	public boolean m_isEitherOrItem = false;
	
	public ActionIconItemIndex()
	{
		
	}
	
	/**
	 * Values are assigned by parameter name, and imageId comes before color in the parameter list.
	 * Both flags are always set to false here.
	 */
	public ActionIconItemIndex(Long parentOrder,
			Long id, String name, String action, String actionId, Long imageId, String color, String headerImage, Long order, String animationStyle, String animationStopCondition, String animateReset, String animationColor1, String animationColor2)
	{
		this.m_ParentOrder = parentOrder;
		this.m_Id = id;
		this.m_Name = name;
		this.m_Action = action;
		this.m_Color = color;
		this.m_ImageId = imageId;
		this.m_ActionId = actionId;
		this.m_Order = order;
		this.m_HeaderImage = headerImage;
		
		this.m_AnimationStyle = animationStyle;
		this.m_AnimationStopCondition = animationStopCondition;
		this.m_AnimateReset = animateReset;
		this.m_AnimationColor1 = animationColor1;
		this.m_AnimationColor2 = animationColor2;
		
		
		this.m_isSelected = false;
		this.m_isEitherOrItem = false;
	}
	
    /**
     * Joins action and action id with an underscore, using empty text for either when null, and
     * appends the reset value only when StringUtils finds it non-empty. For example, open and 42
     * with no reset give open_42, and both null give a lone underscore.
     */
    public String uniqueId()
    {
    	String sResult = (this.m_Action != null) ? this.m_Action : "";
    	
    	sResult = sResult + "_" + ((this.m_ActionId != null) ? this.m_ActionId : "");
    	
    	if (StringUtils.isEmpty(this.m_AnimateReset) == false)
    	{
    		sResult = sResult + "_" + this.m_AnimateReset;
    	}
    	
    	return sResult;
    }
}
