/*
 * Syncs an offer's photos with the server and turns server JSON into Photo objects. savePhotos
 * first runs clearPhotos, which sends the offer id and the ids of photos that already have a
 * positive id as the excluded set. It then uploads, one by one, each non-null photo that carries
 * an image and has no positive id. getPhotoFromJSONObject builds a Photo whose image URL points at
 * the server's getPhoto endpoint. All network calls are synchronous and are skipped when there is
 * no connection.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.User;
import df.misroomies.model.web.APIResponse;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoService extends Service {
	private final String ID = "id";
	private final String OFFER_ID = "offerId";
	
	public PhotoService(Context context) {
		super(context);
	}
	
	/**
	 * Offers with id 0 or below are skipped. The boolean results of clearing and of each upload
	 * are discarded. counter rises for every entry, nulls included, so photoNumber is the 1-based
	 * list position: with a null second entry, the third photo is uploaded as number 3.
	 */
	public void savePhotos(User user, Offer offer) {
		if (offer != null && offer.getId()>0) {
			clearPhotos(user, offer);
			int counter = 0;
			ArrayList<Photo> photos = offer.getPhotos();
			for (Photo photo: photos) {
				counter ++;
				Log.d("SAVE PHOTO ",  counter + ": " + (photo==null?"":photo.getId()));
				if (photo != null && photo.getImage() != null) {
					savePhoto(user, offer, photo, counter);
				}	
			}
		}
	}
	
	private boolean clearPhotos(User user, Offer offer) {
		boolean success = false;
		if (offer != null && offer.getId()>0) {
			if (Service.hasNetworkConnection(context)) {
				// Positive ids are joined with "||". Ids 5 and 9 give "5||9"; the string stays
				// empty if no photo has a positive id.
				String idPhotosExcluded = "";
				int includedCount = 0;
				ArrayList<Photo> photos = offer.getPhotos();
				for (Photo photo: photos) {
					if (photo != null && photo.getId()>0) {
						if (includedCount > 0)
							idPhotosExcluded += "||";
						idPhotosExcluded += photo.getId();
						includedCount ++;
					}
				}
				
				List<String[]> parameters = new ArrayList<String[]>();   
				parameters.add(new String[]{OFFER_ID, String.valueOf(offer.getId())});
				parameters.add(new String[]{"photosExcluded", idPhotosExcluded});
				APIResponse response = WebService.sendSynchronousRequest(WebService.clearPhotosFromOffer, parameters, user, context);
				if (response != null)
					Log.d("CLEAR PHOTOS", response.getStatus() + ": " + response.getResponseText());
				
				// Success means HTTP status 200; a missing response counts as failure.
				if (response != null && response.getStatus() == 200) //SUCCESS
					success = true;
			}
		}
		return success;
	}
	
	private boolean savePhoto(User user, Offer offer, Photo photo, int photoNumber) {
		boolean success = false;
		if (Service.hasNetworkConnection(context)) {
			if (photo.getId()<=0) { //No se puede actualizar fotos
				// Only photos with id 0 or below reach the upload, so photos already stored are
				// never sent again and return false.
				APIResponse response = WebService.uploadPhoto(user, photo, offer, photoNumber);
				if (response != null)
					Log.d("SAVE PHOTOS", response.getStatus() + ": " + response.getResponseText());
				
				if (response != null && response.getStatus() == 200)
					success = true;
			}
		}
		return success;
	}
	
	public Photo getPhotoFromJSONObject(JSONObject jsonPhoto) {
		Photo photo = null;
		if(jsonPhoto != null) {
			try{
				int id = jsonPhoto.getInt(ID);
				// For id 7 this yields the service URL, the getPhoto service name and the file
				// extension, followed by "?id=7".
				String imageURL = WebService.serviceURL + WebService.getPhoto.getService() + WebService.fileExtension + "?" + ID + "=" + id;
				photo = new Photo(id, imageURL);
				Log.d("READ JSON PHOTO SUCCSESSFUL", String.valueOf(photo.getId()));
			} catch(Exception e) {
				Log.d("READ JSON PHOTO", e.getLocalizedMessage());
			}
		}
		return photo;
	}
}
