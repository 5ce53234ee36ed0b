/*
 * Searches, loads, reports, counts clicks on and saves room offers through the web service. It
 * parses offer JSON at three levels of detail: map entries (id, coordinates, active), quick list
 * entries (id, address, payment, visits) and full offers with owner, flags and, optionally,
 * photos. Network methods check connectivity, send a synchronous request with key/value params and
 * the user, log status and body, and parse only on HTTP 200. Full parsing hands the owner to
 * UserService, flags to FlagService and photos to PhotoService. saveOffer parses the server reply,
 * then uploads the caller's photos through PhotoService under the returned id.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.User;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.model.web.APIResponse;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferService extends Service {

	//////////////////////////////////
	//      Atributos              //
	/////////////////////////////////
	
	/*
	 * JSON
	 */
	private final String ID = "id";
	private final String OWNER = "owner";
	private final String ADDRESS = "address";
	private final String CP = "cp";
	/**
	 * Read by position: index 0 is latitude and index 1 is longitude.
	 */
	private final String COORDINATES = "coor"; //Arreglo con latitud y longitud
	private final String COORDINATE_TOP_LEFT = "topLeft";
	private final String COORDINATE_TOP_RIGHT = "topRight";
	private final String COORDINATE_BOTTOM_LEFT = "bottomLeft";
	private final String COORDINATE_BOTTOM_RIGHT = "bottomRight";
	private final String LATITUDE = "latitude";
	private final String LONGITUDE = "longitude";
	private final String WITH_FORNITURE = "wf";
	private final String PREFERRED_GENDER = "pg";
	private final String DETAILS = "details";
	private final String MONTHLY_PAYMENT = "mp";
	private final String ACTIVE = "active";
	private final String CREATED_DATE = "cd";
	private final String LAST_MODIFIED_DATE = "lmd";
	private final String VISITS = "visits";
	private final String FLAGS = "flags";
	private final String PHOTOS = "photos";
	
	//////////////////////////////////
	// 		Constructores          //
	/////////////////////////////////
	public OfferService(Context context){ super(context); }
	
	//////////////////////////////////
	//            Métodos          //
	/////////////////////////////////
	
	public Offer[] searchOffers(User user, LatLngBounds screen, List<Offer> withoutOffers, int minMonthlyPayment, int maxMonthlyPayment, int withForniture, PreferredGender preferredGender, ArrayList<Flag> flags)
	{
		Offer[] offers = null;
		
		if(hasNetworkConnection(context)){
			// Without network the result is null. With network but a failed request or unparsable
			// body, it is this empty array, so callers can tell the two cases apart.
			offers = new Offer[0];
			
			/*
			 * Parametros a enviar.
			 */
			List<String[]> params = new ArrayList<String[]>();
			// Corners come from the bounds: top uses the northeast latitude, bottom the southwest
			// latitude, left the southwest longitude and right the northeast longitude. SW(10,20)
			// and NE(11,21) give topLeft "[11.0,20.0]" and bottomRight "[10.0,21.0]".
			params.add(new String[]{COORDINATE_TOP_LEFT,"["+screen.northeast.latitude+","+screen.southwest.longitude+"]"});
			params.add(new String[]{COORDINATE_TOP_RIGHT,"["+screen.northeast.latitude+","+screen.northeast.longitude+"]"});
			params.add(new String[]{COORDINATE_BOTTOM_LEFT,"["+screen.southwest.latitude+","+screen.southwest.longitude+"]"});
			params.add(new String[]{COORDINATE_BOTTOM_RIGHT,"["+screen.southwest.latitude+","+screen.northeast.longitude+"]"});
			// withoutOffers, preferredGender and flags are dereferenced with no null check, so
			// each must be non-null; an empty list sends an empty string.
			params.add(new String[]{"exclude", getOffersString(withoutOffers)});
			params.add(new String[]{"minPay", String.valueOf(minMonthlyPayment)});
			params.add(new String[]{"maxPay", String.valueOf(maxMonthlyPayment)});
			params.add(new String[]{"wf",String.valueOf(withForniture)});
			params.add(new String[]{"pg",String.valueOf((preferredGender.getValue()))});
			params.add(new String[]{"flags",getFlagsString(flags)});
			
			/*
			 * Enviamos la petición.
			 */
			APIResponse response = WebService.sendSynchronousRequest(WebService.searchOffers, params, user, context);
			 
			if(response != null) Log.d("SEARCH OFFERS", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200){
				try{
					JSONArray jsonOffersArray = new JSONArray(response.getResponseText());
					offers = new Offer[jsonOffersArray.length()];
					
					// An element that fails map parsing leaves a null entry. An exception thrown
					// while reading the array leaves the later slots null.
					for(int i=0; i<jsonOffersArray.length(); i++) offers[i] = getMapOfferFromJSONObject(jsonOffersArray.getJSONObject(i));
				}catch(JSONException e){ e.printStackTrace(); }
			}
		}else Log.d("NETWORK", "No hubo conexion para descargar todas las ofertas");
		return offers;
	}

	public Offer getOffer(User user, int idOffer) {
		Offer offer = null;
		if(hasNetworkConnection(context)){
			/*
			 * Parametros a enviar.
			 */
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[]{ID,String.valueOf(idOffer)});

			/*
			 * Enviamos la peticion.
			 */
			APIResponse response =  WebService.sendSynchronousRequest(WebService.getOffer, params, user, context);
			
			if(response != null) Log.d("GET OFFER", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200){
				// Passing true makes the full parse also build the offer's photos.
				offer = getOfferFromJSONString(response.getResponseText(), true);
			}
		}else Log.d("NETWORK", "No hubo conexion para obtener la oferta");
		return offer;
	}
	
	public boolean reportOffer(User user, int idReportedOffer, String reason) {
		boolean success = false;
		// A null user skips the request and returns false.
		if(hasNetworkConnection(context) && user != null){
			/*
			 * Parametros a enviar.
			 */
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[]{ID,String.valueOf(idReportedOffer)});
			params.add(new String[]{"reason",reason});
			
			/*
			 * Enviamos la petición para reportar la oferta.
			 */
			APIResponse response = WebService.sendSynchronousRequest(WebService.reportOffer, params, user, context);
			
			if(response != null) Log.d("REPORT OFFER", response.getStatus()+": "+response.getResponseText());
			
			// A 200 status is not enough; the body must read "true", ignoring case.
			if(response != null && response.getStatus() == 200) success = response.getResponseText().equalsIgnoreCase("true");
		}else Log.d("NETWORK", "No hubo conexion para reportar la oferta");
		
		return success;
	}
	
	public boolean registerOfferClick(User user, Offer offer) {
		boolean success = false;
		if(hasNetworkConnection(context) && user != null){
			/*
			 * Parametros a enviar.
			 */
			List<String[]> params = new ArrayList<String[]>();
			// offer is dereferenced directly, so it must be non-null.
			params.add(new String[]{ID,String.valueOf(offer.getId())});
			
			/*
			 * Enviamos la petición para registrar el click en la oferta.
			 */
			APIResponse response = WebService.sendSynchronousRequest(WebService.registerOfferClick, params, user, context);
			
			if(response != null) Log.d("REGISTER OFFER CLICK", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200) success = response.getResponseText().equalsIgnoreCase("true");
		}else Log.d("NETWORK", "No hubo conexion para obtener la oferta");
		
		return success;
	}
	
	public Offer getMapOfferFromJSONObject (JSONObject jsonOffer)
	{
		Offer offer = null;
		try{
			JSONArray coordinates = jsonOffer.getJSONArray(COORDINATES);
			// Needs only id, active and the coor array; any missing key gives null.
			offer = new Offer(jsonOffer.getInt(ID),coordinates.getDouble(0),coordinates.getDouble(1),
					WebService.getBooleanFromInt(jsonOffer.getInt(ACTIVE)));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return offer;
	}
	
	public Offer getOfferFromJSONString (String jsonOffer, boolean descargarFotos)
	{
		Offer offer = null;
		// A null or empty string returns null without parsing. Any exception from nested parsing
		// is caught here and logged.
		if(jsonOffer != null && !jsonOffer.equalsIgnoreCase("")){
			try{
				JSONObject offerJSONObject = new JSONObject(jsonOffer);
				offer = getOfferFromJSONObject(offerJSONObject,descargarFotos);
			}catch(Exception e){
				Log.d("READ JSON OFFER", e.getLocalizedMessage());
			}
		}
		return offer;
	}
	
	public Offer getOfferFromJSONObject (JSONObject jsonOffer, boolean descargarFotos)
	{
		UserService userService = new UserService(context);
		Offer offer;
		double latitude = 0.0d;
		double longitude = 0.0d;
		
		try{
			// Coordinates come from the coor array first. If that is missing, separate latitude
			// and longitude fields are tried. If both fail, the values stay 0.0 and the offer is
			// still built.
			JSONArray coordinates = jsonOffer.getJSONArray(COORDINATES);
			latitude = coordinates.getDouble(0);
			longitude = coordinates.getDouble(1);
		}catch(JSONException e){
			e.printStackTrace();
			try{
				latitude = jsonOffer.getDouble(LATITUDE);
				longitude = jsonOffer.getDouble(LONGITUDE);
			}catch(JSONException e2){
				e2.printStackTrace();
			}
		}
		
		try{
			// Any missing required key throws JSONException, and the whole offer becomes null, as
			// seen below. Both dates go through WebService.getSQLDateFromString.
			offer = new Offer(jsonOffer.getInt(ID),
				userService.getUserFromJSONString(jsonOffer.getJSONObject(OWNER).toString()),
				jsonOffer.getString(ADDRESS),
				jsonOffer.getString(CP),
				latitude,
				longitude,
				WebService.getBooleanFromInt(jsonOffer.getInt(WITH_FORNITURE)),
				PreferredGender.getPreferredGender(jsonOffer.getInt(PREFERRED_GENDER)),
				jsonOffer.getString(DETAILS),
				jsonOffer.getInt(MONTHLY_PAYMENT),
				WebService.getBooleanFromInt(jsonOffer.getInt(ACTIVE)),
				WebService.getSQLDateFromString(jsonOffer.getString(CREATED_DATE)),
				WebService.getSQLDateFromString(jsonOffer.getString(LAST_MODIFIED_DATE)),
				jsonOffer.getInt(VISITS));
			
			// Both arrays are required even when photos are not wanted, because getJSONArray
			// throws on a missing key.
			JSONArray flagsArray = jsonOffer.getJSONArray(FLAGS);
			JSONArray photosArray = jsonOffer.getJSONArray(PHOTOS);
			
			/*
			 * Extraemos los flags y fotos de la oferta.
			 */
			FlagService flagService = new FlagService(context);
			// Each flag object is converted by FlagService and added in array order.
			for(int i=0; i<flagsArray.length(); i++) offer.addFlag(flagService.getFlagFromJSONObject(flagsArray.getJSONObject(i)));
			if(descargarFotos){
				PhotoService photoService = new PhotoService(context);
				for(int i=0; i<photosArray.length(); i++){
					Photo photo = photoService.getPhotoFromJSONObject (photosArray.getJSONObject(i));
					// Photos that fail to parse are skipped rather than voiding the offer.
					if(photo != null) offer.addPhoto(photo);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			offer = null;
		}
		
		return offer;
	}
	
	public Offer[]  getOffersFromUser(User user)
	{
		Offer[] offers = null;
		if(hasNetworkConnection(context)){
			/*
			 * Enviamos la petición.
			 */
			APIResponse response = WebService.sendSynchronousRequest(WebService.getOffersFromUser, null, user, context);
			 
			if(response != null) Log.d("GET ALL OFFERS FROM USER", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200){
				try{
					JSONArray jsonOffersArray = new JSONArray(response.getResponseText());
					offers = new Offer[jsonOffersArray.length()];
					
					// Uses the quick parse, so entries carry only id, address, payment and visits.
					// A JSON error makes the whole result null.
					for(int i=0; i<jsonOffersArray.length(); i++) offers[i] = getQuickOfferFromJSONObject(jsonOffersArray.getJSONObject(i));
				}catch(JSONException e){
					e.printStackTrace();
					offers = null;
				}
			}
		}else Log.d("NETWORK", "No hubo conexion para descargar todas las ofertas");
		return offers;
	}
	
	public Offer saveOffer(User user, Offer offer)
	{
		Offer offerResponse = null;
		
		if(hasNetworkConnection(context)){
			
			List<String[]> params = new ArrayList<String[]>();
			// offer.getFlags() must be non-null; it is joined with the same "||" format used by
			// searchOffers.
			String flags = getFlagsString(offer.getFlags());
			
			params.add(new String[]{ID,String.valueOf(offer.getId())});
			params.add(new String[]{ADDRESS, offer.getAddress()});
			params.add(new String[]{CP, offer.getCp()});
			// Coordinates are sent as separate latitude and longitude fields, not as the coor
			// array read back when parsing.
			params.add(new String[]{LATITUDE, String.valueOf(offer.getLatitude())});
			params.add(new String[]{LONGITUDE, String.valueOf(offer.getLongitude())});
			params.add(new String[]{WITH_FORNITURE, String.valueOf(WebService.getIntFromBoolean(offer.isWithForniture()))});
			params.add(new String[]{PREFERRED_GENDER, String.valueOf(offer.getPreferredGender().getValue())});
			params.add(new String[]{DETAILS, offer.getDetails()});
			params.add(new String[]{MONTHLY_PAYMENT, String.valueOf(offer.getMonthlyPayment())});
			params.add(new String[]{ACTIVE, String.valueOf(WebService.getIntFromBoolean(offer.isActive()))});
			params.add(new String[]{FLAGS, flags});
			
			APIResponse response = WebService.sendSynchronousRequest(WebService.saveOffer, params, user, context);
			
			if(response != null) Log.d("SAVE OFFER", response.getStatus()+": "+response.getResponseText());
			
			if(response != null && response.getStatus() == 200){
				// The reply is parsed without photos, so the returned offer carries none.
				offerResponse = getOfferFromJSONString(response.getResponseText(),false);
				// Photos are uploaded only after the server returns an offer with a positive id.
				// They come from the offer passed in, saved under the id the server gave, so a new
				// offer's photos are kept too.
				if(offerResponse != null && offerResponse.getId() > 0){
					PhotoService photoService = new PhotoService(context);
					Offer savedOffer = new Offer(offerResponse.getId());
					savedOffer.setPhotos(offer.getPhotos());
					// Nothing from savePhotos is checked; the result is the parsed server reply
					// either way.
					photoService.savePhotos(user, savedOffer);
				} else offerResponse = null;
			}
		}
		
		// Null means no network, a non-200 status, an unparsable reply or a non-positive id.
		return offerResponse;
	}

	public Offer getQuickOfferFromJSONObject(JSONObject jsonOffer)
	{
		Offer offer = null;
		
		try{
			// A missing key leaves null, which getOffersFromUser stores as a null entry.
			offer = new Offer(jsonOffer.getInt(ID),
				jsonOffer.getString(ADDRESS),
				jsonOffer.getInt(MONTHLY_PAYMENT),
				jsonOffer.getInt(VISITS));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return offer;
	}
	
	//////////////////////////////////
	//      Métodos Privados       //
	/////////////////////////////////
	private String getOffersString(List<Offer> withoutOffers) {
		// Ids are joined with "||": offers 4 and 9 give "4||9", and an empty list gives "".
		String offersString = "";
		for(Offer withoutOffer : withoutOffers) {
			if(offersString.length() > 0) offersString += "||";
			offersString += withoutOffer.getId();
		}
		return offersString;
	}
	
	private String getFlagsString (List<Flag> flags)
	{
		String flagsString = "";
		for(Flag flag : flags){
			if(flagsString.length()>0) flagsString += "||";
			// The same separator appears inside and between pairs, so the receiver reads
			// alternating type and allowed values. Flags (3,a) and (5,b) give "3||A||5||B", where
			// A and B come from getIntFromBoolean.
			flagsString += flag.getType()+"||"+WebService.getIntFromBoolean(flag.isAllowed());
		}
		return flagsString;
	}
}
