/*
 * Text view that acts as a single-choice picker: a click opens an AlertDialog listing an
 * ArrayAdapter's strings, and choosing a row sets the view's text, stores the index and calls the
 * listener. setAdapter must run first, because it installs the click handler that opens the
 * dialog. When m_parentList is set, the dialog offers a search bar whose text is pushed to
 * m_parentList as a contains filter after a timer delay, followed by populateList. The dialog and
 * its views are rebuilt on each show.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 * A spinner-like text view that shows its choices in a searchable dialog.
 *
 */
@SuppressWarnings("unused")
public class SingleSelectSpinner extends AppCompatTextView {

    /**
     * Views of the most recent dialog; they are replaced on each show and still refer to the last
     * dialog's views after it is dismissed.
     */
    private ListView m_list;
    private TextView m_searchTextField;
    private LinearLayout searchBar;
    private CircleImageButton magnifyButton;
    private CircleImageButton magnifyButton2;
    /**
     * Optional; when null the magnify button is hidden and no filtering takes place.
     */
    public PopulatableList m_parentList;
    private Timer m_timer;
    private SingleSelectSpinnerListener m_listener;

    private View m_CustomLayout;

    public String m_title;
    /**
     * Index of the chosen row, -1 for none; it is marked as the checked row each time the dialog
     * opens.
     */
    public int m_iSelectedItem = -1;

    public int getSelectedItem() {
        return m_iSelectedItem;
    }

    /**
     * Interface definition for a callback to be invoked when an item is selected via the popup.
     */
    public interface SingleSelectSpinnerListener {
        /**
         * Callback invoked when an item in this view has been selected.
         * @param selectedIndex the item that was selected.
         */
        void onItemSelected(int selectedIndex, String strText);
    }

    /**
     * Internal interface for the popup that shows the choices.
     */
    private interface SpinnerPopup {
        void setAdapter(ArrayAdapter<String> adapter);

        CharSequence getHintText();

        void setPromptText(CharSequence hintText);

        void show();

        void dismiss();

        boolean isShowing();

        ArrayAdapter<String> getAdapter();
    }

    public SingleSelectSpinner(Context context) {
        super(context);
    }

    public SingleSelectSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    /**
     * Whether the search bar is shown; toggled only by the magnify button and kept between
     * dialogs.
     */
    private boolean searching = false;

    public SingleSelectSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignored until setAdapter has supplied an adapter. An out-of-range index is still stored but
     * shows empty text: with three items, 5 gives empty text while 1 gives item 1's text.
     */
    public void setSelectedItem(int nItem) {
        if ((m_popup == null) || (m_popup.getAdapter() == null))
            return;

        m_iSelectedItem = nItem;
        if (m_list != null) {
            m_list.setItemChecked(nItem, true);
            m_list.jumpDrawablesToCurrentState();
        }
        String strText = "";
        if ((m_iSelectedItem >= 0) && (m_iSelectedItem < m_popup.getAdapter().getCount()))
            strText = m_popup.getAdapter().getItem(m_iSelectedItem);
        if (StringUtils.isEmpty(strText))
            strText = "";
        setText(strText);
    }

    /**
     * Set the adapter that will supply data for choices and the listener told about selections.
     */
    public void setAdapter(ArrayAdapter<String> adapter, SingleSelectSpinnerListener listener) {
        setOnClickListener(null);
        m_popup.setAdapter(adapter);
        m_listener = listener;
        // Clicks are ignored while a dialog is already showing, so repeated taps open only one.
        setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (!m_popup.isShowing())
                    m_popup.show();
            }
        });

        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Inside DialogPopup the name m_popup refers to DialogPopup's own AlertDialog field, which
     * hides this one.
     */
    private SpinnerPopup m_popup = new DialogPopup();

    private class DialogPopup implements SpinnerPopup, AdapterView.OnItemClickListener {
        private AlertDialog m_popup;
        private ArrayAdapter<String> m_adapter;

        public void setPromptText(CharSequence hintText) {
        }

        public CharSequence getHintText() {
            return null;
        }

        /**
         * Requires a dialog created by show. Nulling the field makes isShowing false until the
         * next show builds a new dialog.
         */
        public void dismiss() {
            if (m_timer != null) {
                m_timer.terminate();
            }
            m_popup.dismiss();
            m_popup = null;
        }

        public boolean isShowing() {
            return (m_popup != null) ? m_popup.isShowing() : false;
        }

        /**
         * If a dialog has been shown before, its list also receives the new adapter; the change is
         * posted to the main looper so the ListView is touched on the UI thread.
         */
        public void setAdapter(ArrayAdapter<String> adapter) {
            m_adapter = adapter;
            if (m_CustomLayout != null) {
                ListView temp = m_CustomLayout.findViewById(R.id.list);
                if (temp != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            temp.setAdapter(m_adapter);
                        }
                    });
                }
            }

        }

        public ArrayAdapter<String> getAdapter() {
            return m_adapter;
        }

        private void addButtonClick() {
        }

        public void doSearch(String searchText) {
            if (m_parentList != null) {
                m_parentList.setContainsFilterText(searchText);
                m_parentList.populateList();
            }
        }

        /**
         * Each edit terminates the running timer and starts a new one with a 1000 millisecond
         * setting, so only the newest timer runs doSearch, reading the field's text at that
         * moment. doProcess terminates its own timer first so each timer searches once.
         */
        public synchronized void startSearchTimer() {
            if (m_timer != null) {
                m_timer.terminate();
            }
            m_timer = new Timer(Timer.MILLISECOND_UNIT, 1000) {
                @Override
                protected void doProcess() {
                    terminate();
                    String searchText = m_searchTextField.getText().toString();
                    doSearch(searchText);
                }
            };
            m_timer.start();
        }

        public synchronized void killTimer() {
            if (m_timer != null) {
                m_timer.terminate();
            }
        }

        /**
         * Builds a fresh dialog from R.layout.am_search_alert_content each time, pinned to the top
         * of the window with the resize input mode so the keyboard shrinks the dialog instead of
         * covering the list.
         */
        public void show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View customView = LayoutInflater.from(getContext()).inflate(R.layout.am_search_alert_content, null);

            m_CustomLayout = customView;
            builder.setView(customView);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            m_popup = builder.create();
            Window w = m_popup.getWindow();
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams params = w.getAttributes();
            params.gravity = Gravity.TOP; // Display at the top
            params.y = 0;
            w.setAttributes(params);

            m_list = customView.findViewById(R.id.list);
            // The list is wired only when setAdapter has already supplied an adapter; its rows
            // then act as single-choice and report taps to onItemClick.
            if ((m_list != null) && (m_adapter != null)) {
                Looper looper = Looper.myLooper();
                Looper mainLooper = Looper.getMainLooper();

                m_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                m_list.setAdapter(m_adapter);
                m_list.setOnItemClickListener(this);
                m_list.setItemChecked(m_iSelectedItem, true);
                m_adapter.notifyDataSetChanged();
            }

            m_searchTextField = customView.findViewById(R.id.search_text);
            if (m_searchTextField != null) {
                m_searchTextField.addTextChangedListener(new TextWatcher() {
                                                             @Override
                                                             public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                                             }

                                                             @Override
                                                             public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                                             }

                                                             @Override
                                                             public void afterTextChanged(Editable editable) {
                                                                 startSearchTimer();
                                                             }
                                                         }
                );
            }

            magnifyButton = customView.findViewById(R.id.magnify);

            if (magnifyButton != null) {
                // The listener reads searchBar when tapped, so it sees the value assigned further
                // down in show. Each tap also clears the search text, which fires the watcher and
                // starts a new search timer.
                magnifyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        killTimer();

                        if (searchBar != null) {
                            if (!searching) {
                                searchBar.setVisibility(View.VISIBLE);
                                searching = true;
                            } else {
                                searchBar.setVisibility(View.GONE);
                                searching = false;
                            }
                        }
                        m_searchTextField.setText("");
                    }
                });
            }

            // Without a parent list there is nothing to filter, so the search toggle is hidden;
            // this needs the layout to contain the magnify button.
            if (m_parentList == null) {
                magnifyButton.setVisibility(GONE);
            }


            searchBar = customView.findViewById(R.id.search_bar);
            TextView tv = customView.findViewById(R.id.title);
            if (tv != null) {
                tv.setText(m_title);
            }

            // Clearing the filter before showing makes each dialog start unfiltered, even if the
            // previous one closed mid-search.
            if (m_parentList != null) {
                m_parentList.setContainsFilterText("");
                m_parentList.populateList();
            }
            m_popup.show();
        }

        /**
         * Same selection steps as onItemClick, in the form of a DialogInterface click callback.
         */
        public void onClick(DialogInterface dialog, int which) {
            String strText = m_adapter.getItem(which);
            setText(strText);
            m_listener.onItemSelected(which, strText);
            m_iSelectedItem = which;
            dismiss();
        }

        /**
         * The text and listener are updated before dismiss, and m_iSelectedItem changes only after
         * the listener returns, so during the callback getSelectedItem still gives the previous
         * index.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
            String strText = m_adapter.getItem(which);
            setText(strText);
            m_listener.onItemSelected(which, strText);
            m_iSelectedItem = which;
            dismiss();
        }
    }
}
