/*
 * A text view that opens a multi-choice dialog over a SpinnerAdapter's item labels and shows a
 * summary of the checked items. setAdapter binds the dataset, adapter and listener, sizes the
 * boolean selection array and installs the click listener that builds the dialog; the dialog
 * writes checks straight into that array. The multi-choice onClick clears conflicting items, as
 * set by the dataset's either-or flags, by clicking them in the dialog's list view. OK rebuilds
 * the text and notifies the listener, cancel restores a snapshot, and an adapter data change
 * resets the selection.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;

public class MultiSpinner extends AppCompatTextView implements OnMultiChoiceClickListener {

    /**
     * Receives the live selection array after OK, indexed like the adapter.
     */
    public interface MultiSpinnerListener {
        public void onItemsSelected(boolean[] selected);
    }

    /**
     * display mode when all items are selected
     *
     */
    public enum AllSelectedDisplayMode {
        /** use "all" text */
        UseAllText,
        /** list all items */
        DisplayAllItems
    }

    private SpinnerAdapter m_adapter;
    /**
     * Holds one flag per adapter position; the dialog, setSelected and the data observer all write
     * into or replace this same array.
     */
    private boolean[] m_aSelected;
    /**
     * A copy taken when the dialog opens, used to undo changes on cancel.
     */
    private boolean[] m_oldSelection;
    private String m_sDefaultText, m_sAllText;
    private MultiSpinnerListener m_listener;
    private AllSelectedDisplayMode m_allSelectedDisplayMode;
    private ListFieldDataSet m_dataSet;
    /**
     * The initial value for every flag whenever the arrays are rebuilt.
     */
    private boolean m_areAllSelected;
    /**
     * The list view of the open dialog, kept so onClick can uncheck items through it.
     */
    private ListView m_dialogListView;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isSelected) {
        m_aSelected[which] = isSelected;

        if (isSelected)
        {
            // Worked case: A is either-or, and B and C are plain and checked. Checking A unchecks
            // B and C; checking B afterwards unchecks only A, since plain items can coexist.
            boolean isChosenItemEither = (m_dataSet.getListItem(which).m_isEitherOrItem && isSelected);

            for ( int i = 0; i < m_dataSet.size(); i++ )
            {
                ListItem thisItem = m_dataSet.getListItem(i);

                if (i != which )
                {
                    if (thisItem.m_isEitherOrItem || isChosenItemEither)
                    {
                        // uncheck the conflicting item
                        if (m_aSelected[i])
                        {
                            // Clicking through the list view keeps the checkbox and this array in
                            // step: the click re-enters onClick with isSelected false, which only
                            // clears that flag.
                            m_dialogListView.performItemClick(m_dialogListView, i, 0);
                        }
                    }
                }
            }
        }
    }

    public SpinnerAdapter getAdapter()
    {
        return m_adapter;
    }

    public void setAdapter(ListFieldDataSet dataSet, SpinnerAdapter adapter, boolean areAllSelected, MultiSpinnerListener listener) {

        SpinnerAdapter oldAdapter = m_adapter;
        // The click listener is cleared first and reinstalled only when an adapter is given, so a
        // null adapter leaves the view inert.
        this.setOnClickListener(null);

        // refer to data and adapter
        m_dataSet = dataSet;
        m_adapter = adapter;
        m_listener = listener;
        m_areAllSelected = areAllSelected;

        if (oldAdapter != null)
        {
            // Moves the observer off the previous adapter so its changes no longer reset this
            // view's arrays.
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }

        if (adapter != null)
        {
            adapter.registerDataSetObserver(dataSetObserver);
            m_oldSelection = new boolean[adapter.getCount()];
            m_aSelected = new boolean[adapter.getCount()];
            for (int i = 0; i < m_aSelected.length; i++)
            {
                m_oldSelection[i] = false;
                m_aSelected[i] = areAllSelected;

            }
            this.setOnClickListener(onClickListener);
        }

        this.setSingleLine(true);
        this.setEllipsize(TextUtils.TruncateAt.END);

        // The text is set to the all-text whatever areAllSelected is; it follows the selection
        // only after setSelected or OK.
        this.setText(m_sAllText);
    }

    public void setOnItemsSelectedListener(MultiSpinnerListener listener) {
        m_listener = listener;
    }

    public boolean[] getSelected() {
        return m_aSelected;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, so later dialog checks write
     * into it; an array of a different length is ignored.
     */
    public void setSelected(boolean[] selected) {
        // check for wrong input
        if (m_aSelected.length != selected.length)
        {
            return;
        }

        m_aSelected = selected;
        refreshSpinner();
    }

    /**
     * Nothing checked shows the default text. Checked items are joined with ", " when the all-text
     * is empty and something is unchecked, or when the mode is DisplayAllItems; otherwise the
     * all-text is shown. For example, X and Z checked out of X, Y, Z with no all-text gives "X,
     * Z".
     */
    private void refreshSpinner() {
        // refresh text on spinner
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;
        boolean someSelected   = false;

        for ( int i = 0; i < m_adapter.getCount(); i++ )
        {
            if (m_aSelected[i])
            {
                spinnerBuffer.append(m_adapter.getItem(i).toString());
                spinnerBuffer.append(", ");
                someSelected = true;
            }
            else
            {
                someUnselected = true;
            }
        }

        String spinnerText;
        if (someSelected)
        {
            if ((someUnselected && (m_sAllText == null || m_sAllText.length() <= 0)) || m_allSelectedDisplayMode == AllSelectedDisplayMode.DisplayAllItems)
            {
                spinnerText = spinnerBuffer.toString();
                if(spinnerText.length()>2)
                    spinnerText = spinnerText.substring(0, spinnerText.length()-2);
            }
            else
                // otherwise use the "all" text
                spinnerText = m_sAllText;
        }
        else
            spinnerText = m_sDefaultText;

        setText(spinnerText);
    }

    public String getDefaultText() {
        return m_sDefaultText;
    }

    public void setDefaultText(String defaultText) {
        m_sDefaultText = defaultText;
    }

    public String getAllText() {
        return m_sAllText;
    }

    public void setAllText(String allText) {
        m_sAllText = allText;
    }

    public AllSelectedDisplayMode getAllSelectedDisplayMode() {
        return m_allSelectedDisplayMode;
    }

    public void setAllSelectedDisplayMode(AllSelectedDisplayMode allSelectedDisplayMode) {
        m_allSelectedDisplayMode = allSelectedDisplayMode;
    }

    /**
     * Snapshots the selection before opening so Cancel, Back or an outside tap can restore it. The dialog writes checks
     * into m_aSelected because it is passed as the checked-items array. Only OK refreshes the text
     * and notifies the listener.
     */
    protected OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String[] itemNames;

            int count = m_adapter.getCount();
            itemNames = new String[count];
            for ( int i = 0; i < count; i++)
            {
                itemNames[i] = m_adapter.getItem(i).toString();
            }

            // The snapshot is taken before the dialog can write into m_aSelected.
            for ( int i = 0; i < m_aSelected.length; i++)
            {
                m_oldSelection[i] = m_aSelected[i];
            }

            builder.setMultiChoiceItems(itemNames, m_aSelected, MultiSpinner.this);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Copies element by element so the array object that callers of getSelected or
                    // setSelected hold is the one restored.
                    for (int i = 0; i < m_aSelected.length; i++)
                        m_aSelected[i] = m_oldSelection[i];
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    for (int i = 0; i < m_aSelected.length; i++)
                        m_aSelected[i] = m_oldSelection[i];
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    refreshSpinner();
                    // notify listener
                    m_listener.onItemsSelected(m_aSelected);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            // Captured before show so onClick can reach the list while the dialog is open.
            m_dialogListView = dialog.getListView();
            dialog.getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
            dialog.getListView().setDividerHeight(Utils.dpToPx(10));
            // Multiple choice mode lets performItemClick toggle an item's checked state.
            dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            dialog.show();
        }
    };

    DataSetObserver dataSetObserver = new DataSetObserver() {
        public void onChanged() {
            // reset the selection to the new item count
            m_oldSelection = new boolean[m_adapter.getCount()];
            m_aSelected = new boolean[m_adapter.getCount()];
            for (int i = 0; i < m_aSelected.length; i++)
            {
                m_oldSelection[i] = false;
                m_aSelected[i] = m_areAllSelected;
            }
        }
    };
}
