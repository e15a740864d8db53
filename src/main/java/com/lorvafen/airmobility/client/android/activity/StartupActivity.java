/*
 * Runs a paged intro slideshow of configurable drawables with pager dots, then shows a final
 * loading image and makes sure a client identifier is set before refreshing forms and opening the
 * home screen. onCreate builds imageIds from the "introGraphics" setting and appends the
 * "introGraphic" loading image as the last entry. step pages through every entry except that last
 * one, and skip jumps to it, hides the navigation and calls checkIfIdNeeded. Each refresh started
 * from here reports back to handleEndRetrieveForms, which shows any message and then lets
 * finishEndRetrieveForms save or revert the id and password, start submissions and open the main
 * or home activity.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.MessagingService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.GuidStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.utils.HandleEndRetrieveForms;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.acra.ACRA;

public class StartupActivity extends AppCompatActivity {
	ImageView m_imageView;
	ImageButton m_button;
	ImageButton m_previousButton;
	Button m_otherButton;
	Button m_otherPButton;
	LinearLayout m_dots;
	ArrayList<ImageButton> m_dotArray = new ArrayList<ImageButton>();
	/**
	 * Index into imageIds: while paging it stays within 0..size-2, and skip sets it to size-1, the
	 * loading image.
	 */
	int imageNumber = 0;
	/**
	 * Drawable resource ids with the intro pages first and the loading image last; a name with no
	 * matching drawable is stored as 0.
	 */
	ArrayList<Integer> imageIds;
	Button m_skipButton;

	/**
	 * Builds a non-cancelable dialog with a numeric field; OK validates the entry and refreshes
	 * with the new id, while the other button either cancels or exits depending on whether an id
	 * already exists.
	 */
	private void askForClientId() {
		final AlertDialog idDialog = new AlertDialog.Builder(this).setTitle(R.string.appTitle).setCancelable(false).create();
		idDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.id_edit, null);

		final EditText editTextId =
		(EditText)view.findViewById(R.id.edit_text_id);
		// No sign is accepted but a decimal point is.
		editTextId.setKeyListener(new DigitsKeyListener(false, true));
		Button leftButton = (Button)view.findViewById(R.id.id_edit_left_button);
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				idDialog.dismiss();
				String oldClientId = CustomApplication.getAmApplication().getClientIdentifier();
				String newClientId = editTextId.getText().toString();
				// Each check shows an error and stops, so only a non-empty, valid id that differs
				// from the current one reaches the refresh.
				if (StringUtils.isEmpty(newClientId)) {
					MainActivity.displayError(
						CustomApplication.getAppContext(),
						StartupActivity.this.getString(R.string.no_empty_id),
						null
					);
				} else {
					if(!CustomApplication.getAmApplication().isValidIdNumber(newClientId)) {
						MainActivity.displayError(
							CustomApplication.getAppContext(),
							StartupActivity.this.getString(R.string.invalid_id),
							null
						);
					} else {
						if(oldClientId != null && newClientId.equals(oldClientId)) {
							MainActivity.displayError(
								CustomApplication.getAppContext(),
								StartupActivity.this.getString(R.string.same_id),
								null
							);
						} else {
							// The id is only set here; finishEndRetrieveForms saves it when the
							// refresh succeeds and reverts it when it fails.
							CustomApplication.getAmApplication().setClientIdentifier(newClientId);
							MainActivity.doRefresh(StartupActivity.this, new HandleEndRetrieveForms() {
								public void handleEndRetrieveForms(boolean a_bSuccess, String a_sMessage) {
									StartupActivity.this.handleEndRetrieveForms(a_bSuccess, a_sMessage);
								}
							});
						}
					}
				}
			}
		});
		Button rightButton = (Button)view.findViewById(R.id.id_edit_right_button);
		if (!StringUtils.isEmpty(CustomApplication.getAmApplication().getClientIdentifier())) {
			editTextId.setText(CustomApplication.getAmApplication().getClientIdentifier());
			// Selects the whole current id so typing replaces it instead of appending to it.
			editTextId.setSelection(0, CustomApplication.getAmApplication().getClientIdentifier().length());
			leftButton.setText(R.string.okay);
			rightButton.setText(R.string.cancel);
			rightButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					idDialog.dismiss();
				}
			});
		} else {
			editTextId.setText("");
			leftButton.setText(R.string.okay);
			rightButton.setText(R.string.exit);
			rightButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// With no id yet, this button closes the startup screen and not only the
					// dialog.
					StartupActivity.this.finish();
					idDialog.dismiss();
				}
			});
		}
		idDialog.setView(view);

		editTextId.setFocusableInTouchMode(true);
		editTextId.setFocusable(true);
		editTextId.requestFocus();
		idDialog.show();
	}

	@Override
	protected void onCreate(Bundle a_bundle)
	{
		super.onCreate(a_bundle);
		// Failures in messaging setup are reported silently through ACRA and startup carries on.
		try {
			MessagingService.startService(this);
			MessagingService.getToken();
			Intent i = getIntent();
			if(i != null) {
				// When the launch extras are taken as a message, the activity ends here without
				// showing the intro.
				if(MessagingService.onMessageReceived(i.getExtras())) {
					finish();
					return;
				}
			}
			getSupportActionBar().hide();
			if(android.os.Build.VERSION.SDK_INT >= 19) {
                getWindow();
			}
		} catch(Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		}

		GuidStore guidStore = new GuidStore(this);
		String currentGuid = guidStore.getGuid();

		//Generate GUID if needed
		if(StringUtils.isEmpty(currentGuid)) {
			// The value is read back from the store so the application receives what was
			// persisted; an existing GUID is not passed on here.
			guidStore.setGuid(UUID.randomUUID().toString());
			CustomApplication.getAmApplication().setGuid(guidStore.getGuid());
		}
		AndroidAirMobilityApplication app = CustomApplication.getAmApplication();
		
		LayoutInflater inflater = getLayoutInflater();
		ConstraintLayout layout = (ConstraintLayout)inflater.inflate(R.layout.activity_startup, null);
		setContentView(layout);
		m_imageView = (ImageView)layout.findViewById(R.id.image_view);

		// Both the image button and the larger text button move forward, and the pair below both
		// move back.
		m_button = (ImageButton)layout.findViewById(R.id.next_button);
		m_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				next(true);
			}
		});
		m_otherButton = (Button)layout.findViewById(R.id.bigger_button);
		m_otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				next(true);
			}
		});
		m_previousButton = (ImageButton)layout.findViewById(R.id.previous_button);
		m_previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				previous(true);
			}
		});
		m_otherPButton = (Button)layout.findViewById(R.id.bigger_pbutton);
		m_otherPButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				previous(true);
			}
		});
		m_skipButton = (Button)layout.findViewById(R.id.skip_button);
		m_skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				skip();
			}
		});

		String introGraphicsSetting = app.getConfigValues().getValue("introGraphics");
		if (introGraphicsSetting == null) introGraphicsSetting = "consumer1;consumer2;consumer3";
		String[] introGraphicsSettingSplit = introGraphicsSetting.split(";");
		// A value made only of separators, such as ";;", splits to an empty array, so the three
		// defaults are used instead.
		if (introGraphicsSettingSplit.length == 0) {
			introGraphicsSettingSplit = new String[]{"consumer1", "consumer2", "consumer3"};
		}
		imageIds = new ArrayList<Integer>();
		Resources resources = CustomApplication.getAppContext().getResources();
		for (String as : introGraphicsSettingSplit) {
			// getIdentifier looks the name up among this package's drawables and yields 0 when
			// nothing matches.
			int resourceId = resources.getIdentifier(as, "drawable", getPackageName());
			imageIds.add(Integer.valueOf(resourceId));
		}

		String loadingGraphicSetting = app.getConfigValues().getValue("introGraphic");
		if (loadingGraphicSetting == null) loadingGraphicSetting = "building_reflection";
		int loadingGraphicResourceId = resources.getIdentifier(loadingGraphicSetting, "drawable", getPackageName());
		// With the defaults this gives four entries: pages at indices 0 to 2 and the loading image
		// at 3.
		imageIds.add(loadingGraphicResourceId);

		m_dots = (LinearLayout)layout.findViewById(R.id.pager_dots);
		for (int i = 0; i < imageIds.size() - 1; i++) {//-1: the last image is the loading graphic, not a page
			ImageButton dot = new ImageButton(this);
			// Each dot is 8dp square with 4dp on the left and right; the defaults give three dots.
			ViewGroup.MarginLayoutParams mL = new ViewGroup.MarginLayoutParams(Utils.dpToPx(8), Utils.dpToPx(8));
			mL.setMargins(Utils.dpToPx(4), Utils.dpToPx(0), Utils.dpToPx(4), Utils.dpToPx(0));
			dot.setLayoutParams(mL);
			dot.setBackgroundResource(R.drawable.round_button);
			m_dots.addView(dot);
			m_dotArray.add(dot);
		}

		// skip stores false for this setting, so later launches go straight to the loading image
		// and the id check.
		if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("showWholeIntro", true)) {
			step(0);
		} else {
			skip();
		}
	}
	/**
	 * Moves by the given offset and clamps the result to the pages, then refreshes the dots, arrow
	 * dimming and skip label to match.
	 */
	private void step(int by) {
		imageNumber += by;
		if (imageNumber < 0) {
			imageNumber = 0;
		}
		// With four entries, pressing next on page 2 gives 3, which is clamped back to 2, so
		// paging never shows the loading image.
		if (imageNumber >= imageIds.size()-1) {
			imageNumber = imageIds.size()-2;//-2: skip the trailing loading graphic
		}

		for (int i = 0; i < m_dotArray.size(); i++) {
			// The current page's dot is fully opaque (255) and every other dot is faint (80).
			m_dotArray.get(i).getBackground().setAlpha(i == imageNumber ? 255 : 80);
		}

		m_imageView.setImageResource(imageIds.get(imageNumber));
		// The next arrow is dimmed on the last page and the previous arrow on the first page,
		// though both stay clickable.
		m_button.setAlpha(imageNumber == imageIds.size()-2 ? 0.5f : 1.0f);
		m_previousButton.setAlpha(imageNumber == 0 ? 0.5f : 1.0f);
		m_skipButton.setText(imageNumber == imageIds.size()-2 ? "Done" : "Skip");
	}
	/**
	 * Shows the loading image full-bleed with all navigation hidden, then hands over to the id
	 * check.
	 */
	private void skip() {
		imageNumber = imageIds.size()-1;
		m_button.setVisibility(View.GONE);
		m_otherButton.setVisibility(View.GONE);
		m_previousButton.setVisibility(View.GONE);
		m_otherPButton.setVisibility(View.GONE);
		m_skipButton.setVisibility(View.GONE);

		m_imageView.setImageResource(imageIds.get(imageNumber));
		// Persisting false makes later launches skip the slideshow.
		CustomApplication.getAmApplication().getConfigValues().updateValue("showWholeIntro", Boolean.valueOf(false));
		ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams)m_imageView.getLayoutParams();
		// Clearing the vertical margins and using CENTER_CROP lets the loading image fill the
		// screen.
		imageParams.topMargin = 0;
		imageParams.bottomMargin = 0;
		m_imageView.setLayoutParams(imageParams);
		m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		checkIfIdNeeded(true);
	}

	private void next(boolean byUser) {
		// step clamps at the last page, so repeated presses stay there.
		step(1);
	}
	private void previous(boolean byUser) {
		step(-1);
	}

	/**
	 * Returns true when it has started a refresh or an id prompt that will continue the flow, and
	 * false when an id is usable but askForId is false.
	 */
	private boolean checkIfIdNeeded(Boolean askForId) {
		final AndroidAirMobilityApplication app = CustomApplication.getAmApplication();
		String botId = app.getClientIdentifier();
		String demoId = app.getConfigValues().getValue("demoId");
		{
			// Adopts and saves the configured demo id only when no id is set and defaultToDemoId
			// is true.
			if (StringUtils.isEmpty(botId) && !StringUtils.isEmpty(demoId) && app.getConfigValues().getBooleanValue("defaultToDemoId", false)) {
				app.setClientIdentifier(demoId);
				app.saveClientIdentifier();
				botId = demoId;
			}
		}
		boolean needBotId = app.getConfigValues().getBooleanValue("askForRealId", false);
		// Any id other than the demo id counts as a real one, so askForRealId only forces the
		// prompt while the id is missing or equals demoId.
		if (botId != null && !botId.equals(demoId)) {
			needBotId = false;
		}
		if (!StringUtils.isEmpty(botId) && !needBotId) {
			if (askForId) {
				MainActivity.doRefresh(
					StartupActivity.this,
					new HandleEndRetrieveForms() {
						public void handleEndRetrieveForms(boolean a_bSuccess, String a_sMessage) {
							StartupActivity.this.handleEndRetrieveForms(
								a_bSuccess, a_sMessage
							);
						}
					}
				);
				return true;
			}
			// Lets finishEndRetrieveForms continue with the reverted id instead of starting
			// another refresh.
			return false;
		}
		// Completion cases: a changed id refreshes; an unchanged id that is still empty finishes
		// the activity; an unchanged existing id refreshes anyway.
		SettingsActivity.askForId(
			false, this, this,
			new SettingsActivity.idCompletion() {
				public void completion(boolean a_bChanged) {
					if (a_bChanged) {
						MainActivity.doRefresh(
							StartupActivity.this,
							new HandleEndRetrieveForms() {
								public void handleEndRetrieveForms(boolean a_bSuccess, String a_sMessage) {
									StartupActivity.this.handleEndRetrieveForms(
										a_bSuccess, a_sMessage
									);
								}
							}
						);
					} else {
						if (StringUtils.isEmpty(app.getClientIdentifier())) {
							StartupActivity.this.finish();
						} else {
							MainActivity.doRefresh(
								StartupActivity.this,
								new HandleEndRetrieveForms() {
									public void handleEndRetrieveForms(boolean a_bSuccess, String a_sMessage) {
										StartupActivity.this.handleEndRetrieveForms(
											a_bSuccess, a_sMessage
										);
									}
								}
							);
						}
					}
				}
			}
		);
		return true;
	}
	/**
	 * Runs once the user has seen any retrieve message. Success saves the new id and password;
	 * failure restores the previous ones.
	 */
	private void finishEndRetrieveForms(boolean a_bSuccess) {
		// Saving only after a successful retrieve means a failed id or password never replaces the
		// previously working ones.
		if (a_bSuccess) {
			CustomApplication.getAmApplication().saveClientIdentifier();
			CustomApplication.getAmApplication().saveClientPassword();
		} else {
			CustomApplication.getAmApplication().revertClientIdentifier();
			CustomApplication.getAmApplication().revertClientPassword();
			// After reverting, a prompt or refresh started by the check takes over the flow, so
			// this call stops here.
			if (checkIfIdNeeded(false)) {
				return;
			}
		}
		String sUseManualSubmissions = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");
		// Only the text "true", ignoring case and surrounding spaces, selects the manual outbox
		// check; any other value, or none, starts the outbox service.
		if (sUseManualSubmissions != null && sUseManualSubmissions.trim().equalsIgnoreCase("true")) {
			MainActivity.doManualOutboxCheck(null, null);
		} else {
			OutboxService.startOutboxService(this);
		}
		if (a_bSuccess) {
			ResourceStore store = new ResourceStore(this);
			java.util.List<?> ids = store.getResourceCollection(null);
			// The inbox is processed only after a successful retrieve and only when the resource
			// store holds at least one resource.
			if(ids.size() > 0) InboxService.processManually(this);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// useTabbedHomeActivity defaults to true and opens MainActivity; false opens HomeActivity.
		if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("useTabbedHomeActivity", true)) {
			intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
		} else {
			intent.setComponent(new ComponentName(getPackageName(), HomeActivity.class.getName()));
		}
		// NEW_TASK together with CLEAR_TASK replaces the current task, so Back does not return to
		// this startup screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, 0);
	}
	/**
	 * Every refresh started here reports to this method: a failure shows an error, and a success
	 * with text shows a message. Either dialog then calls finishEndRetrieveForms with the captured
	 * success flag and ignores its own result; a success with no message goes on directly.
	 */
	public void handleEndRetrieveForms(final boolean a_bSuccess, String a_sMessage) {
		MainActivity.AfterMessage o = new MainActivity.AfterMessage() {
			public int afterMessageHandler(boolean a_bResult) {
				StartupActivity.this.finishEndRetrieveForms(a_bSuccess);
				return 0;
			}
		};
		if (!a_bSuccess) {
			MainActivity.displayError(this, a_sMessage, o);
		} else {
			if (!StringUtils.isEmpty(a_sMessage)) {
				MainActivity.displayMessage(this, a_sMessage, o);
			} else {
				finishEndRetrieveForms(a_bSuccess);
			}
		}
	}
}
