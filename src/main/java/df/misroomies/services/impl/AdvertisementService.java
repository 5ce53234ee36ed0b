/*
 * Fetches the current advertisement from the web service, reads its id and url from the JSON
 * reply, then downloads its image bytes. getAdvertisement drives the flow: it checks connectivity,
 * sends a synchronous request, parses the body through getQuickAdvertisementFromJSONObject, and
 * calls getImageFromAdvertisement only for an ad whose id differs from the one passed in. Every
 * failure along the way (no network, non-200 status, bad JSON, same ad, no image) ends in a null
 * result.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.Advertisement;
import df.misroomies.model.web.APIResponse;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementService extends Service {
	
	//////////////////////////////////
	//      Atributos              //
	/////////////////////////////////
	
	/*
	 * JSON
	 */
	private final String ID = "id";
	private final String URL = "url";
	
	//////////////////////////////////
	//      Constructores          //
	/////////////////////////////////
	public AdvertisementService(Context context) { super(context); }
	
	//////////////////////////////////
	//            Métodos          //
	/////////////////////////////////
	
	public  Advertisement getAdvertisement(Advertisement lastAdvertisement)
	{
		Advertisement advertisement = null;
		if(hasNetworkConnection(context)){
			APIResponse response = WebService.sendSynchronousRequest(WebService.getAdvertisementInfo, null, null, context);
			
			if(response != null) Log.d("GET OFFER", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200){
				advertisement = getQuickAdvertisementFromJSONObject(response.getResponseText());
				
				if(advertisement != null){
					// A null lastAdvertisement means any fetched ad counts as new; a matching id
					// returns null without downloading the image again.
					if(lastAdvertisement == null || advertisement.getId() != lastAdvertisement.getId()){
						advertisement.setImage(getImageFromAdvertisement(advertisement));
						// Dropping an ad with no image guarantees that any non-null result carries
						// image bytes.
						if(advertisement.getImage() == null) advertisement = null;
					} else advertisement = null;
				}
			}
		}else Log.d("NETWORK", "No hubo conexion para obtener la oferta");
		return advertisement;
	}

	public  Advertisement getQuickAdvertisementFromJSONObject (String jsonAdvertisement) {
		Advertisement advertisement = null;
		
		try{
			JSONObject ad = new JSONObject(jsonAdvertisement);
			// A missing id or url key throws JSONException, which is printed and leaves the result
			// null.
			advertisement = new Advertisement(ad.getInt(ID), ad.getString(URL));
			Log.d("READ JSON ADVERTISEMENT SUCCSESSFUL", String.valueOf(advertisement.getId()));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return advertisement;
	}
	
	/**
	 * The URL is serviceURL, the getAdvertisement service name and fileExtension, then "?id=" and
	 * the ad id, so ad 7 ends in "?id=7".
	 */
	private byte[] getImageFromAdvertisement(Advertisement advertisement) {
		/*
		 * Obtenemos la imagen de la oferta.
		 */
		String fileURL = WebService.serviceURL
				+ WebService.getAdvertisement.getService()
				+ WebService.fileExtension + "?"
				+ ID +"="+advertisement.getId();
		
		byte[] image = WebService.getImageFromURL(fileURL);
		// An empty array is turned into null so callers only have to test for null.
		if(image == null || image.length <= 0) image = null;
		
		return image;
	}
}
