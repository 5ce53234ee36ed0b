/*
 * Shows an advertisement that is fetched in the background each time the activity resumes, then
 * lets the user open its link, close it, or go to the ad-removal payment screen. onResume starts
 * GetAdvertisement, which asks AdvertisementService for an ad and keeps a reply with a positive id
 * in the shared advertisement field. onPostExecute then decodes that ad's image bytes and reveals
 * both buttons.
 */
package df.misroomies.activities.impl.old;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import df.misroomies.R;
import df.misroomies.model.Advertisement;
import df.misroomies.services.Service;
import df.misroomies.services.impl.AdvertisementService;

public class AdvertisingActivity extends Activity {

	private ImageView advertisementImage;
	private Advertisement advertisement;
	private Button closeButton;
	private Button avoidAdvertising;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_advertisement);
		
		advertisementImage = (ImageView)findViewById(R.id.advertisement_image);
		closeButton = (Button)findViewById(R.id.close_button);
		avoidAdvertising = (Button)findViewById(R.id.avoid_advertising_button);
		
		// Both buttons stay hidden until onPostExecute has put an ad image on screen.
		closeButton.setVisibility(View.GONE);
		avoidAdvertising.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, so coming back to the screen fetches again and passes in the
		// previously loaded ad.
		new GetAdvertisement(this).execute();
	}
	
	public void advertisementClick(View view) {
		// A null, empty or whitespace-only URL skips the browser intent. The activity finishes
		// either way.
		if (advertisement != null && advertisement.getUrl() != null && !advertisement.getUrl().trim().equalsIgnoreCase("")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(advertisement.getUrl()));
			startActivity(i);
		}
		
		finish();
	}
	
	public void closeAdvertisement(View view) {
		finish();
	}
	
	public void avoidAdvertising(View view) {
		Intent i = new Intent(this, PayPalRemoveAdvertisingActivity.class);
		startActivity(i);
		finish();
	}

	private class GetAdvertisement extends df.misroomies.classes.Thread {

		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int INVALID_CREDENTIALS = 3;
		
		public GetAdvertisement(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// This default covers both no connection and a null reply. A reply with an id of 0 or
			// less yields INVALID_CREDENTIALS, and onPostExecute takes no action for that.
			Integer result = INTERNET_ERROR;
			
			if (Service.hasNetworkConnection(context)) {
				AdvertisementService advertisementService = new AdvertisementService(context);
				Advertisement newAdvertisement = advertisementService.getAdvertisement(advertisement);
				
				if (newAdvertisement != null) {
					if (newAdvertisement.getId() > 0) {
						advertisement = newAdvertisement;
						result = CORRECT;
					} else {
						result = INVALID_CREDENTIALS;
					} 
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(result == CORRECT) {
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(advertisement.getImage(), 0, advertisement.getImage().length);
					advertisementImage.setImageBitmap(bitmap);
					
					closeButton.setVisibility(View.VISIBLE);
					avoidAdvertising.setVisibility(View.VISIBLE);
					
				} catch(OutOfMemoryError e) {
					// If the image bitmap does not fit in memory, the activity closes instead of
					// showing an empty ad.
					finish();
				}
			} else if (result == INTERNET_ERROR) {
				Log.d("ADVERTISING", "INTERNET ERROR OR DOES NOT DOWNLOADED");
				// An ad that was shown earlier stays on screen; the activity only closes when no
				// ad was ever loaded.
				if (advertisement == null) finish();
			}
			
			super.onPostExecute(result);
		}
		
	}
	
}
