/*
 * Shows one resource category as a flat list and opens a resource's document when its row is
 * tapped. The requested category's own visible resources come first, with no header. Each direct
 * child category's visible resources follow under a header bearing the child's title. Both
 * collections are loaded once from their stores in onCreate and filtered in memory, and the
 * requested category's title goes to the action bar. launchResourceItem is static and takes the
 * activity as a parameter, so it needs no instance.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.ResourceCategoryStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.ui.ResourceListItem;
import com.lorvafen.airmobility.client.android.ui.ResourceListItemAdapter;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceCategoryIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceCategoryActivity extends CustomActivity implements AdapterView.OnItemClickListener {
    /*
     *
     * Properties
     *
     */

    private ListView m_layout;

    /*
     *
     * State Overrides
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /*
         * Get Parameters
         */

        String resourceCategoryId = this.getIntent().getStringExtra("id");

        /*
         * Layout
         */

        m_layout = (ListView) getLayoutInflater().inflate(R.layout.resource_category_page, null);
        m_layout.setDivider(null);

        setContentView(m_layout);
        m_layout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
        m_layout.setOnItemClickListener(this);

        /*
         * Collections
         */
        long categoryId = LongUtils.tryParseLong(resourceCategoryId, -1);

        // AirMobilityResourceCategoryIndex
        List<AirMobilityResourceCategoryIndex> categoryList = new ResourceCategoryStore(this).getResourceCategoryCollection();

        // AirMobilityResourceIndex
        List<AirMobilityResourceIndex> resourceList  = new ResourceStore(this).getResourceCollection(null);

        // ResourceListItem
        List<ResourceListItem> listItems = new ArrayList<ResourceListItem>();

        /*
         * List Layout
         */

        boolean addHeader = false;
        ResourceListItem lastAdded = null;

        // Example: with id 5 requested and categories in the order 5, 7 (parent 5), 9 (parent 3),
        // the visible resources of 5 are added with no header. Then come a header with 7's title
        // and 7's resources, and 9 is skipped. Output order follows the store's category order.
        for (AirMobilityResourceCategoryIndex category : categoryList) {
            // We only want the requested parent node, and its children.
            if (category.getId() == categoryId || category.getParentId() == categoryId) {
                // Child categories of the requested node get a header.
                // The requested node itself has no header; its title goes to the action bar.
                if (category.getParentId() == categoryId) {
                    // The header is only queued here and is written just before this child's first
                    // visible resource, so a child with no visible resources gets no header.
                    addHeader = true;
                } else {
                    // Title of action bar
                    getSupportActionBar().setTitle(category.getTitle());
                }

                // Add resources that belong to the category.
                for (AirMobilityResourceIndex item : resourceList) {
                    // Resources are matched to a category by category_id, and hidden ones are
                    // skipped; the whole resource list is scanned once per matching category.
                    if (item.category_id == category.getId() && !item.is_hidden) {
                        if (addHeader) {
                            listItems.add(new ResourceListItem(category.getTitle()));

                            if (lastAdded != null) {
                                // The row just above a new header loses its line below, so the
                                // header alone separates the groups.
                                lastAdded.lineBelow = false;
                            }

                            addHeader = false;
                        }

                        // The text after the last dot chooses the icon, so report.pdf gives pdf;
                        // with no dot, lastIndexOf returns -1 and the whole name is used.
                        String fileExtension = item.local_filename.substring(item.local_filename.lastIndexOf(".") + 1);
                        ResourceListItem newItem = new ResourceListItem(item.title, item.description, item.id, IconUtils.FileExtensionToIconId(fileExtension), false);
                        listItems.add(newItem);
                        lastAdded = newItem;
                    }
                }
            }
        }

        m_layout.setAdapter(new ResourceListItemAdapter(this, listItems));
    }

    /*
     *
     * Adapters
     *
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResourceListItem item = (ResourceListItem) parent.getItemAtPosition(position);
        // Records one usage under the row's Id, and launchResourceItem then records its own usage
        // under the stored id.
        ResourceUsageStore.incrementUsage(this, item.Id, "file", new Date(), true);
        launchResourceItem(this, item.Id);
    }

    public static void launchResourceItem(Activity activity, String resourceId) {
        // Get ResourceIndex and open file
        List<AirMobilityResourceIndex> resourceItems = new ResourceStore(activity).getResourceCollection(resourceId);
        // The store lookup is filtered by resourceId; only the first match is opened, and nothing
        // happens when there is no match.
        if (resourceItems != null && resourceItems.size() > 0) {
            AirMobilityResourceIndex resourceItem = resourceItems.get(0);

            if (resourceItem != null) {
                // Track usage statistics for this navigation item
                String rUid = resourceItem.id;
                // Usage is keyed by the id without a leading r, so r42 becomes 42; other ids are
                // used as they are.
                if (rUid.startsWith("r")) {
                    rUid = rUid.substring(1);
                }
                ResourceUsageStore.incrementUsage(activity, rUid, "file", new Date(), true);

                // Open file
                FileUtils.openDocument(activity, resourceItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including up, closes the screen.
        finish();
        return true;
    }
}
