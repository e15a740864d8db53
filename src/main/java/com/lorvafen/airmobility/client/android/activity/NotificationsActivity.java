/*
 * Shows stored notifications in a RecyclerView. The user can swipe one item away, or delete all
 * items after confirming. When the screen is left by back or up navigation, every stored
 * notification is marked as no longer new. Each action opens its own NotificationItemStore on this
 * activity. The adapter and the store stay in step because the same handler updates both.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.NotificationItemStore;
import com.lorvafen.airmobility.client.android.ui.NotificationsAdapter;
import com.lorvafen.airmobility.client.android.ui.SwipeToDeleteCallback;
import com.lorvafen.airmobility.client.storage.NotificationItemIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class NotificationsActivity extends CustomActivity {
    /*
     *
     * Properties
     *
     */

    private boolean useNewUI = false;
		
	private CoordinatorLayout layout;
	private RecyclerView recyclerView;
	private NotificationsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tile interface style uses the new UI
        String interfaceStyle = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
        if (!StringUtils.isEmpty(interfaceStyle) && interfaceStyle.equals("msTile")) {
            useNewUI = true;
        }

		/*
		 * Display Options
		 */

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		// The inflated root is kept so that the background colour and the recycler view lookup act
		// on the same view tree.
		setContentView((layout = (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_notifications, null)));

        if (useNewUI) {
            layout.setBackgroundColor(Color.parseColor("#f1f0ee"));
        } else {
            layout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
        }
		
		/*
		 * Recycler View
		 */

		recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
		if (recyclerView != null) {
            // The swipe callback reads adapter only when a swipe happens, and by then the next
            // line has assigned it.
            enableSwipeToDeleteAndUndo(); // support swipe to delete

			adapter = new NotificationsAdapter(new NotificationItemStore(this).getCollection(false));
			recyclerView.setAdapter(adapter);
		}
	}


	/**
	 * Reads every stored notification and writes each one back with m_IsNew cleared, one set call
	 * per item; an empty store writes nothing.
	 */
	private void CleanupNotifications() {
		NotificationItemStore itemStore = new NotificationItemStore(this);

		for (NotificationItemIndex current: itemStore.getCollection(false)) {
			current.m_IsNew = false;
			itemStore.set(current);
		}
	}

	@Override
	public void onBackPressed() {
		CleanupNotifications();

		// On Back, we just finish
        finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        // This item is in group 1 with item id 0, so onOptionsItemSelected skips the group 0
        // branch and reaches the item id branch.
        menu.add(1, 0, 0, "Delete All");

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group 0 items, such as the up button, clean up and close the screen. Any other item with
		// id 0, here Delete All, asks for confirmation. Every item is reported as handled.
		if (item.getGroupId() == 0) {
			// On Back, we just finish
			CleanupNotifications();

			// Finish
			finish();
		} else if (item.getItemId() == 0) {
			// Delete All
			ConditionalDeleteAll();
		}

		return true;
	}

	/**
	 * Nothing is removed unless yes is tapped, and because the dialog is not cancelable one of the
	 * two buttons must be chosen.
	 */
	private void ConditionalDeleteAll() {
		new AlertDialog.Builder(this)
	        .setTitle("Delete All")
			.setCancelable(false)
	        .setMessage("Are you sure you want to delete all notifications?")
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	// Delete all notifications
					NotificationItemStore store = new NotificationItemStore(NotificationsActivity.this);
					store.clear();
					
					// Clear the list view
					adapter.clear();
					
	            }
	        })
	        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Do nothing, just cancel
	            } 
	        }).show();
	}


    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The item is read before removeItem so that it is the swiped row; after removal,
                // that position holds the next item.
                final int position = viewHolder.getAdapterPosition();
                final NotificationItemIndex item = (NotificationItemIndex) adapter.getData().get(position);

                adapter.removeItem(position);

                // Remove from the store
                NotificationItemStore store = new NotificationItemStore(NotificationsActivity.this);
                store.removeItem(item);
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }
}
