package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.form.AirMobilityCommand;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Base for a screen of fields within a form. It handles navigation, show and hide checks, and
 * validation, while subclasses build and populate the group itself.
 */
public abstract class AirMobilityFieldGroup
{
    /// <summary>
    /// ID of this group
    /// </summary>
    protected long m_iId;

    /// <summary>
    /// Form ID of the containing form
    /// </summary>
    protected long m_iTemplateId;

    /// <summary>
    /// Index of this group within the containing form
    /// </summary>
    protected int m_iGroupIndex;

    /// <summary>
    /// When a form is included as a group, this is the ID of the inner form
    /// </summary>
    protected long m_iIncludedFormId;

    /// <summary>
    /// Field group title
    /// </summary>
    protected String m_sGroupTitle;

    /// <summary>
    /// A non-negative value overrides any other navigation specification
    /// </summary>
    protected int m_iReturnGroupIndex = -1;

    /// <summary>
    /// List of commands to execute to determine how navigation should work when "Next" is pressed
    /// </summary>
    protected Vector m_nextNavCommandList = null;

    /// <summary>
    /// List of commands to execute to determine how navigation should work when "Back" is pressed
    /// </summary>
    protected Vector m_prevNavCommandList = null;

    /// <summary>
    /// List containing all field sets belonging to the parent field (in the case that the parent is an indexed list)
    /// </summary>
    protected Vector m_allFieldSets;

    /// <summary>
    /// Field set selected by the current index of the parent field
    /// </summary>
    protected Vector m_currentFieldSet = new Vector();

    /// <summary>
    /// List of AirMobilityField objects belonging to this group
    /// </summary>
    protected Vector m_fieldList = new Vector();

    /// <summary>
    /// Minimum number of fields in this group that must contain data
    /// </summary>
    protected int m_iAtLeastRequired = 0;

    /// <summary>
    /// List of commands that dictate whether this group should be shown
    /// </summary>
    protected Vector m_showOnFieldList = null;

    /// <summary>
    /// List of commands that dictate whether this group should be hidden
    /// </summary>
    protected Vector m_hideOnFieldList = null;

    /// <summary>
    /// If checks have determined that this group should be hidden based on conditional data entry responses by the user
    /// </summary>
    protected boolean m_isHidden = false;

    /// <summary>
    /// If this group contains a column of data from a repeating sequence, this is the RepeatingSequence object for that data
    /// </summary>
    protected RepeatingSequence m_repeatingSequence;


    /// <summary>
    /// If this group contains a column of data from an update sequence, this is the sequence object for that data
    /// </summary>
    protected RepeatingSequence m_updateSequence;

    /// <summary>
    /// If this group contains a column of data from a repeating sequence, this is the index of that position in the repeating
    /// sequence
    /// </summary>
    protected int m_iRepeatingSequenceIndex;


    /// <summary>
    /// If this group contains a column of data from an update sequence, this is the index of that position in the sequence
    /// </summary>
    protected int m_iUpdateSequenceIndex;


    /// <summary>
    /// If this group was included as an "includable form" within a host form, that form is the included form
    /// </summary>
    protected AirMobilityForm m_includedForm;


    /**
     * Parent whose current index selects m_currentFieldSet in updateForParent.
     */
    protected AirMobilityField m_parentField;

    /// <summary>
    /// The host form object associated with this group
    /// </summary>
    protected AirMobilityForm m_form;


    protected AirMobilityCommand[] m_commands;


    /// <summary>
    /// Constructor
    /// </summary>
    /// <param name="form">The host form associated with this group</param>
    /// <param name="iTemplateId">Form ID of the containing form</param>
    /// <param name="iId">ID of the group</param>
    /// <param name="iGroupIndex">Index of this group within the containing form</param>
    public AirMobilityFieldGroup(AirMobilityForm form, long iTemplateId, long iId, int iGroupIndex)
    {
        m_form = form;
        m_iTemplateId = iTemplateId;
        m_iId = iId;
        m_iGroupIndex = iGroupIndex;
    }


    public abstract void initializeGroup();


    /**
     * Fields are initialized before the group. Each field's validation index field is then
     * resolved by ID and linked to the first IndexedListAirMobilityField with that ID; if none
     * matches, the link is left unset.
     */
    public void initialize()
    {
        initializeFields();
        initializeGroup();
        for (int i = 0; i < this.size(); i++)
        {
            AirMobilityField aField = this.getField(i);
            if (aField.getValidationIndexFieldId() > 0)
            {
                AirMobilityForm theForm = m_form;
                // A positive app ID points to an included form among the host's groups. If no
                // group includes a form with that ID, the search falls back to the host form.
                if (aField.getValidationIndexAppId() > 0)
                {
                    for (int j = 0; j < m_form.groupCount(); j++)
                    {
                        if (m_form.getGroup(j).getIncludedForm() != null && m_form.getGroup(j).getIncludedForm().getId() == aField.getValidationIndexAppId())
                        {
                            theForm = m_form.getGroup(j).getIncludedForm();
                            break;
                        }
                    }
                }

                for (int j = 0; j < theForm.size(); j++)
                {
                    AirMobilityField checkField = theForm.getField(j);
                    if (checkField.getId() == aField.getValidationIndexFieldId() && checkField instanceof IndexedListAirMobilityField)
                    {
                        aField.setValidationIndexField((IndexedListAirMobilityField)checkField);
                        break;
                    }
                }
            }
        }
    }

    public void postInitialize()
    {
        // Call post-initialization code on each field
        for (int i = 0; i < size(); i++)
        {
            getField(i).postInitialize();
        }
    }


    public void initializeFields()
    {
        // Call initialization code on each field
        for (int i = 0; i < size(); i++)
        {
            getField(i).initialize();
        }
    }


    /**
     * On a single-page form every field of the whole form gets its launch call, not just this
     * group's fields.
     */
    public void launchForm()
    {
        // Call this function at the opening of the form
        // Give each field an opportunity to execute OnLaunch commands
        if (m_form.isSinglePage())
        {
            for (int i = 0; i < m_form.size(); i++)
            {
                m_form.getField(i).launchForm();
            }
        }
        else
        {
            for (int i = 0; i < size(); i++)
            {
                getField(i).launchForm();
            }
        }
    }


    public void exitForm()
    {
        for (int i = 0; i < size(); i++)
        {
            getField(i).exitForm();
        }
    }


    public void exitGroup()
    {
        // This method executes upon leaving a group and allows
        // fields in the group to respond
        for (int i = 0; i < size(); i++)
        {
            getField(i).exitField();
        }
    }


    public void enterGroup()
    {
        // An included form always restarts at its first group whenever this group is entered.
        if (m_includedForm != null)
        {
            m_includedForm.setCurrentGroupIndex(0);
        }

        // This method executes upon arriving at a group and allows
        // fields in the group to respond
        for (int i = 0; i < size(); i++)
        {
            getField(i).enterField();
        }
    }


    public void afterSubmission()
    {
        // Do nothing unless overridden by subclasses
    }


    /**
     * Returns null when this is the last group. For example, with 5 groups, index 4 has no next
     * group.
     */
    public AirMobilityFieldGroup getNextGroupByIndex()
    {
        AirMobilityFieldGroup group;

        if (m_iGroupIndex >= m_form.getNumberOfGroups() - 1)
        {
            group = null;
        }
        else
        {
            group = m_form.getGroup(m_iGroupIndex + 1);
        }

        return group;
    }


    /**
     * A non-negative return index takes precedence. If it yields no group, the next group by
     * position is used; the next nav command list is not read here.
     */
    public AirMobilityFieldGroup getNextGroup()
    {
        AirMobilityFieldGroup group = null;

        if (m_iReturnGroupIndex >= 0)
        {
            group = m_form.getGroup(m_iReturnGroupIndex);
        }

        if (group == null)
            group = getNextGroupByIndex();

        return group;
    }


    public AirMobilityFieldGroup getPreviousGroupByIndex()
    {
        AirMobilityFieldGroup group;

        if (m_iGroupIndex == 0)
        {
            group = null;
        }
        else
        {
            group = m_form.getGroup(m_iGroupIndex - 1);
        }

        return group;
    }


    /**
     * Precedence is the return index, then the back command list, then the previous position. A
     * null from the command list, including an "end" match, falls back to the previous group by
     * position.
     */
    public AirMobilityFieldGroup getPreviousGroup()
    {
        AirMobilityFieldGroup group = null;

        if (m_iReturnGroupIndex >= 0)
        {
            group = m_form.getGroup(m_iReturnGroupIndex);
        }
        else if (m_prevNavCommandList != null && !m_prevNavCommandList.isEmpty())
        {
            group = getGroupFromNavCommandList(m_prevNavCommandList);
        }

        if (group == null)
            group = getPreviousGroupByIndex();

        return group;
    }

    /**
     * @param navCommandList
     * @return the group specified by the first matching nav command, else null if none matches or the match is "end"
     */
    public AirMobilityFieldGroup getGroupFromNavCommandList(Vector navCommandList)
    {
        boolean isTarget;
        AirMobilityFieldGroup group = null;
        AirMobilityField field;
        String fieldVal;
        String[] command;

        if (navCommandList != null)
        {
            for (int i = 0; i < navCommandList.size(); i++)
            {
                command = (String[])navCommandList.elementAt(i);

                // Commands without a field condition always apply
                isTarget = true;

                // The condition applies only when both key and values are non-empty. Otherwise the
                // command matches unconditionally.
                if (command.length >= 3 && !StringUtils.isEmpty(command[1]) && !StringUtils.isEmpty(command[2]))
                {
                    field = m_form.getFieldByKey(command[1]);

                    if (field != null)
                    {
                        if (command.length >= 4 && !StringUtils.isEmpty(command[3]) && command[3].equals("type"))
                            fieldVal = field.getType();
                        else
                            fieldVal = field.getValue();

                        // An empty field value never matches, even when the allowed list contains
                        // an empty token.
                        if (StringUtils.isEmpty(fieldVal))
                            isTarget = false;
                        else
                        {
                            isTarget = false;
                            String tokens[] = StringUtils.split(command[2], '|');

                            for (int j = 0; j < tokens.length; j++)
                            {
                                if (tokens[j].equals(fieldVal))
                                {
                                    isTarget = true;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A key that names no field makes the command not match; it is not an
                        // error.
                        isTarget = false;
                    }
                }

                if (isTarget)
                {
                    if (command[0].equals("end"))
                    {
                        group = null;
                    }
                    else
                    {
                        // Target is given as "formId_groupId"
                        String formGroup[] = StringUtils.split(command[0], '_');
                        long formId = Long.parseLong(formGroup[0]);
                        long groupId = Long.parseLong(formGroup[1]);
                        group = m_form.getGroupByIds(formId, groupId);
                    }

                    break;
                }
            }
        }

        return group;
    }


    /// <summary>
    /// Check whether the group should be hidden based on conditional data entry logic
    /// </summary>
    public void checkForHide()
    {
        // The show list is checked first, and the hide list is consulted only if the group is
        // still visible.
        m_isHidden = false;

        if (m_showOnFieldList != null && !m_showOnFieldList.isEmpty())
        {
            m_isHidden = !AirMobilityField.actOnField(m_form, m_showOnFieldList, true);
        }

        if (m_isHidden == false)
        {
            if (m_hideOnFieldList != null && !m_hideOnFieldList.isEmpty())
            {
                m_isHidden = AirMobilityField.actOnField(m_form, m_hideOnFieldList, true);
            }
        }

        boolean allFieldsHidden = true;

        // Every field's hide and required state is refreshed even when the group itself is already
        // hidden.
        for (int i = 0; i < m_fieldList.size(); i++)
        {
            AirMobilityField field = (AirMobilityField)m_fieldList.elementAt(i);
            field.checkForHide();

            field.checkForRequired();

            if (!field.isHidden())
                allFieldsHidden = false;

        }

        // A group whose fields are all hidden is hidden too. This includes a group with no fields,
        // since allFieldsHidden starts true.
        if (!m_isHidden && allFieldsHidden)
        {
            m_isHidden = true;
        }
    }

    // Allow each field in the group to do validation (if any) and return any
    // message that would specify that the form cannot be submitted until something
    // is fixed by the user.
    // Does not do validation for hidden groups
    public String validate()
    {
        if (m_isHidden)
            return "";

        // Groups bound to a repeating or update sequence always pass here.
        if (this.getRepeatingSequence() != null || this.getUpdateSequence() != null)
        {
            // Validation occurs elsewhere.
            return "";
        }

        String sMsg = "";

        // Only the first non-empty field message is returned.
        for (int i = 0; i < size(); i++)
        {
            sMsg = getField(i).validate();
            if (!StringUtils.isEmpty(sMsg))
            {
                break;
            }
        }

        if (sMsg.equals(""))
        {
            // Now do group-specific validation
            if (m_iAtLeastRequired > 0)
            {
                int nFilled = 0;

                // Hidden fields are counted as well. Any non-empty value counts as filled.
                for (int i = 0; i < size(); i++)
                {
                    if (!StringUtils.isEmpty(getField(i).getValue()))
                        nFilled++;
                }

                if (nFilled < m_iAtLeastRequired)
                {
                    // For example, a requirement of 2 gives "You must enter data for at least 2
                    // fields on this screen."
                    sMsg = "You must enter data for at least " + Integer.toString(m_iAtLeastRequired) + " field" + (m_iAtLeastRequired == 1 ? "" : "s") + " on this screen.";
                }
            }
        }

        return sMsg;
    }

    public void updateForChangedData()
    {
        m_form.setCurrentBackNextCommands();
    }

    public abstract void reset();

    /**
     * Runs only when field sets were given and the parent is an indexed list. The parent's current
     * index picks the field set; a negative or out-of-range index gives an empty set. The child
     * group is then repopulated either way.
     */
    public void updateForParent()
    {
        if (m_allFieldSets != null && m_parentField != null && m_parentField instanceof IndexedListAirMobilityField)
        {
            // Get its parent indexed list field as IndexedListAirMobilityField
            int nIndex = ((IndexedListAirMobilityField)m_parentField).getCurrentIndexValue();

            if (nIndex >= 0 && m_allFieldSets.size() > nIndex)
                m_currentFieldSet = (Vector)m_allFieldSets.elementAt(nIndex);
            else
                m_currentFieldSet = new Vector();

            populateChildGroup();
        }
    }

    public void addField(AirMobilityField field)
    {
        m_fieldList.addElement(field);
    }

    public int size()
    {
        return m_fieldList.size();
    }

    public AirMobilityField getField(int index)
    {
        return (AirMobilityField)m_fieldList.elementAt(index);
    }


    public abstract void showInfo();


    /**
     * Called after m_currentFieldSet has been replaced, so subclasses fill the group from it.
     */
    protected abstract void populateChildGroup();


    public AirMobilityForm getForm()
    {
        return m_form;
    }


    public AirMobilityCommand[] getCommands()
    {
        return m_commands;
    }


    public void setCommands(AirMobilityCommand[] commands)
    {
        this.m_commands = commands;
    }


    public long getTemplateId()
    {
        return m_iTemplateId;
    }


    public long getId()
    {
        return m_iId;
    }


    public int getGroupIndex()
    {
        return m_iGroupIndex;
    }


    public int getAtLeastRequired()
    {
        return m_iAtLeastRequired;
    }


    public void setAtLeastRequired(int iAtLeastRequired)
    {
        this.m_iAtLeastRequired = iAtLeastRequired;
    }


    public boolean isHidden()
    {
        return m_isHidden;
    }


    public void setHidden(boolean hidden)
    {
        this.m_isHidden = hidden;
    }


    public String getGroupTitle()
    {
        return m_sGroupTitle;
    }


    public void setGroupTitle(String groupTitle)
    {
        this.m_sGroupTitle = groupTitle;
    }


    public AirMobilityForm getIncludedForm()
    {
        return m_includedForm;
    }


    public void setIncludedForm(AirMobilityForm includedForm)
    {
        this.m_includedForm = includedForm;
    }


    public long getIncludedFormId()
    {
        return m_iIncludedFormId;
    }


    public void setIncludedFormId(long includedFormId)
    {
        this.m_iIncludedFormId = includedFormId;
    }


    public AirMobilityField getParentField()
    {
        return m_parentField;
    }


    public void setParentField(AirMobilityField parentField)
    {
        this.m_parentField = parentField;
    }


    public void setAllFieldSets(Vector allFieldSets)
    {
        this.m_allFieldSets = allFieldSets;
    }


    public Vector getShowOnFieldList()
    {
        return m_showOnFieldList;
    }


    public void setShowOnFieldList(Vector showOnFieldList)
    {
        this.m_showOnFieldList = showOnFieldList;
    }


    public Vector getHideOnFieldList()
    {
        return m_hideOnFieldList;
    }


    public void setHideOnFieldList(Vector hideOnFieldList)
    {
        this.m_hideOnFieldList = hideOnFieldList;
    }


    public RepeatingSequence getRepeatingSequence()
    {
        return m_repeatingSequence;
    }

    public RepeatingSequence getUpdateSequence()
    {
        return m_updateSequence;
    }


    public void setRepeatingSequence(RepeatingSequence repeatingSequence)
    {
        this.m_repeatingSequence = repeatingSequence;
    }

    public void setUpdateSequence(RepeatingSequence updateSequence)
    {
        this.m_updateSequence = updateSequence;
    }


    public int getRepeatingSequenceIndex()
    {
        return m_iRepeatingSequenceIndex;
    }

    public boolean isRepeatingOrUpdateSequence()
    {
        return m_updateSequence != null || m_repeatingSequence != null;
    }


    public void setRepeatingSequenceIndex(int repeatingSequenceIndex)
    {
        this.m_iRepeatingSequenceIndex = repeatingSequenceIndex;
    }


    public int getUpdateSequenceIndex()
    {
        return m_iUpdateSequenceIndex;
    }


    public void setUpdateSequenceIndex(int projectionIndex)
    {
        this.m_iUpdateSequenceIndex = projectionIndex;
    }


    public Vector getNextNavCommandList()
    {
        return m_nextNavCommandList;
    }


    public void setNextNavCommandList(Vector nextNavCommandList)
    {
        this.m_nextNavCommandList = nextNavCommandList;
    }


    public Vector getPrevNavCommandList()
    {
        return m_prevNavCommandList;
    }


    public void setPrevNavCommandList(Vector prevNavCommandList)
    {
        this.m_prevNavCommandList = prevNavCommandList;
    }


    public int getReturnGroupIndex()
    {
        return m_iReturnGroupIndex;
    }


    public void setReturnGroupIndex(int returnGroupIndex)
    {
        this.m_iReturnGroupIndex = returnGroupIndex;
    }
}
