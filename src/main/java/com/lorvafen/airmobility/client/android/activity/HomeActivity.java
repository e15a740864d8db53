/*
 * Builds the home screen and its nested icon pages: a grid of action tiles read from local stores,
 * plus an optional background image pager, scrolling ticker, news list and notification bell.
 * onCreate reads the "parent" extra into parentOrderValue, where 0 means the root page, then wires
 * the views and calls setHomePageIcons and updateNewsData. A refresh (swipe, periodic timer or
 * resume) goes through doRefresh, and its outcome comes back to handleEndRetrieveForms, which
 * saves or reverts credentials, starts outbox and inbox work and rebuilds the page. Tile taps go
 * through takeActionIconAction into the static takeAction dispatcher, which other activities can
 * also call.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.LocationService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.ActionIconItemStore;
import com.lorvafen.airmobility.client.android.storage.BackgroundImageStore;
import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.storage.NotificationItemStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.storage.TickerItemStore;
import com.lorvafen.airmobility.client.android.ui.ActionIconAdapter;
import com.lorvafen.airmobility.client.android.ui.ActionIconHandler;
import com.lorvafen.airmobility.client.android.ui.AspectRatioImageView;
import com.lorvafen.airmobility.client.android.ui.DownloadProgressView;
import com.lorvafen.airmobility.client.android.ui.GridAutofitLayoutManager;
import com.lorvafen.airmobility.client.android.ui.HeightScaledViewPager;
import com.lorvafen.airmobility.client.android.ui.ImagePagerAdapter;
import com.lorvafen.airmobility.client.android.ui.ImageResourceView;
import com.lorvafen.airmobility.client.android.ui.NewsListItem;
import com.lorvafen.airmobility.client.android.ui.NewsListItemAdapter;
import com.lorvafen.airmobility.client.android.ui.NonScrollListView;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.HandleEndRetrieveForms;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;
import com.lorvafen.airmobility.client.storage.BackgroundImageIndex;
import com.lorvafen.airmobility.client.storage.TickerItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeActivity extends CustomActivity implements ActionIconHandler, AdapterView.OnItemClickListener {

	/**
	 * Order value of the tile whose children this page shows; 0 selects the root page, which alone
	 * gets the settings menu, swipe refresh, background pager, ticker and news list.
	 */
	private int parentOrderValue = 0;

	private ActionIconAdapter adapter;
	RecyclerView recyclerView;
	GridAutofitLayoutManager gridAutofitLayoutManager;
	TabLayout tabLayout;
	LinearLayout tabLayoutContainer;
	/**
	 * True only when config "interfaceStyle" equals "msTile"; it selects the tabbed layout, the
	 * light background and the news list styling.
	 */
	private Boolean useNewUI = false;
	private SwipeRefreshLayout m_swipeRefresh = null;
	private Menu menu = null;
	/**
	 * Name of the "newsList" tile taken out of the grid when the news format is 2 or higher,
	 * otherwise null; setHomePageIcons resets it on each rebuild.
	 */
	private String newsListTitle;

	private NonScrollListView trailingListView;
	private DownloadProgressView downloadProgressView;
	private Handler refreshStatusHandler;
	private BroadcastReceiver formSubmissionReceiver;
	private BroadcastReceiver newMessageReceiver;

	/**
	 * Static, so it is shared by every instance; when it is set, onActivityResult rebuilds the
	 * tiles and news, and each rebuild path clears it.
	 */
	public static boolean contentUpdate;

	private void doRefresh() {
		MainActivity.doRefresh(this, new HandleEndRetrieveForms() {
			@Override
			public void handleEndRetrieveForms(boolean bSuccess, String errorMessage) {
				HomeActivity.this.handleEndRetrieveForms(bSuccess, errorMessage);
			}});
	}

	/**
	 * displayId is not passed on; this behaves exactly like doRefresh.
	 */
	private void refreshToIdentifier(String displayId) {
		doRefresh();
	}

	/**
	 * Success without a message keeps the newly entered identifier and password; a failure, or a
	 * success that carries a message, shows the text and reverts both. The outbox is then handled
	 * whatever the outcome, either through a manual check when "manualSubmissions" is "true"
	 * (trimmed, any case) or by starting the outbox service. Only on success is the inbox
	 * processed and the page refreshed: the root page rebuilds in place, while a nested page
	 * finishes and returns to the home activity, because its parent tile may no longer exist.
	 */
	public void handleEndRetrieveForms(boolean bSuccess, String errorMessage) {
		if (!bSuccess) {
			MainActivity.displayError(this, errorMessage, null);
			CustomApplication.getAmApplication().revertClientIdentifier();
			CustomApplication.getAmApplication().revertClientPassword();
		}
		else if (!StringUtils.isEmpty(errorMessage)) {
			MainActivity.displayMessage(this, errorMessage, null);
			CustomApplication.getAmApplication().revertClientIdentifier();
			CustomApplication.getAmApplication().revertClientPassword();
		}
		else {
			CustomApplication.getAmApplication().saveClientIdentifier();
			CustomApplication.getAmApplication().saveClientPassword();
		}
		String submissionMode = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");
		if (submissionMode != null && submissionMode.trim().equalsIgnoreCase("true")) {
			MainActivity.doManualOutboxCheck(null, null);
		}
		else {
			OutboxService.startOutboxService(this);
		}
		if (bSuccess) {
			InboxService.processManually(this);
			if (parentOrderValue == 0) {
				setHomePageIcons();
				updateNewsData();
				HomeActivity.contentUpdate = false;
			} else {
				HomeActivity.contentUpdate = false;
				finish();
				goHome();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On the root page the menu is cleared and inflated again each time it is prepared, so the
		// bell state is recomputed every time the menu is shown; nested pages keep the default
		// menu.
		if (parentOrderValue == 0) {
			menu.clear();
			getMenuInflater().inflate(R.menu.main_settings, menu);
			this.menu = menu;
			updateOptionsMenuContent();
			return super.onCreateOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item 0 is treated as the notification bell. With no stored notifications it is disabled and
	 * given a transparent icon. Otherwise it shows a plain bell when getNewCount is 0, or the
	 * exclamation bell when there are new items. It does nothing until onPrepareOptionsMenu has
	 * stored a populated menu, and nothing on nested pages.
	 */
	private void updateOptionsMenuContent () {
		if(parentOrderValue != 0)
			return;

		if (menu == null || menu.size() == 0)
			return;

		NotificationItemStore store = new NotificationItemStore(CustomApplication.getAppContext());
		if(store.size() == 0) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setIcon(R.color.transparent);
		} else {
			menu.getItem(0).setEnabled(true);
			if (store.getNewCount() == 0) {
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.alertbell));
			} else {
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.alertbellexclamation));
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child page started with startActivityForResult returns here; the bell is refreshed
		// each time, because returning from the notifications page can change its counts.
		if (HomeActivity.contentUpdate) {
			setHomePageIcons();
			updateNewsData();
			HomeActivity.contentUpdate = false;
		}
		updateOptionsMenuContent();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit current activity
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		if (id == R.id.action_mail) {
			launchNotificationsPage();
			return true;
		}
		if (id == R.id.action_settings) {
			launchSettingsPage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void launchSettingsPage () {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 0);
	}

	protected void launchNotificationsPage () {
		Intent intent = new Intent(this, NotificationsActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Rebuilds the visible page from the stores: the background colour, the tile grid for
	 * parentOrderValue, the action bar title, the header image (the pager on the root page, or the
	 * parent tile's image on nested pages) and the ticker. It is called from onCreate, after a
	 * successful refresh and when contentUpdate is set.
	 */
	private void setHomePageIcons ()
	{
		View contentView = findViewById(android.R.id.content);

		if (useNewUI) {
			contentView.setBackgroundColor(Color.parseColor("#f1f0ee"));
		}
		else {
			contentView.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
		}

		ActionIconItemStore database = new ActionIconItemStore(this);
		ArrayList<ActionIconItemIndex> entries = database.getCollection(parentOrderValue);
		ActionIconItemIndex parentEntry;

		if (parentOrderValue == 0) {
			parentEntry = null;
		} else {
			parentEntry = database.getItem(parentOrderValue);
		}

		ArrayList<ActionIconItemIndex> gridIcons = new ArrayList<ActionIconItemIndex>();
		long newsFormat = CustomApplication.getAmApplication().getConfigValues().getLongValue("userHomeNewsFormat", 0);
		newsListTitle = null;
		// With no stored tiles the grid falls back to two built-in tiles, "Forms" (action
		// formList) and "Resources" (action resourceCategoryList). Otherwise, when
		// userHomeNewsFormat is 2 or more, a "newsList" tile is held back from the grid because
		// updateNewsData shows the news inline. For example, with format 1 it stays as an ordinary
		// tile.
		if (entries == null || entries.size() == 0) {
			gridIcons.add(new ActionIconItemIndex(0L, 0L, "Forms", "formList", "main", 6L, null, null, 0L, null, null, null, null, null));
			gridIcons.add(new ActionIconItemIndex(0L, 0L, "Resources", "resourceCategoryList", "", 29L, null, null, 0L, null, null, null, null, null));
		} else {
			for (int i = 0; i < entries.size(); i++) {
				ActionIconItemIndex entry = entries.get(i);
				if (entry.m_Action.equals("newsList") && newsFormat >= 2) {
					newsListTitle = entry.m_Name;
				} else {
					gridIcons.add(entry);
				}
			}
		}

		adapter = new ActionIconAdapter(this, this, gridIcons);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setAdapter(adapter);

		recyclerView.setLayoutManager(gridAutofitLayoutManager);

		// disable cross-fade between views
		DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator()
		{
			@Override
			public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
				return true;
			}
		};
		recyclerView.setItemAnimator(defaultItemAnimator);

		// Left and right margins are always 20dp; a top margin is added only when the first tile
		// is a separator, 9dp in the tile style and 18dp otherwise.
		Utils.setMargins(recyclerView, Utils.dpToPx(20), null, Utils.dpToPx(20), null);

		if(entries != null && entries.size() > 0 && entries.get(0).m_Action.equals("separator"))
		{
			if (useNewUI) {
				Utils.setMargins(recyclerView, null, Utils.dpToPx(9), null, null);
			}
			else {
				Utils.setMargins(recyclerView, null, Utils.dpToPx(18), null, null);
			}
		}

		// Set background color
		updateAppColor();

		String title;
		// The root title comes from config "userAppTitle" and falls back to the app name string;
		// nested pages use the "actionTitle" extra set by takeAction for "iconList".
		if (parentOrderValue == 0) {
			title = CustomApplication.getAmApplication().getConfigValues().getValue("userAppTitle");
			if (title == null) {
				title = getString(R.string.appTitle);
			}
		} else {
			title = getIntent().getStringExtra("actionTitle");
		}
		getSupportActionBar().setTitle(title);

		// Set background image
		HeightScaledViewPager imageView = (HeightScaledViewPager) findViewById(R.id.image_pager);
		imageView.forceLayout();

		ImageResourceView resourceImage = (ImageResourceView) findViewById(R.id.resource_image_header);
		if (parentOrderValue == 0) {
			if (imageView != null) {
				Long imageChecksum = CustomApplication.getAmApplication().getConfigValues().getLongValue("backgroundImagesChecksum", 0L);
				ArrayList<BackgroundImageIndex> images = new BackgroundImageStore(CustomApplication.getAppContext()).getCollection();
				// With no stored background images the pager is collapsed to zero height and
				// hidden; otherwise it takes a 0.5 height scale.
				if (images.size() == 0) {
					// Hide the view entirely
					imageView.heightScale = 0.0;
					imageView.setVisibility(View.GONE);
				} else {
					imageView.heightScale = 0.5;
					imageView.setVisibility(View.VISIBLE);
					ArrayList<Bitmap> cachedImages = new ArrayList<Bitmap>();
					// Each image is decoded from the app's files directory. A missing, unreadable
					// or undecodable file adds null instead of being skipped, so the bitmap array
					// stays index-aligned with the image index array passed with it to the pager
					// adapter.
					for (int i = 0; i < images.size(); i++) {
						String localFilename = (images.get(i)).m_LocalName;
						File targetFile = new File(CustomApplication.getAppContext().getFilesDir(), localFilename);
						boolean fileRead = false;
						if (targetFile.exists() && targetFile.canRead()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							Bitmap rawBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath(), options);
							if (rawBitmap != null) {
								cachedImages.add(rawBitmap);
								fileRead = true;
							}
						}
						if (!fileRead) {
							cachedImages.add(null);
						}
					}
					ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
					pagerAdapter.setImages(cachedImages.toArray(new Bitmap[0]), images.toArray(new BackgroundImageIndex[0]));
					imageView.setAdapter(pagerAdapter);
					imageView.setPageDots((LinearLayout) findViewById(R.id.pager_dots));
					LinearLayout poweredByView = (LinearLayout) findViewById(R.id.powered_by);
					if (poweredByView != null) {
						poweredByView.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appColor());
					}
				}
			}
		} else {
			if (resourceImage != null) {
				// A nested page shows its parent tile's header image only when that tile has one
				// set; otherwise the header collapses to zero height.
				if (parentEntry != null && !StringUtils.isEmpty(parentEntry.m_HeaderImage)) {
					resourceImage.setResourceImageId("f" + parentEntry.m_HeaderImage);
					resourceImage.heightScale = 0.5;
					resourceImage.setVisibility(View.VISIBLE);
				} else {
					// Hide the view entirely
					resourceImage.heightScale = 0.0;
					resourceImage.setVisibility(View.GONE);
				}
			}
		}


		// Scrolling ticker
		TextView scrollingTicker = (TextView) findViewById(R.id.ticker_text_view);
		if(scrollingTicker != null) {
			TickerItemStore tickerStore = new TickerItemStore(CustomApplication.getAppContext());
			ArrayList<TickerItemIndex> tickerEntries = tickerStore.getCollection();

			// The ticker appears only on the root page and only when the ticker store has entries.
			// All entry texts are joined, each followed by a space, while the colours come from
			// the last entry alone. For example, entries "A" and "B" give "A B ".
			if (tickerEntries != null && tickerEntries.size() > 0 && parentOrderValue == 0) {
				setMarqueeSpeed(scrollingTicker, 40);

				scrollingTicker.setSelected(true);  // Set focus to the textview
				String text = "";
				String textColor = "";
				String backgroundColor = "";
				for (TickerItemIndex entry : tickerEntries) {
					text = text + entry.m_Text;
					textColor = entry.m_TextColor;
					backgroundColor = entry.m_BackgroundColor;
					text = text + " ";
				}

				scrollingTicker.setText(text);

				// Color scheme.  Hashtag required
				int color1;
				// Missing colours fall back to an inverted app scheme: the text takes the app
				// background colour and the ticker background takes the app text colour.
				if(StringUtils.isEmpty(textColor)) {
					color1 = CustomApplication.getAmApplication().getConfigValues().appBackgroundColor();
				} else {
					color1 = Color.parseColor("#" + textColor);
				}
				int color2;
				if(StringUtils.isEmpty(backgroundColor))
				{
					color2 = CustomApplication.getAmApplication().getConfigValues().appTextColor();
				} else {
					color2 = Color.parseColor("#" + backgroundColor);
				}

				scrollingTicker.setTextColor(color1);
				scrollingTicker.setBackgroundColor(color2);

				scrollingTicker.setVisibility(View.VISIBLE);
			} else {
				scrollingTicker.setVisibility(View.GONE);
			}
		}

		NestedScrollView s = (NestedScrollView)findViewById(R.id.scroll_view);
		// Each rebuild returns the page to the top.
		s.scrollTo(0,0);
	}

	public void xonConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}});
	}

	private void showResourcesTabContent() {
		recyclerView.setVisibility(View.VISIBLE);
		trailingListView.setVisibility(View.GONE);
	}
	private void showNewsfeedTabContent() {
		recyclerView.setVisibility(View.GONE);
		trailingListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// GPS_PERMISSION_CODE starts the location service without looking at grantResults.
			case MainActivity.GPS_PERMISSION_CODE: {
				startService(new Intent(this, LocationService.class));
			}
		}
	}

	/**
	 * Sets the marquee speed by reflection. It looks for a private "mMarquee" field on the
	 * superclass of the view's runtime class, then sets "mPixelsPerSecond" on that object. If the
	 * marquee object does not exist yet, nothing is set. Any reflection failure is caught and
	 * printed, which leaves the default speed in place.
	 */
	public static void setMarqueeSpeed(TextView tv, float pixels_per_second) {
		if (tv != null) {
			try {
				Field f_mMarquee = tv.getClass().getSuperclass().getDeclaredField("mMarquee");
				if (f_mMarquee != null) {
					f_mMarquee.setAccessible(true);
					Object marquee = f_mMarquee.get(tv);

					if (marquee != null) {
						Field f_mPixelsPerSecond = marquee.getClass().getDeclaredField("mPixelsPerSecond");
						f_mPixelsPerSecond.setAccessible(true);
						f_mPixelsPerSecond.setFloat(marquee, pixels_per_second);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String interfaceStyleStr = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
		// The style is read before the layout is inflated, because the tab wiring and the column
		// setup below depend on it.
		useNewUI = !StringUtils.isEmpty(interfaceStyleStr) && interfaceStyleStr.equals("msTile");

		// The "parent" extra is a string; a missing or unparsable value gives 0, which selects the
		// root page.
		parentOrderValue = (int) LongUtils.tryParseLong(getIntent().getStringExtra("parent"), 0);

		if (parentOrderValue != 0) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		ActionIconItemStore database = new ActionIconItemStore(this);
		ActionIconItemIndex parentEntry;
		if (parentOrderValue == 0) {
			parentEntry = null;
		} else {
			parentEntry = database.getItem(parentOrderValue);
		}

		setContentView(R.layout.activity_home);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setFocusable(false);
		recyclerView.setHasFixedSize(true);

		tabLayoutContainer = (LinearLayout) findViewById(R.id.tabLayoutContainer);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// Tabs are used only for the root page in the tile style: tab 0 shows the tile grid and
		// tab 1 shows the news list. Any other case hides the whole tab container.
		if (useNewUI && parentOrderValue == 0) {

			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected (TabLayout.Tab tab){
					int position = tab.getPosition();
					switch (position) {
						case 0:
							showResourcesTabContent();
							break;
						case 1:
							showNewsfeedTabContent();
							break;
					}
				}

				@Override
				public void onTabReselected (TabLayout.Tab tab){

				}

				@Override
				public void onTabUnselected (TabLayout.Tab tab){

				}
			});
		}
		else {
			tabLayoutContainer.setVisibility(View.GONE);
		}

		gridAutofitLayoutManager = new GridAutofitLayoutManager(this);
		if (useNewUI) {
			gridAutofitLayoutManager.setColumnWidth(Utils.dpToPx(96), Utils.dpToPx(8));
		}
		else {
			gridAutofitLayoutManager.setColumnWidth(Utils.dpToPx(96), Utils.dpToPx(8));
		}

		m_swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		m_swipeRefresh.setRefreshing(false);
		m_swipeRefresh.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					m_swipeRefresh.setRefreshing(false);
					doRefresh();
				}
			}
		);
		if(parentOrderValue != 0) {
			m_swipeRefresh.setEnabled(false);
		}

		final LinearLayout poweredByView = (LinearLayout) findViewById(R.id.powered_by);
		if(poweredByView != null) {

			ViewGroup.LayoutParams params = poweredByView.getLayoutParams();
			// The footer is 20dp tall on the root page and zero height on nested pages; tapping it
			// opens the about screen.
			params.height = (parentOrderValue == 0) ? Utils.dpToPx(20) : 0;

			// Set background color
			poweredByView.setBackgroundColor(appColor);
			poweredByView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(Intent.ACTION_MAIN);
					myIntent = new Intent(HomeActivity.this, AboutActivity.class);
					HomeActivity.this.startActivity(myIntent);
				}
			});
		}

		trailingListView = (NonScrollListView) findViewById(R.id.trailing_list);
		if (trailingListView != null) {
			trailingListView.setOnItemClickListener(this);
		}

		// The posted runnable runs only after onCreate returns, and by then setHomePageIcons
		// (called further down) has assigned the adapter.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}});

		// Make sure the location service is running if necessary
		MainActivity.startLocationService(this);

		// Show the background image only if we're on the root page and orientation
		// is portrait

		AspectRatioImageView imageView = (AspectRatioImageView) findViewById(R.id.image_view);
		// The headers are shown only in portrait. The pager needs the root page, and the resource
		// header needs a parent tile with a header image. wasVisible collects both, so the shared
		// header container hides when neither is shown.
		if (imageView != null) {
			imageView.heightScale = (parentOrderValue == 0) && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? 0.5 : 0.0;
			imageView.requestLayout();
		}

		boolean wasVisible = false;

		HeightScaledViewPager imageViewPager = (HeightScaledViewPager) findViewById(R.id.image_pager);
		if (imageViewPager != null) {
			boolean isVisible = (parentOrderValue == 0) && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

			imageViewPager.heightScale = isVisible ? 0.5 : 0.0;
			imageViewPager.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			wasVisible = isVisible;
		}

		ImageResourceView resourceImage = (ImageResourceView) findViewById(R.id.resource_image_header);
		if (resourceImage != null) {
			boolean isVisible = (parentEntry != null && !StringUtils.isEmpty(parentEntry.m_HeaderImage)) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			resourceImage.setHeightScale(0.5);
			resourceImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			wasVisible = wasVisible || isVisible;
		}

		RelativeLayout pageHeaderContainer = (RelativeLayout) findViewById(R.id.page_header_container);
		if (pageHeaderContainer != null) {
			pageHeaderContainer.setVisibility(wasVisible ? View.VISIBLE : View.GONE);
		}

		setHomePageIcons();
		updateNewsData();

		// Form submission broadcasts carry a "formId" long extra; a null intent or a missing extra
		// yields 0, which matches no tile.
		formSubmissionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				long formId;
				if (intent != null) {
					formId = intent.getLongExtra("formId", 0);
				}
				else {
					formId = 0;
				}

				formSubmitted(formId);
			}
		};

		// Register for form submissions
		registerReceiver(formSubmissionReceiver, new IntentFilter("com.lorvafen.airmobility.FORM_SUBMITTED"));

		// Push notification broadcasts only refresh the bell icon.
		newMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				updateOptionsMenuContent();
			}
		};
		// Register for push notifications
		registerReceiver(newMessageReceiver, new IntentFilter("com.lorvafen.airmobility.PUSH_NOTIFICATION"));

		refreshStatusHandler = new Handler();
		// Every two minutes (2 * 60 * 1000 ms) the runnable checks whether a forced refresh is due
		// and then reposts itself; onDestroy removes it together with any pending message.
		refreshStatusHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkForceRefresh();
				refreshStatusHandler.postDelayed(this, 2 * 60 * 1000);
			}
		}, 2 * 60 * 1000);

	}

	private boolean reloadAdapter = false;
	/**
	 * Marks the tile adapter for reload on the next onResume. It scans the store's full tile
	 * collection for "form" tiles whose action id equals the submitted id as a string, and records
	 * their animation as stopped, with submit-based stop conditions allowed.
	 */
	private void formSubmitted(long formId)
	{
		reloadAdapter = true;

		String formIdStr = Long.toString(formId);
		ActionIconItemStore database = new ActionIconItemStore(HomeActivity.this);
		ArrayList<ActionIconItemIndex> entries = database.getCollection();
		for (int i=0; i<entries.size(); i++) {
			ActionIconItemIndex entry = entries.get(i);
			if (entry.m_Action != null && entry.m_Action.equals("form"))
			{
				if (entry.m_ActionId != null && entry.m_ActionId.equals(formIdStr)) {
					disableActionIconAnimation(entry, true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (refreshStatusHandler != null) {
			refreshStatusHandler.removeCallbacksAndMessages(null);
		}
		// Both receivers are registered together in onCreate, so the one check covers
		// unregistering both.
		if (formSubmissionReceiver != null) {
			unregisterReceiver(formSubmissionReceiver);
			unregisterReceiver(newMessageReceiver);
		}
		HeightScaledViewPager imageView = (HeightScaledViewPager) findViewById(R.id.image_pager);
		imageView.setAdapter(null);

		super.onDestroy();
	}

	/**
	 * Compares epoch seconds with the stored "lastRefreshAttemptDate". With
	 * forceRefreshAfterSeconds set to 600, a last attempt at 1000 and a current time of 1700, the
	 * gap of 700 exceeds 600 and a refresh starts. A stored value of 0 forces a refresh, while a
	 * configured interval of 0 turns the check off. It returns whether a refresh was started.
	 */
	private synchronized boolean checkForceRefresh() {

		long configuredSeconds = CustomApplication.getAmApplication().getConfigValues().getLongValue("forceRefreshAfterSeconds", 0L);
		if (configuredSeconds != 0) {

			long currentTime = System.currentTimeMillis()/1000;

			long lastRefreshTime = CustomApplication.getAmApplication().getConfigValues().getLongValue("lastRefreshAttemptDate", 0L);

			if (lastRefreshTime == 0 || currentTime - lastRefreshTime > configuredSeconds) {
				doRefresh();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When a forced refresh starts, the method returns early; reloadAdapter then stays set
		// until a later resume, and the refresh itself rebuilds the page when it succeeds.
		if (checkForceRefresh())
			return;


		if (reloadAdapter) {
			reloadAdapter = false;

			HomeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyAllItemsChanged();
				}
			});
		}
	}


	/**
	 * Fills the inline news list only on the root page and only when userHomeNewsFormat is above
	 * 1; in every other case the list is hidden. Category entries are skipped. Each item's icon
	 * defaults to one chosen by category, and an explicit nonzero icon id overrides it through the
	 * IconUtils.iconIdNumbers table. Format 3 is passed to the adapter as its boolean flag.
	 */
	private void updateNewsData () {

		long newsFormat = CustomApplication.getAmApplication().getConfigValues().getLongValue("userHomeNewsFormat", 0);
		if(parentOrderValue == 0 && newsFormat > 1) {

			List<NewsListItem> items = new ArrayList<>();

			NewsItemStore store = new NewsItemStore(this);
			List<AirMobilityNewsItemIndex> newsEntries = store.getCollection(null);
			if (newsEntries != null && !newsEntries.isEmpty()) {
				for (int i = 0; i < newsEntries.size(); i++) {
					AirMobilityNewsItemIndex entry = newsEntries.get(i);
					if (entry.m_bCategory)
						continue;
					int iconId = IconUtils.SmallNewsCategoryToIconId((int) entry.m_CategoryID);
					if (entry.m_IconId != 0) {
						iconId = IconUtils.iconIdNumbers[(int) entry.m_IconId];
					}

					items.add(new NewsListItem(entry.m_Title, entry.m_Subtitle, "n" + Long.toString(entry.m_ItemId), entry.m_ItemId,
							DateUtils.LongToDate(entry.m_Timestamp), iconId, entry.m_Subject, entry.m_Source,
							entry.m_IconColor));
				}
			}

			IconUtils.darken(IconUtils.darkenRatio(CustomApplication.getAmApplication().getConfigValues().appColor(), 0.2), 0.1);

			// In the tile style the list starts hidden and is revealed by the news tab, and it
			// gets 20dp margins, the light background and no dividers.
			trailingListView.setVisibility(useNewUI ? View.GONE : View.VISIBLE);

			if (useNewUI) {
				Utils.setMargins(trailingListView, Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(20));
				trailingListView.setBackgroundColor(Color.parseColor("#f1f0ee"));
				trailingListView.setDivider(null);
			}
			trailingListView.setAdapter(new NewsListItemAdapter(this, items, newsFormat == 3));
		}
		else {
			trailingListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the home screen from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
	 * needed; CLEAR_TOP removes the activities above an existing instance. Config
	 * "useTabbedHomeActivity", which defaults to true, chooses MainActivity; when it is false,
	 * HomeActivity is used instead.
	 */
	public static void goHome () {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(CustomApplication.getAmApplication().getConfigValues().getBooleanValue("useTabbedHomeActivity", true)) {
			intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
					MainActivity.class.getName()));
		}
		else {
			intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
					HomeActivity.class.getName()));
		}

		CustomApplication.getAppContext().startActivity(intent);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Usage is recorded under the adapter's row id, and the item's own Id is passed to the
		// news item screen as a string extra.
		String localId = Long.toString(id);
		ResourceUsageStore.incrementUsage(this, localId, "news", new Date(), true);

		NewsListItem item = (NewsListItem) parent.getItemAtPosition(position);
		Intent myIntent = new Intent(Intent.ACTION_MAIN);
		myIntent = new Intent(this, NewsItemActivity.class);
		myIntent.putExtra("id", Long.toString(item.Id));
		startActivity(myIntent);
	}

	/**
	 * Records a tile's animation as finished by appending its uniqueId to the "|"-separated config
	 * value "actionIconTapped". Tiles without an animation style are ignored. Recording needs a
	 * stop condition, and a "submit" condition counts only when bAllowSubmit is true, so a plain
	 * tap does not stop it but a form submission does. For example, a stored "a1" becomes "a1|b2",
	 * and an id already present leaves the value unchanged.
	 */
	private void disableActionIconAnimation(ActionIconItemIndex item, boolean bAllowSubmit)
	{
		if(StringUtils.isEmpty(item.m_AnimationStyle))
			return;

		if(item.m_AnimationStopCondition != null &&
				(!item.m_AnimationStopCondition.equals("submit") ||
						bAllowSubmit))
		{
			AndroidAirMobilityApplication application = CustomApplication.getAmApplication();
			String value = application.getConfigValues().getValue("actionIconTapped");
			if(value != null && value.contains(item.uniqueId()))
				return;
			if(value == null)
				value = "";
			else if(value.length() > 0)
				value += "|";
			value += item.uniqueId();
			application.getConfigValues().updateValue("actionIconTapped", value);
		}
	}

	/**
	 * Dispatches a tile action by name; unknown actions do nothing. Most branches record usage as
	 * "actionIcon" under usageId. "form" and "newsItem" instead record it under actionId, with
	 * types "form" and "news", and "resource" records nothing here. For "iconList", usageType
	 * carries the tile order, which becomes the "parent" extra of a nested HomeActivity.
	 */
	public static void takeAction(final Activity a, String action, String actionId, String postData, String actionTitle, String usageId, String usageType) {
		switch (action) {
			case "formList":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
						FormListActivity.class.getName()));
				intent.putExtra("displayContext", actionId);
				intent.putExtra("title", actionTitle);
				a.startActivityForResult(intent, 0);
				break;
			case "form":
				ResourceUsageStore.incrementUsage(a, actionId, "form", new Date(), true);
				MainActivity.launchForm(a, actionId, postData, a);
				break;
			case "changeId":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				// Switching identity asks for confirmation first. On "yes" the identifier is set,
				// and a refresh runs only when the caller is a HomeActivity; its
				// handleEndRetrieveForms then saves the new identifier or reverts it.
				new AlertDialog.Builder(a)
						.setMessage(a.getString(R.string.switch_identity, actionTitle))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								CustomApplication.getAmApplication().setClientIdentifier(actionId);
								if (a instanceof HomeActivity) {
									final HomeActivity homeActivity = (HomeActivity)a;
									MainActivity.doRefresh(a, new HandleEndRetrieveForms() {
										@Override
										public void handleEndRetrieveForms(boolean bSuccess, String errorMessage) {
											homeActivity.handleEndRetrieveForms(bSuccess, errorMessage);
										};
									});
								}
							}
						})
						.setNegativeButton(R.string.no, null).show();
				break;
			case "resource":
				ResourceCategoryActivity.launchResourceItem(a, "r" + actionId);
				break;
			// A separator tile behaves like a link: it opens actionId as a URL when that is not
			// empty, and otherwise only records usage.
			case "separator":
			case "url":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				if (!StringUtils.isEmpty(actionId)) {
					AndroidServerUtils.openUrl(a, actionId);
				}
				break;
			case "newsList":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
						NewsListActivity.class.getName()));
				intent.putExtra("title", actionTitle);
				a.startActivityForResult(intent, 0);
				break;
			case "resourceCategoryList":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
						ResourceCategoryListActivity.class.getName()));
				intent.putExtra("title", actionTitle);
				a.startActivityForResult(intent, 0);
				break;
			case "iconList":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(), HomeActivity.class.getName()));
				intent.putExtra("parent", usageType);
				intent.putExtra("actionTitle", actionTitle);
				a.startActivityForResult(intent, 0);
				break;
			case "resourceCategory":
				ResourceUsageStore.incrementUsage(a, usageId, "actionIcon", new Date(), true);
				// Launch resource category activity
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
						ResourceCategoryActivity.class.getName()));
				intent.putExtra("id", actionId);
				intent.putExtra("title", actionTitle);

				a.startActivityForResult(intent, 0);
				break;
			case "newsItem":
				ResourceUsageStore.incrementUsage(a, actionId, "news", new Date(), true);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(),
						NewsItemActivity.class.getName()));
				intent.putExtra("id", actionId);
				intent.putExtra("title", actionTitle);

				a.startActivityForResult(intent, 0);
				break;
		}
	}

	@Override
	public void takeActionIconAction(ActionIconItemIndex speedTile) {
		disableActionIconAnimation(speedTile, false);
		adapter.notifyDataSetChanged();

		takeAction(this, speedTile.m_Action, speedTile.m_ActionId, "", speedTile.m_Name, speedTile.m_Id.toString(), speedTile.m_Order.toString());
	}
}
