/*
 * Shows one rental offer whose id arrives as an intent extra. onCreate binds the views, sends map
 * taps to seeLocation, gives the photo area 60% and the map 30% of the screen height, then starts
 * GetOffer. GetOffer fetches the offer through OfferService in the background. On success it fills
 * the text views, flag icons, both photo pagers and the map marker, and starts RegisterClick to
 * record the visit. Two pagers share one adapter class: a small in-page pager and a full-screen
 * pager that stays hidden until a photo is tapped, with showingImage letting back and menu presses
 * close it first. The contact, report and location handlers read the offer field, so they rely on
 * GetOffer having set it.
 */
package df.misroomies.activities.impl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.classes.Configurations;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.AlertDialogService;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;

/**
 * Show information about an offer
 */
public class OfferActivity extends GeneralActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
	/**
	 * Key of the int extra that holds the offer id; onCreate reads it with getInt, which yields 0
	 * when the key is absent.
	 */
	public static final String OFFER_ID = "id";

	/**
	 * True while the full-screen pager is visible; photo taps set it, and onBackPressed and
	 * onOptionsItemSelected clear it.
	 */
	private boolean showingImage;
	/**
	 * Height in pixels of the photo container, 60% of the screen height, computed once in
	 * onCreate.
	 */
	int heightGalleryContainer;

	LinearLayout mainLayout;
	/**
	 * Full-screen pager, created only in addPhotos; it is touched elsewhere only when showingImage
	 * is true, which a photo tap can set only after addPhotos has run.
	 */
	ViewPager gallery;
	ViewPager smallGallery;
	Button contactInfoButton;
	TextView numberPhotosTextView;
	TextView addressTextView;
	TextView monthlyCostTextView;
	TextView detailsTextView;
	TextView withFornitureTextView;
	LinearLayout flagsLayout;
	Button reportOfferButton;

	/**
	 * Map from the layout's SupportMapFragment; its click and marker listeners both lead to
	 * seeLocation.
	 */
	private GoogleMap map;
	/**
	 * Loaded offer, null until GetOffer.doInBackground assigns it; the adapters, dialogs and map
	 * marker all read it from here.
	 */
	private Offer offer;

	/**
	 * The layout id goes to GeneralActivity, which is expected to inflate it before findViewById
	 * is called in onCreate.
	 */
	public OfferActivity() {
		super(R.layout.activity_offer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The image loader is initialised before any pager asks it to display an image; onDestroy
		// destroys it again, so each new instance of this screen runs init afresh.
		super.onCreate(savedInstanceState);

		// Initialize images shower
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));

		// Initialize views
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		smallGallery = (ViewPager) findViewById(R.id.photos_gallery);
		contactInfoButton = (Button) findViewById(R.id.contact_info);
		numberPhotosTextView = (TextView) findViewById(R.id.number_photos);
		addressTextView = (TextView) findViewById(R.id.address);
		monthlyCostTextView = (TextView) findViewById(R.id.monthly_cost);
		detailsTextView = (TextView) findViewById(R.id.details);
		withFornitureTextView = (TextView) findViewById(R.id.with_forniture);
		flagsLayout = (LinearLayout) findViewById(R.id.flags_icons);
		reportOfferButton = (Button) findViewById(R.id.report_offer);

		// Initialize map
		SupportMapFragment mySupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// Registering this activity for both marker and map clicks means any tap on the small map
		// opens the location screen.
		map = mySupportMapFragment.getMap();
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);

		// Change fonts
		contactInfoButton.setTypeface(Configurations.getTypeFace(this));
		numberPhotosTextView.setTypeface(Configurations.getTypeFace(this));
		addressTextView.setTypeface(Configurations.getTypeFace(this));
		monthlyCostTextView.setTypeface(Configurations.getTypeFace(this));
		reportOfferButton.setTypeface(Configurations.getTypeFace(this));

		// Get screen measures
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Distribute screen
		heightGalleryContainer = (int) (metrics.heightPixels * 0.6);
		RelativeLayout mainContainerPhotosGallery = (RelativeLayout) findViewById(R.id.main_container_photos_gallery);
		mainContainerPhotosGallery
				.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, heightGalleryContainer));
		int heightMapContainer = (int) (metrics.heightPixels * 0.3);
		LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
		mapContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, heightMapContainer));

		Bundle extras = getIntent().getExtras();
		// GetOffer is started last so that every view and the map are already set up when its
		// result handler fills them.
		GetOffer getOffer = new GetOffer(this, extras.getInt(OFFER_ID));
		getOffer.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both caches are cleared before destroy, so downloaded photos are not kept once this
		// screen closes.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().destroy();
	}

	/**
	 * A first back press closes an open full-screen photo; only a press with no photo open leaves
	 * the activity.
	 */
	public void onBackPressed() {
		if (showingImage) {
			gallery.setVisibility(View.GONE);
			showingImage = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the home button, first closes an open full-screen photo and
		// consumes the event by returning true.
		if (showingImage) {
			gallery.setVisibility(View.GONE);
			showingImage = false;
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void seeContactInfoClick(View v) {
		// A null logged user means a guest, who gets the login prompt instead of the owner's
		// details.
		if (Preferences.getUserLogged(this) == null) {
			alertMustLogIn();
		} else {
			// Builds the label/value pairs for name, email and phone, each label on its own line
			// and pairs separated by a blank line.
			String info = getString(R.string.name) + ":\n"
					+ offer.getOwner().getNames() + "\n\n"
					+ getString(R.string.email) + ":\n"
					+ offer.getOwner().getEmail() + "\n\n"
					+ getString(R.string.phone) + ":\n"
					+ offer.getOwner().getPhone();

			AlertDialog.Builder contactInfoDialog = new AlertDialog.Builder(this);
			contactInfoDialog.setTitle(getString(R.string.contact_info));
			contactInfoDialog.setMessage(info);
			contactInfoDialog.show();
		}
	}

	/**
	 * The positive button opens LogInActivity on top of this screen; the negative button only
	 * dismisses the dialog, leaving the offer on screen.
	 */
	public void alertMustLogIn() {
		AlertDialog.Builder mustLogInDialog = new AlertDialog.Builder(this);
		mustLogInDialog.setTitle(getString(R.string.join_us));
		mustLogInDialog.setMessage(getString(R.string.must_login));
		mustLogInDialog.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(OfferActivity.this,
								LogInActivity.class);
						startActivity(intent);
					}
				});
		mustLogInDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		mustLogInDialog.show();
	}

	public void seeLocation() {
		Bundle extras = new Bundle();
		// Latitude and longitude travel together in one double array under the LATITUDE key,
		// latitude at index 0 and longitude at index 1.
		extras.putDoubleArray(ShowLocationActivity.LATITUDE, new double[] { offer.getLatitude(),offer.getLongitude() });
		// The address is taken from the text view, so the location screen shows exactly what this
		// screen displays.
		extras.putString(ShowLocationActivity.ADDRESS, addressTextView.getText().toString());
		Intent intent = new Intent(this, ShowLocationActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	public void reportOfferClick(View v) {
		// Reporting also requires a logged-in user; only the offer id is passed on to
		// ReportOfferActivity.
		if (Preferences.getUserLogged(this) == null) {
			alertMustLogIn();
		} else {
			Bundle extras = new Bundle();
			extras.putInt(ReportOfferActivity.OFFER_ID, offer.getId());
			Intent intent = new Intent(this, ReportOfferActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}

	/**
	 * Add all photos to the activity
	 */
	public void addPhotos() {
		// The guard matters because both adapters read offer.getPhotos() for their counts and
		// pages.
		if (offer != null) {
			// The small pager uses touchable pages, which crop photos to fill the frame and sync
			// the full-screen pager on tap.
			smallGallery.setAdapter(new SwipeImagePagerAdapter(true));
			smallGallery.setCurrentItem(0);

			showingImage = false;
			gallery = new ViewPager(this);
			gallery.setAdapter(new SwipeImagePagerAdapter());
			gallery.setCurrentItem(0);
			gallery.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			gallery.setVisibility(View.GONE);
			// Index 0 puts the full-screen pager first in mainLayout, where it stays hidden until
			// a photo tap makes it visible.
			mainLayout.addView(gallery, 0);
		}
	}

	/**
	 * Add a flag to the activity
	 * 
	 * @param idIcon
	 *            the flag icon
	 * @param text
	 *            the description
	 */
	public void addFlag(int idIcon, String text) {
		// Get screen measures
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Example: on a 1080 px wide screen each icon box is 162 px square with 54 px of right
		// padding inside it, which leaves 108 px for the image itself.
		int size = (int) (metrics.widthPixels * 0.15);
		int paddingRight = (int) (metrics.widthPixels * 0.05);

		ImageView flag = new ImageView(this);
		flag.setImageDrawable(getResources().getDrawable(idIcon));
		flag.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		flag.setPadding(0, 0, paddingRight, 0);
		// The content description serves both as the accessibility label and as the toast text
		// shown when the icon is tapped.
		flag.setContentDescription(text);
		flag.setClickable(true);
		flag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(
						view.getContext(),
						view.getContentDescription(),
						Toast.LENGTH_SHORT).show();
			}
		});
		flagsLayout.addView(flag);
	}

	/**
	 * Loads the offer for the given id. Result codes: CORRECT for a valid offer, INTERNET_ERROR
	 * for no connection or a null reply, and INVALID_CREDENTIALS for an offer whose id is not
	 * positive.
	 */
	private class GetOffer extends df.misroomies.classes.Thread {
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int INVALID_CREDENTIALS = 3;

		private int id;

		public GetOffer(Context context, int id) {
			super(context);
			this.id = id;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// The loading dialog is determinate-off and not cancelable, so the user cannot dismiss
			// it while the request runs; the title gets "..." appended.
			progressDialog = ProgressDialog
					.show(context,
							context.getResources().getString(
									R.string.loading_title)
									+ "...", context.getResources().getString(
									R.string.wait_a_moment), false, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result;

			if (Service.hasNetworkConnection(OfferActivity.this)) {
				OfferService offerService = new OfferService(context);
				// The logged user may be null for guests and is passed to the service as-is.
				offer = offerService.getOffer(Preferences.getUserLogged(context),
						id);

				if (offer != null) {
					// A returned offer with id 0 or below is treated as a rejection rather than a
					// network failure.
					if (offer.getId() > 0) {
						result = CORRECT;
					} else {
						result = INVALID_CREDENTIALS;
					}
				} else {
					result = INTERNET_ERROR;
				}
			} else {
				result = INTERNET_ERROR;
			}

			return result;
		}

		protected void onPostExecute(Integer result) {
			if (result == CORRECT) {
				// FLAGS //

				// Check if it doesnt matter the sex
				if (offer.getPreferredGender() == PreferredGender.INDISTINCT
						&& (offer.getFlags() == null || offer.getFlags().size() == 0)) {
					flagsLayout.setVisibility(View.GONE);
				}
				// If it matters or there exists some flag
				else {
					int idIconSex = 0;
					int idMsgSex = 0;

					if (offer.getPreferredGender() == PreferredGender.FEMALE) {
						idIconSex = R.drawable.preferred_gender_female;
						idMsgSex = R.string.only_women;
					} else if (offer.getPreferredGender() == PreferredGender.MALE) {
						idIconSex = R.drawable.preferred_gender_male;
						idMsgSex = R.string.only_men;
					} else if (offer.getPreferredGender() == PreferredGender.LGBT) {
						idIconSex = R.drawable.preferred_gender_lgbt;
						idMsgSex = R.string.only_lgbt;
					}

					// INDISTINCT matches none of the branches above, so idIconSex stays 0 and no
					// gender icon is added.
					if (idIconSex != 0) {
						addFlag(idIconSex, getString(idMsgSex));
					}

					int idIcon;
					int idMsg;
					for (Flag flag : offer.getFlags()) {
						idIcon = 0;
						idMsg = 0;

						// Each flag is matched by its numeric type against the FlagType values,
						// and isAllowed picks the allowed or forbidden icon and text; a type that
						// matches none leaves idIcon at 0 and is skipped.
						if (flag.getType() == FlagType.DRINK.getValue()) {
							if (flag.isAllowed()) {
								idIcon = R.drawable.flag_drink;
								idMsg = R.string.drink;
							} else {
								idIcon = R.drawable.flag_drink_not;
								idMsg = R.string.no_drink;
							}
						} else if (flag.getType() == FlagType.SMOKE.getValue()) {
							if (flag.isAllowed()) {
								idIcon = R.drawable.flag_smoke;
								idMsg = R.string.smoke;
							} else {
								idIcon = R.drawable.flag_smoke_not;
								idMsg = R.string.no_smoke;
							}
						} else if (flag.getType() == FlagType.PARTY.getValue()) {
							if (flag.isAllowed()) {
								idIcon = R.drawable.flag_party;
								idMsg = R.string.party;
							} else {
								idIcon = R.drawable.flag_party_not;
								idMsg = R.string.no_party;
							}
						} else if (flag.getType() == FlagType.PETS.getValue()) {
							if (flag.isAllowed()) {
								idIcon = R.drawable.flag_pets;
								idMsg = R.string.pets;
							} else {
								idIcon = R.drawable.flag_pets_not;
								idMsg = R.string.no_pets;
							}
						}

						if (idIcon != 0) {
							addFlag(idIcon, getString(idMsg));
						}
					}
				}

				// Fill offer data
				contactInfoButton.setText(offer.getOwner().getCoolName()
						.toUpperCase());
				// Chooses the singular word only for exactly one photo: 1 gives "1 photo", while 0
				// or 3 give "0 photos" or "3 photos".
				numberPhotosTextView.setText(offer.getPhotos().size() + " "
						+ getString(offer.getPhotos().size() == 1 ? R.string.photo
								: R.string.photos));
				addressTextView.setText(offer.getAddress());
				detailsTextView.setText(offer.getDetails());
				monthlyCostTextView.setText(offer.getMonthlyPaymentFormatted()
						+ " " + getString(R.string.monthly));
				withFornitureTextView
						.setText(getString(offer.isWithForniture() ? R.string.with_forniture
								: R.string.without_foniture));

				// Register that a click was made to this offer
				RegisterClick registerClick = new RegisterClick(context, offer);
				registerClick.execute();

				// Add photos
				addPhotos();

				// Add marker to the map
				LatLng offerPosition = new LatLng(offer.getLatitude(),
						offer.getLongitude());

				// Centres the camera on the offer at zoom 16 with zero tilt and zero bearing.
				CameraUpdate cameraPosition = CameraUpdateFactory
						.newCameraPosition(new CameraPosition(offerPosition, 16,
								0, 0));

				map.animateCamera(cameraPosition);

				Marker markerOffer = map.addMarker(new MarkerOptions()
						.position(offerPosition));

				// Change icon's size
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				// Example: a 1080 px wide screen gives a 216 px square marker icon; the resource
				// is scaled without filtering.
				int markerWidth = (int) (width * 0.2);

				Bitmap iconBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.offer_available);

				Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap,
						markerWidth, markerWidth, false);

				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromBitmap(scaledIcon);

				markerOffer.setIcon(icon);
			} else if (result == INTERNET_ERROR) {
				// Both error branches show a dialog whose button finishes the activity, so the
				// user never stays on an empty offer screen.
				AlertDialogService.showMessageAlertDialogWithListener(
						context,
						context.getResources().getString(R.string.error),
						context.getResources().getString(
								R.string.internet_required),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else {
				AlertDialogService
						.showMessageAlertDialogWithListener(
								context,
								context.getResources().getString(R.string.error),
								context.getResources().getString(
										R.string.invalid_credentials),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
			}

			// The base class's post-execute step runs after the UI has been filled or the error
			// dialog shown.
			super.onPostExecute(result);
		}
	}

	/**
	 * Records a visit to the offer with the service, using the same result-code mapping as
	 * GetOffer: no connection gives INTERNET_ERROR, and a false reply gives INVALID_CREDENTIALS.
	 */
	private class RegisterClick extends df.misroomies.classes.Thread {
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int INVALID_CREDENTIALS = 3;

		private Offer offer;

		public RegisterClick(Context context, Offer offer) {
			super(context);
			this.offer = offer;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result;

			if (Service.hasNetworkConnection(OfferActivity.this)) {
				OfferService offerService = new OfferService(context);
				boolean correct = offerService.registerOfferClick(
						Preferences.getUserLogged(context), offer);

				if (correct) {
					result = CORRECT;
				} else {
					result = INVALID_CREDENTIALS;
				}
			} else {
				result = INTERNET_ERROR;
			}

			return result;
		}

		protected void onPostExecute(Integer result) {
			if (result == CORRECT) {

			} else if (result == INTERNET_ERROR) {

			} else {

			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Pager adapter over the offer's photos, used for both pagers; touchable selects the in-page
	 * behaviour of cropping and syncing the full-screen pager on tap.
	 */
	private class SwipeImagePagerAdapter extends PagerAdapter {
		private boolean touchable;
		private DisplayImageOptions options;

		public SwipeImagePagerAdapter() {
			this(false);
		}

		public SwipeImagePagerAdapter(boolean touchable) {
			this.touchable = touchable;

			// The logo drawable stands in for a missing or failed photo, downloads are cached on
			// disk, RGB_565 uses less memory per pixel than ARGB_8888, and each image fades in
			// over 100 ms.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.logo)
					.showImageOnFail(R.drawable.logo).resetViewBeforeLoading(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(100)).build();
		}

		@Override
		public int getCount() {
			// The page count comes straight from the offer, so the adapter must only be attached
			// once offer is set.
			return offer.getPhotos().size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page inflates its own show_images layout, holding the image, a loading spinner
			// and a description text.
			final LayoutInflater inflater = LayoutInflater.from(container
					.getContext());
			final View imageLayout = inflater.inflate(R.layout.show_images,
					null);

			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.gallery_image);
			if (touchable) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showingImage = true;
					// The full-screen pager opens on the photo the small pager is currently
					// showing. A tap on the full-screen pager itself leaves it where it is.
					if (touchable)
						gallery.setCurrentItem(smallGallery.getCurrentItem());
					gallery.setVisibility(View.VISIBLE);

					// The swipe hint is shown only when there is more than one photo to swipe
					// between.
					if (offer.getPhotos().size() > 1)
						Toast.makeText(OfferActivity.this,
								R.string.swipe_to_move, Toast.LENGTH_LONG)
								.show();
				}
			});
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// Loading runs asynchronously; the listener shows the spinner when loading starts and
			// hides it on success or failure.
			ImageLoader.getInstance().displayImage(
					offer.getPhotos().get(position).getUrl(), imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Turns the loader's failure type into a short message for the toast.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(view.getContext(), message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							Log.i("RAE", "Loading Completed");
						}
					});

			TextView descriptionTextView = (TextView) imageLayout
					.findViewById(R.id.image_description);
			// The description field is cleared for every page.
			descriptionTextView.setText("");

			// The inflated view itself is returned as the page key, which isViewFromObject then
			// matches by identity.
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, and restoreState does nothing, so pages are
			// rebuilt from the offer.
			return null;
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		seeLocation();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		seeLocation();
		// Returning false lets the map also run its default marker behaviour, centring on the
		// marker and showing its info window, after the location screen is started.
		return false;
	}
}
