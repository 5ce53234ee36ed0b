/*
 * Lets the user create or edit a room offer through a form with address, postal code, details,
 * monthly cost, active and furnished boxes, four photo slots, and radio groups for gender, drink,
 * smoke, party and pets. onCreate wires the views, then either starts GetOffer to fetch an
 * existing offer, which fills the form through loadOfferData, or starts from a blank offer. Photos
 * and the map location are picked in other activities, whose answers come back through
 * onActivityResult under PICK_PHOTO or PICK_LOCATION. saveChangesClick checks the fields, copies
 * them into the shared offer and hands it to SaveOffer, which sends it in the background and
 * reloads the form from the returned copy. The photos list runs parallel to imageViews, index for
 * index, and an empty Photo marks an empty slot.
 */
package df.misroomies.activities.impl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.classes.Configurations;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.AlertDialogService;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditOfferActivity extends GeneralActivity {

	/**
	 * Intent extra key for the id of an offer to edit. If it is present, onCreate fetches that
	 * offer instead of starting a new one.
	 */
	public static final String OFFER_ID = "id";
	/**
	 * Key for a latitude/longitude pair as a double array. It is read both from the starting
	 * intent and from the location picker's result.
	 */
	public static final String OFFER_LOCATION = "location";
	/**
	 * Request codes that onActivityResult uses to tell a location answer from a photo answer.
	 */
	public static final int PICK_LOCATION = 0;
	public static final int PICK_PHOTO = 1;
	// Longest side, in pixels, that a picked photo is decoded to
	private static final int MAX_PHOTO_SIDE = 2048;

	private EditText addressEditText;
	private EditText cpEditText;
	private EditText detailsEditText;
	private EditText monthlyCostEditText;
	private CheckBox activeCheckBox;
	private CheckBox withFornitureCheckBox;
	
	/**
	 * The photo slot last tapped. onActivityResult and the delete button write their result into
	 * this view and into the matching photos index.
	 */
	private ImageView currentPhoto;
	private ImageView photoImageView1;
	private ImageView photoImageView2;
	private ImageView photoImageView3;
	private ImageView photoImageView4;

	private RadioGroup gender;

	private RadioGroup drink;

	private RadioGroup smoke;

	private RadioGroup party;

	private RadioGroup pets;
	
	/**
	 * Shared by the UI thread and the background tasks. GetOffer and SaveOffer replace it off the
	 * UI thread, and the form reads it back after they finish.
	 */
	private Offer offer;

	/**
	 * One entry per slot in imageViews, in the same order. A default Photo stands for an empty
	 * slot, and this whole list, empties included, goes into the offer on save.
	 */
	private List<Photo> photos;
	
	/**
	 * Fixed order of the four slots. indexOf on this list turns a tapped view into its index in
	 * photos.
	 */
	private List<ImageView> imageViews;
	
	public EditOfferActivity()
	{
		// Hands the layout and title resources to GeneralActivity.
		super(R.layout.activity_edit_offer, R.string.offer);
	}

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the image loader singleton that loadOfferData uses to show server photos by URL.
		// onDestroy tears it down again.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		photoImageView1 = (ImageView) findViewById(R.id.photo1);
		photoImageView2 = (ImageView) findViewById(R.id.photo2);
		photoImageView3 = (ImageView) findViewById(R.id.photo3);
		photoImageView4 = (ImageView) findViewById(R.id.photo4);
		
		Button seeMapButton = (Button) findViewById(R.id.see_location);
		seeMapButton.setTypeface(Configurations.getTypeFace(this));
		
		addressEditText = (EditText) findViewById(R.id.address);
		cpEditText = (EditText) findViewById(R.id.cp);
		activeCheckBox = (CheckBox) findViewById(R.id.active);
		detailsEditText = (EditText) findViewById(R.id.details);
		monthlyCostEditText = (EditText) findViewById(R.id.monthly_cost);
		withFornitureCheckBox = (CheckBox) findViewById(R.id.with_forniture);
		
		Button saveChangesButton = (Button) findViewById(R.id.save_changes);
		saveChangesButton.setTypeface(Configurations.getTypeFace(this));
				
		// Filled with one empty Photo per slot in the loop below, so photos.set on any slot index
		// 0 to 3 is always in range.
		photos = new ArrayList<>();
		
		imageViews = new ArrayList<>();
		imageViews.add(photoImageView1);
		imageViews.add(photoImageView2);
		imageViews.add(photoImageView3);
		imageViews.add(photoImageView4);
		
		for (ImageView photoImageView : imageViews) {
			photoImageView.setClickable(true);
			photoImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentPhoto = (ImageView) v;
					
					// An empty slot is detected by comparing drawable constant states with the
					// placeholder resource, since drawables loaded from the same resource share a
					// constant state. A tap on an empty slot goes straight to the picker. A filled
					// slot first asks whether to change or delete it.
					if (currentPhoto.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.select_photo).getConstantState()) {
						selectPhoto();
					} else {
						AlertDialog alert = new AlertDialog.Builder(EditOfferActivity.this)
								.setTitle(R.string.what_do_you_want_to_do)
								.setMessage(R.string.choose_option)
								.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										selectPhoto();
									}
								})
								.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										currentPhoto.setImageDrawable(getResources().getDrawable(R.drawable.select_photo));
										// Deleting puts the placeholder back and turns the slot
										// into an empty Photo, so the image is not sent on the
										// next save.
										photos.set(imageViews.indexOf(currentPhoto),  new Photo());
									}
								})
								.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										
									}
								})
								.create();
						
						alert.show();
					}
				}
			});
			// Adds one empty entry per slot inside the loop, keeping photos the same size as
			// imageViews.
			photos.add(new Photo());
		}
		
		Bundle extras = getIntent().getExtras();
		
		// With an OFFER_ID extra the offer is fetched in the background and offer is assigned
		// there. Otherwise a new Offer(0) is edited, at the OFFER_LOCATION point when one is handed.
		if(extras != null && extras.containsKey(OFFER_ID))
			new GetOffer(this, extras.getInt(OFFER_ID)).execute();
		else {
			offer = new Offer(0);
			if(extras != null && extras.containsKey(OFFER_LOCATION)) {
				// Element 0 is latitude and element 1 is longitude, the same layout
				// changeLocationClick sends and onActivityResult reads.
				double[] location = extras.getDoubleArray(OFFER_LOCATION);
				offer.setLatitude(location[0]);
				offer.setLongitude(location[1]);
			}
		}
		
		((TextView)findViewById(R.id.gender_label).findViewById(R.id.text_view_label)).setText(getString(R.string.gender));
		((TextView)findViewById(R.id.drink_label).findViewById(R.id.text_view_label)).setText(getString(R.string.drink));
		((TextView)findViewById(R.id.smoke_label).findViewById(R.id.text_view_label)).setText(getString(R.string.smoke));
		((TextView)findViewById(R.id.party_label).findViewById(R.id.text_view_label)).setText(getString(R.string.party));
		((TextView)findViewById(R.id.pets_label).findViewById(R.id.text_view_label)).setText(getString(R.string.pets));
		
		gender = (RadioGroup) findViewById(R.id.gender);
		drink = (RadioGroup) findViewById(R.id.drink);
		smoke = (RadioGroup) findViewById(R.id.smoke);
		party = (RadioGroup) findViewById(R.id.party);
		pets = (RadioGroup) findViewById(R.id.pets);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the memory and disk caches, then destroys the loader that onCreate initialised,
		// so each creation of this activity starts with a fresh loader.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().destroy();
	}
	
	/**
	 * Opens a chooser that offers both the gallery or files (any image type) and the camera as an
	 * extra first choice. The answer arrives in onActivityResult under PICK_PHOTO for the slot
	 * held in currentPhoto.
	 */
	public void selectPhoto()
	{
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
			
        //Cámara de fotos
    	final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
		
    	//Seleccionador de Intents Multiples
    	Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_photo_to_upload));
		
		//Intent inicial
		Intent[] initialIntents = new Intent[]{captureIntent};
		// EXTRA_INITIAL_INTENTS adds the camera capture intent alongside the activities that
		// answer the GET_CONTENT intent.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
		
		//Start activity
		startActivityForResult(chooserIntent, PICK_PHOTO);
			
	}
	
	/**
	 * Reads offer for the current point, so it relies on offer having been set in onCreate or by
	 * GetOffer. A blank offer sends 0,0.
	 */
	public void changeLocationClick(View v)
	{
		Intent i = new Intent(this, ChangeLocationActivity.class);
		Bundle b = new Bundle();
		// The pair is sent under the picker's LATITUDE key, but the answer is read back under
		// OFFER_LOCATION.
		b.putDoubleArray(ChangeLocationActivity.LATITUDE, new double[]{offer.getLatitude(), offer.getLongitude()});		
		i.putExtras(b);
		startActivityForResult(i, PICK_LOCATION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled location pick leaves the offer's coordinates as they were.
		if(requestCode == PICK_LOCATION)
		{
			if(resultCode == RESULT_OK)
			{
				double[] location = data.getDoubleArrayExtra(OFFER_LOCATION);
				offer.setLatitude(location[0]);
				offer.setLongitude(location[1]);
			}
			
			//Si no es OK, no se cambia nada
		}
		else if(requestCode == PICK_PHOTO)
		{
			if(resultCode == RESULT_OK)
			{
				boolean loaded = true;
				
				Uri selectedImageUri = data.getData();
		        // Turns the content URI into a file path through the MediaStore DATA column,
		        // because the bitmap is decoded from a file below.
		        String selectedPath = getPath(selectedImageUri);
		        
		        // When no file path can be resolved (the camera hands back no URI) or the file
		        // can't be decoded, the slot is reset to the placeholder and an empty Photo, and an
		        // error is shown.
		        if(selectedPath == null)
		        	loaded = false;
		        else
		        {
					File imgFile = new  File(selectedPath);
					
					// The file is halved until neither side passes MAX_PHOTO_SIDE, so a camera
					// photo fits in memory and on screen. A file that can't be decoded gives null.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// This first pass reads only the image size into outWidth and outHeight. If
					// the file can't be read they are -1, so the loop below stops at 1 and the
					// full decode returns null.
					BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
					options.inSampleSize = 1;
					// inSampleSize doubles until the longest side divided by it is at most
					// MAX_PHOTO_SIDE. For example, a 4000x3000 photo gives 4000/1 > 2048, then
					// 4000/2 = 2000, so the sample size is 2 and the photo decodes to about
					// 2000x1500.
					while(Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PHOTO_SIDE)
						options.inSampleSize *= 2;
					options.inJustDecodeBounds = false;
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
					if(myBitmap == null)
						loaded = false;
					else
					{
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Only the JPEG bytes at quality 50 go into the Photo. The ImageView shows
						// the decoded bitmap.
						myBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

						currentPhoto.setImageBitmap(myBitmap);
				        // The new Photo has id 0 and carries only bytes. It replaces whatever was
				        // in this slot, including a photo loaded from the server.
				        photos.set(imageViews.indexOf(currentPhoto), new Photo(0, stream.toByteArray()));
					}
		        }
		        
		        if(!loaded)
		        {
		        	currentPhoto.setImageDrawable(getResources().getDrawable(R.drawable.select_photo));
			        photos.set(imageViews.indexOf(currentPhoto), new Photo());
					AlertDialogService.showMessageAlertDialog(this, getString(R.string.error), getString(R.string.error_getting_image));
		        }
			}
		}
	}
	
	/**
	 * Checks the fields in a fixed order: location, then monthly cost, then address, then postal
	 * code. Only the first failure is reported, and the form scrolls to that field. Nothing is
	 * sent unless every check passes.
	 */
	public void saveChangesClick(View v)
	{
		String address = addressEditText.getText().toString();
		String cp = cpEditText.getText().toString();
		String monthlyCostStr = monthlyCostEditText.getText().toString();
				
		int monthlyCost = 0;
		
		try
		{
			// Text that is empty, not a number, or too large for an int leaves monthlyCost at 0.
			// For example, "abc" gives 0 and "-5" gives -5, and both then fail the check for a
			// cost above zero.
			monthlyCost = Integer.valueOf(monthlyCostStr);
		}
		catch(NumberFormatException ex)
		{
			
		}

		// A point of exactly 0,0 counts as no location chosen. This is the value a new Offer(0)
		// has when no OFFER_LOCATION extra was given.
		if(offer.getLatitude() == 0 && offer.getLongitude() == 0)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(getResources().getString(R.string.incomplete_fields_title));
			alert.setMessage(getResources().getString(R.string.location_required));
			alert.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Scrolls to the dummy view's position, then blinks the map button by fading
					// its opacity from 0 to 1 and back, 200 ms each way, as 1 run plus 6 repeats.
					findViewById(R.id.main_layout).scrollTo(0, (int) findViewById(R.id.dummy).getY());
					
					Animation shake = new AlphaAnimation(0, 1);
					shake.setDuration(200);
					shake.setInterpolator(new LinearInterpolator());
					shake.setRepeatCount(6);
					shake.setRepeatMode(AlphaAnimation.REVERSE);
					findViewById(R.id.see_location).startAnimation(shake);
				}
			});
			alert.show();
		}
		else if(monthlyCost <= 0)
		{
			AlertDialogService.showMessageAlertDialog(this, getResources().getString(R.string.incomplete_fields_title), getResources().getString(R.string.monthly_cost_required));
			findViewById(R.id.main_layout).scrollTo(0, (int) monthlyCostEditText.getY());
		}
		else if(address.trim().isEmpty())
		{
			AlertDialogService.showMessageAlertDialog(this, getResources().getString(R.string.incomplete_fields_title), getResources().getString(R.string.address_required));
			findViewById(R.id.main_layout).scrollTo(0, (int) addressEditText.getY());
		}
		else if(cp.trim().isEmpty())
		{
			AlertDialogService.showMessageAlertDialog(this, getResources().getString(R.string.incomplete_fields_title), getResources().getString(R.string.zc_required));
			findViewById(R.id.main_layout).scrollTo(0, (int) cpEditText.getY());
		}
		else
		{			
			// A group set to indistinct adds no flag. Any other state adds a flag whose allowed
			// value is true only when the "true" button is checked, so a group with nothing
			// checked adds a not-allowed flag.
			List<Flag> flags = new ArrayList<>();
			
			if(drink.getCheckedRadioButtonId() != R.id.drink_indistinct)
				flags.add(new Flag(FlagType.DRINK.getValue(), drink.getCheckedRadioButtonId() == R.id.drink_true));
					
			if(smoke.getCheckedRadioButtonId() != R.id.smoke_indistinct)
				flags.add(new Flag(FlagType.SMOKE.getValue(), smoke.getCheckedRadioButtonId() == R.id.smoke_true));
			
			if(party.getCheckedRadioButtonId() != R.id.party_indistinct)
				flags.add(new Flag(FlagType.PARTY.getValue(), party.getCheckedRadioButtonId() == R.id.party_true));
			
			if(pets.getCheckedRadioButtonId() != R.id.pets_indistinct)
				flags.add(new Flag(FlagType.PETS.getValue(), pets.getCheckedRadioButtonId() == R.id.pets_true));
			
			PreferredGender preferredGender;
			
			// Any checked id other than male, female or lgbt, including no selection, gives
			// INDISTINCT.
			switch(gender.getCheckedRadioButtonId())
			{
				case R.id.gender_male:
					preferredGender = PreferredGender.MALE;
					break;
					
				case R.id.gender_female:
					preferredGender = PreferredGender.FEMALE;
					break;
					
				case R.id.lgbt:
					preferredGender =PreferredGender.LGBT;
					break;
					
				default:
					preferredGender = PreferredGender.INDISTINCT;
					break;
			}
			
			offer.setAddress(address);
			offer.setCp(cp);
			offer.setActive(activeCheckBox.isChecked());
			offer.setDetails(detailsEditText.getText().toString());
			offer.setFlags(flags);
			offer.setPhotos(photos);
			offer.setMonthlyPayment(monthlyCost);
			// The owner is always set to the logged-in user, so the offer is saved under that user
			// whatever owner it had when loaded.
			offer.setOwner(Preferences.getUserLogged(this));
			offer.setPreferredGender(preferredGender);
			offer.setWithForniture(withFornitureCheckBox.isChecked());
			
			// Runs the upload off the UI thread. SaveOffer reads the offer filled in just above.
			new SaveOffer(this).execute();
		}
	}

	/**
	 * Reads the file path from the MediaStore DATA column of the first row the query returns for
	 * the picked URI, or null when there is no URI, no answer, no such column or no row.
	 */
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = uri == null ? null : managedQuery(uri, projection, null, null, null);
        if(cursor == null)
        	return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}
	
	/**
	 * Fills the form from offer and rebuilds photos from scratch with one empty entry per slot,
	 * then fills the slots in order with the offer's non-null photos. It runs after GetOffer loads
	 * an offer and again after SaveOffer, on the copy the server returned.
	 */
	protected void loadOfferData()
	{	
		photos = new ArrayList<>();
		
		for (int i = 0; i < imageViews.size(); i++)
			photos.add(new Photo());
		
		addressEditText.setText(offer.getAddress());
		cpEditText.setText(offer.getCp());
		activeCheckBox.setChecked(offer.isActive());
		detailsEditText.setText(offer.getDetails());
		monthlyCostEditText.setText(String.valueOf(offer.getMonthlyPayment()));
		withFornitureCheckBox.setChecked(offer.isWithForniture());
		
		// Preferred gender is matched by numeric value. Any value other than male, female or lgbt
		// checks the indistinct button.
		if(offer.getPreferredGender().getValue() == PreferredGender.MALE.getValue())
			((RadioButton)findViewById(R.id.gender_male)).setChecked(true);
		else if(offer.getPreferredGender().getValue() == PreferredGender.FEMALE.getValue())
			((RadioButton)findViewById(R.id.gender_female)).setChecked(true);
		else if(offer.getPreferredGender().getValue() == PreferredGender.LGBT.getValue())
			((RadioButton)findViewById(R.id.lgbt)).setChecked(true);
		else
			((RadioButton)findViewById(R.id.gender_indistinct)).setChecked(true);
		
		// Only flags present in the offer change a group, so a group with no flag keeps its layout
		// default. Any flag type other than drink, smoke or party is shown on the pets group.
		for (Flag f : offer.getFlags()) {
			if(f.getType() == FlagType.DRINK.getValue())
			{
				if(f.isAllowed())
					((RadioButton)findViewById(R.id.drink_true)).setChecked(true);
				else
					((RadioButton)findViewById(R.id.drink_false)).setChecked(true);
			}
			else if(f.getType() == FlagType.SMOKE.getValue())
			{
				if(f.isAllowed())
					((RadioButton)findViewById(R.id.smoke_true)).setChecked(true);
				else
					((RadioButton)findViewById(R.id.smoke_false)).setChecked(true);
			}
			else if(f.getType() == FlagType.PARTY.getValue())
			{
				if(f.isAllowed())
					((RadioButton)findViewById(R.id.party_true)).setChecked(true);
				else
					((RadioButton)findViewById(R.id.party_false)).setChecked(true);
			}
			else
			{
				if(f.isAllowed())
					((RadioButton)findViewById(R.id.pets_true)).setChecked(true);
				else
					((RadioButton)findViewById(R.id.pets_false)).setChecked(true);
			}
				
		}
		int i = 0;
		
		// Non-null photos go into consecutive slots starting at 0, so null entries leave no gaps.
		// Each image is fetched from its URL by the image loader.
		for (Photo p : offer.getPhotos()) {
			if (p != null)
			{
				try
				{
					photos.set(i, p);
					ImageLoader.getInstance().displayImage(p.getUrl(), imageViews.get(i));
					i++;
				}
				catch (OutOfMemoryError oome)
				{
					Log.d("ADD PHOTO", "Out of memory error, photo will be erased from server if the offer is updated"); 
					
				}
			}
		}
	}
	
	/**
	 * Fetches the offer with the given id in the background, then loads it into the form or, after
	 * an error dialog, closes the activity.
	 */
	private class GetOffer extends df.misroomies.classes.Thread {
		
		/**
		 * Result codes returned by doInBackground and checked in onPostExecute. Any code other
		 * than CORRECT or INTERNET_ERROR falls to the invalid credentials branch.
		 */
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int INVALID_CREDENTIALS = 3;
		
		private int id;
		
		public GetOffer(Context context, int id) {
			super(context);
			
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(context,
					context.getResources().getString(R.string.loading_title)
							+ "...", context.getResources().getString(
							R.string.wait_a_moment), false, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (Service.hasNetworkConnection(EditOfferActivity.this)) {
				OfferService offerService = new OfferService(context);

				// Assigns the activity's offer field directly from the background thread. A null
				// answer is reported as a network error, and an offer whose id is not positive is
				// reported as invalid credentials.
				offer = offerService.getOffer(Preferences.getUserLogged(EditOfferActivity.this), id);

				if (offer != null) {
					if (offer.getId() > 0)
						return CORRECT;
					else
						return INVALID_CREDENTIALS;
				} else
					return INTERNET_ERROR;
			}

			return INTERNET_ERROR;
		}

		@Override
		protected void onPostExecute(Integer data) {
			if (data == CORRECT) {
				
				// The form is filled only when the fetched offer belongs to the logged-in user.
				// Otherwise the same invalid credentials dialog appears, and tapping it closes the
				// activity.
				if(Preferences.getUserLogged(EditOfferActivity.this).getId() == offer.getOwner().getId())
					loadOfferData();
				else
					AlertDialogService
					.showMessageAlertDialogWithListener(
							context,
							context.getResources().getString(
									R.string.error),
							context.getResources()
									.getString(
											R.string.invalid_credentials),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			} else if (data == INTERNET_ERROR) {
				AlertDialogService
						.showMessageAlertDialogWithListener(
								context,
								context.getResources().getString(
										R.string.error),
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
								context.getResources().getString(
										R.string.error),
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

			// Each branch shows its dialog before the base class's post-execute step runs.
			super.onPostExecute(data);
		}

	}
	
	/**
	 * Uploads the current offer in the background, then reloads the form and reports success, or
	 * shows a connection error and leaves the activity open.
	 */
	private class SaveOffer extends df.misroomies.classes.Thread {
		
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		
		public SaveOffer(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(context,
					context.getResources().getString(R.string.saving)
							+ "...", context.getResources().getString(
							R.string.wait_a_moment), false, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (Service.hasNetworkConnection(EditOfferActivity.this)) {
				OfferService offerService = new OfferService(context);
				
				// offer is replaced by what the service returns. A null return keeps the edited
				// offer, so the user can save again, and is reported as a missing connection.
				Offer saved = offerService.saveOffer(Preferences.getUserLogged(context), offer);

				if (saved != null)
				{
					offer = saved;
					return CORRECT;
				}
			}

			return INTERNET_ERROR;
		}

		@Override
		protected void onPostExecute(Integer data) {
			// Here the base class's post-execute step runs before the result is handled, unlike in
			// GetOffer.
			super.onPostExecute(data);
			if (data == CORRECT) {
				// Refills the form from the offer the server returned before the success dialog
				// appears. Tapping that dialog closes the activity.
				loadOfferData();
				AlertDialogService
						.showMessageAlertDialogWithListener(
								context,
								context.getResources().getString(R.string.success),
								context.getResources().getString(R.string.offer_saved),
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
			}
			else
			{
				// On failure the activity stays open with the edited offer intact, so the user can
				// press save again.
				AlertDialogService.showMessageAlertDialog(context,
						context.getResources().getString(R.string.error),
						context.getResources().getString(
								R.string.internet_required));
			}
		}
	}
}
