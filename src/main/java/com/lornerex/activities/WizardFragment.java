/*
 * Shows one page of a profile setup wizard, picked by the WizardStep stored in the fragment
 * arguments. newInstance packs the step and an optional country and city into the arguments, and
 * onCreate reads them back and gets the UserPrefs object. onCreateView inflates the step's layout,
 * and setupStep fills its fields from the profile and attaches watchers that write each edit
 * straight back to it. The review page keeps its views so that an ATTACH_DATA local broadcast can
 * refresh them through updateReview. Its done button finishes the activity with RESULT_OK.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.cache.UserPrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.lornerex.activities.permissions.PermissionFragment;
import com.lornerex.windsurf.R;

public class WizardFragment extends PermissionFragment {

	/**
	 * Stores no country or city, so both fields stay null and the LOCATION page shows only what
	 * the profile already holds.
	 */
	public static WizardFragment newInstance(WizardStep step) {
		WizardFragment wf = new WizardFragment();
		Bundle args = new Bundle();
		args.putSerializable("page", step);
		wf.setArguments(args);
		return wf;
	}

	/**
	 * The country and city become defaults on the LOCATION page, and they are used only when the
	 * profile's own value is empty.
	 */
	public static WizardFragment newInstance(WizardStep step, String countryCode, String city) {
		WizardFragment wf = new WizardFragment();
		Bundle args = new Bundle();
		args.putSerializable("page", step);
		args.putString("country", countryCode);
		args.putString("city", city);
		wf.setArguments(args);
		return wf;
	}

	/**
	 * The declaration order matters because setupStep uses ordinal()-1 as the indicator level:
	 * HOWTO gives -1, PERSONAL 0, LOCATION 2 and REVIEW 4. Reordering the constants changes the
	 * indicator.
	 */
	protected enum WizardStep {
		HOWTO,
		PERSONAL,
		AVATAR,
		LOCATION,
		ACCOUNT,
		REVIEW,
	}

	/**
	 * Created only in the REVIEW case of setupStep, so a non-null reviewViews means this fragment
	 * is showing the review page.
	 */
	private class ReviewViews {
		private ImageView avatarView;
		private TextView countryView;
		private TextView cityView;
		private TextView emailView;
		private TextView passwordView;
		private TextView nickView;
		private TextView moodView;
		private Button doneButton;
	}

	// Wizard related
	private WizardStep step;
	/**
	 * Taken from the arguments in onCreate; either may be null.
	 */
	private String country;
	private String city;
	/**
	 * Resolved in onAttach, which runs before onCreateView, so they are ready whenever
	 * updateReview runs.
	 */
	private int errorColor;
	private int bigTextColor;
	private String missingText;

	// Data management
	private UserPrefs profile;

	// Cached views we need for later
	private ReviewViews reviewViews = null;
	/**
	 * Set only on the AVATAR page; onActivityResult draws the picked bitmap into it.
	 */
	private ImageView avatarView;
	/**
	 * Set in startAvatarSelection and cleared in onActivityResult, so taps on the avatar are
	 * ignored while a pick is open.
	 */
	private boolean avatarPickPending;

	/**
	 * Redraws the cached review views and needs reviewViews to be non-null. Unlike the first fill
	 * in setupStep, it replaces an empty value with missingText in errorColor. Mood is never
	 * marked as missing.
	 */
	private void updateReview() {
		reviewViews.avatarView.setImageBitmap(profile.loadAvatar());
		// Each filled branch also resets the colour to bigTextColor, because an earlier refresh
		// may have left the view in errorColor.
		if (profile.getUserCity().equals("")) {
			reviewViews.cityView.setText(missingText);
			reviewViews.cityView.setTextColor(errorColor);
		} else {
			reviewViews.cityView.setTextColor(bigTextColor);
			reviewViews.cityView.setText(profile.getUserCity());
		}
		if (profile.getUserCountry().equals("")) {
			reviewViews.countryView.setText(missingText);
			reviewViews.countryView.setTextColor(errorColor);
		} else {
			reviewViews.countryView.setTextColor(bigTextColor);
			reviewViews.countryView.setText(profile.getUserCountry());
		}
		if (profile.getUsername().equals("")) {
			reviewViews.emailView.setTextColor(errorColor);
			reviewViews.emailView.setText(missingText);
		} else {
			reviewViews.emailView.setTextColor(bigTextColor);
			reviewViews.emailView.setText(profile.getUsername());
		}
		if (profile.getPassword().equals("")) {
			reviewViews.passwordView.setTextColor(errorColor);
			reviewViews.passwordView.setText(missingText);
		} else {
			reviewViews.passwordView.setTextColor(bigTextColor);
			reviewViews.passwordView.setText(profile.getPassword());
		}
		if (profile.getNickname().equals("")) {
			reviewViews.nickView.setTextColor(errorColor);
			reviewViews.nickView.setText(missingText);
		} else {
			reviewViews.nickView.setTextColor(bigTextColor);
			reviewViews.nickView.setText(profile.getNickname());
		}
		reviewViews.moodView.setText(profile.getMood());
		// INVISIBLE rather than GONE keeps the button's space in the layout while the profile is
		// incomplete.
		if (profile.isProfileComplete() == true) {
			reviewViews.doneButton.setVisibility(View.VISIBLE);
		} else {
			reviewViews.doneButton.setVisibility(View.INVISIBLE);
		}
	}

	private void setupStep(ViewGroup view, WizardStep currentStep) {
		ImageView level = (ImageView) view.findViewById(R.id.wizard_step_indicator);
		// Layouts without the indicator view are skipped. For example, LOCATION (ordinal 3) sets
		// level 2.
		if (level != null) {
			level.setImageLevel(currentStep.ordinal()-1);
		}

		switch (currentStep) {
			case PERSONAL:
			{
				EditText field = (EditText) view.findViewById(R.id.wizard_nick);
				// The watcher is added after the prefill, so loading the saved value does not
				// write it back to the profile.
				if (!profile.getNickname().equals("")) {
					field.setText(profile.getNickname());
				}
				// There is no separate save step; every change is stored in the profile at once.
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setNickname(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				field = (EditText) view.findViewById(R.id.wizard_mood);
				if (!profile.getMood().equals("")) {
					field.setText(profile.getMood());
				}
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setMood(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				break;
			}
			case AVATAR:
			{
				Bitmap bmp = profile.loadAvatar();
				avatarView = (ImageView) view.findViewById(R.id.wizard_avatar);
				avatarView.setImageBitmap(bmp);
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						// Blocks a second pick from starting before the first one returns a
						// result.
						if (isProfileFragmentBusy()) {
							return;
						}
						startAvatarSelection();
					}
				});
				break;
			}
			case LOCATION:
			{
				// The argument city is written into the profile before it is displayed, so the
				// review page sees it even if the user never edits the field. A value the user
				// already entered always wins.
				if (profile.getUserCity().equals("")) {
					if ((city != null) && !city.equals("")) {
						profile.setUserCity(city);
					}
				}
				EditText field = (EditText) view.findViewById(R.id.wizard_city);
				// Here the text is set even when it is empty, unlike on the other pages.
				field.setText(profile.getUserCity());
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setUserCity(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				if (profile.getUserCountry().equals("")) {
					if ((country != null) && !country.equals("")) {
						profile.setUserCountry(country);
					}
				}
				field = (EditText) view.findViewById(R.id.wizard_country);
				field.setText(profile.getUserCountry());
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setUserCountry(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				break;
			}
			case ACCOUNT:
			{
				EditText field = (EditText) view.findViewById(R.id.wizard_username);
				if (!profile.getUsername().equals("")) {
					field.setText(profile.getUsername());
				}
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setUsername(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				field = (EditText) view.findViewById(R.id.wizard_password);
				if (!profile.getPassword().equals("")) {
					field.setText(profile.getPassword());
				}
				field.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						profile.setPassword(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				break;
			}
			case REVIEW:
			{
				// Caching these views lets updateReview refresh the page later without looking
				// them up again.
				reviewViews = new ReviewViews();

				reviewViews.avatarView = (ImageView) view.findViewById(R.id.wizard_review_avatar);
				reviewViews.avatarView.setImageBitmap(profile.loadAvatar());

				reviewViews.cityView = (TextView) view.findViewById(R.id.wizard_review_city);
				// The first fill sets the plain values; missing-field marking appears only after
				// updateReview runs.
				reviewViews.cityView.setText(profile.getUserCity());
				reviewViews.countryView = (TextView) view.findViewById(R.id.wizard_review_country);
				reviewViews.countryView.setText(profile.getUserCountry());
				reviewViews.emailView = (TextView) view.findViewById(R.id.wizard_review_email);
				reviewViews.emailView.setText(profile.getUsername());
				reviewViews.passwordView = (TextView) view.findViewById(R.id.wizard_review_password);
				reviewViews.passwordView.setText(profile.getPassword());
				reviewViews.nickView = (TextView) view.findViewById(R.id.wizard_review_nick);
				reviewViews.nickView.setText(profile.getNickname());
				reviewViews.moodView = (TextView) view.findViewById(R.id.wizard_review_mood);
				reviewViews.moodView.setText(profile.getMood());
				reviewViews.doneButton = (Button) view.findViewById(R.id.wizard_review_done);
				reviewViews.doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						// Marks the settings as reviewed before finishing, so the calling activity
						// gets RESULT_OK with the flag already stored.
						profile.setUserSettingsReview(true);
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				});
				if (profile.isProfileComplete() == true) {
					reviewViews.doneButton.setVisibility(View.VISIBLE);
				} else {
					reviewViews.doneButton.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	}

	/**
	 * Only the fragment that holds the review page reacts. Other steps receive the broadcast and
	 * do nothing, because their reviewViews is null.
	 */
	private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals("android.intent.action.ATTACH_DATA")) {
				// Update the review page, might now be different after attaching.
				if (reviewViews != null) {
					updateReview();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragment = null;
		// Each step maps to exactly one layout, and setupStep then finds its view ids inside that
		// layout.
		switch (step) {
			case HOWTO:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_howto, container, false);
				break;
			case ACCOUNT:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_account, container, false);
				break;
			case PERSONAL:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_personal, container, false);
				break;
			case AVATAR:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_picture, container, false);
				break;
			case LOCATION:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_location, container, false);
				break;
			case REVIEW:
				fragment = (ViewGroup) inflater.inflate(R.layout.wizard_fragment_review, container, false);
				break;
		}
		// Runs on every fresh view, so the watchers and listeners attach to the new views each
		// time the view is recreated.
		setupStep(fragment, step);
		return fragment;
	}

	/**
	 * True from an avatar pick until its result arrives.
	 */
	private boolean isProfileFragmentBusy() {
		return avatarPickPending;
	}

	@Override
	protected void startAvatarSelection() {
		// The flag is set before super starts the pick, so a quick second tap already sees the
		// fragment as busy.
		avatarPickPending = true;
		super.startAvatarSelection();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every request code and every result, including a cancel, so the avatar can
		// be tapped again.
		avatarPickPending = false;

		Bitmap result = null;
		switch (requestCode) {
			// The bitmap is read only when the avatar result is OK and the extras are present.
			case RC_AVATAR_IMAGE_PICK:
			{
				// All three checks must pass. A cancelled pick or missing extras leaves result
				// null and the current avatar unchanged.
				if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null)) {
					result = (Bitmap) data.getExtras().getParcelable("avatarBitmap");
				}
				break;
			}
		}

		if (result != null) {
			// Only the AVATAR page reaches this line with a non-null result, because only its
			// click starts the pick.
			avatarView.setImageBitmap(result);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// These resources are read from the activity before super.onAttach, so they are ready
		// before any view is built.
		missingText = activity.getResources().getString(R.string.missing);
		errorColor = activity.getResources().getColor(R.color.error);
		bigTextColor = activity.getResources().getColor(R.color.bigtext_color);

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
		// whole lifetime, not just while its view exists.
		LocalBroadcastManager bcHelper = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter iff = null;
		iff = new IntentFilter("android.intent.action.ATTACH_DATA");
		bcHelper.registerReceiver(attachReceiver, iff);
		// Load wizard specific info
		step = (WizardStep) getArguments().getSerializable("page");
		city = getArguments().getString("city");
		country = getArguments().getString("country");
		profile = UserPrefs.getInstance(getActivity());
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(attachReceiver);
		super.onDestroy();
	}
}
