/*
 * Gets license prices and the price of removing advertising from the web service, and records
 * PayPal payments for either. Each method checks connectivity, sends a synchronous request through
 * WebService with optional key/value params and the user, and treats only HTTP 200 as success. A
 * parse failure makes the license list null, while the advertising-removal price falls back to a
 * fixed value. The payment methods send price and PayPal id strings unchanged and never read the
 * response body.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.User;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.licenses.License;
import df.misroomies.model.web.APIResponse;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseService extends Service {

	//////////////////////////////////
	//              atributos      //
	/////////////////////////////////
	
	/*
	 * Json
	 */
	
	private final String PRICE = "price";
	private final String CURRENCY = "currency";
	private final String LICENSE_TYPE = "licenseType";
	private final String PAY_PAL_ID = "idPayment";
	private final String PAYMENT_METHOD = "paymentMethod";
	/**
	 * Sent as the paymentMethod value by both registerWithoutAdvertisingPayment and
	 * registerLicensePayment.
	 */
	private final String PAYMENT_METHOD_VALUE = "2"; //Para paypal
	
	/*
	 * Messages
	 */
	
	public int ERROR = 0, CORRECT = 1;
	
	//////////////////////////////////
	// 			Constructores         //
	/////////////////////////////////
	public LicenseService(Context context){ super(context); }

	//////////////////////////////////
	//              Métodos         //
	/////////////////////////////////
	public List<License> getLicenseCosts(User user)
	{
		// Stays null on no network, a non-200 status or bad JSON; an empty JSON array gives an
		// empty list instead.
		List<License> licenses = null;
		if(hasNetworkConnection(context)){
			APIResponse response = WebService.sendSynchronousRequest(WebService.getLicenseCost, null, user, context);
			if(response != null && response.getStatus() == 200){
				Log.d("GET LICENSE COST", response.getStatus()+": "+response.getResponseText());
				try{
					JSONArray jsonLicenses = new JSONArray(response.getResponseText());
					
					licenses = new ArrayList<License>();
					
					for(int i=0; i<jsonLicenses.length(); i++){
						JSONObject jsonLicense = jsonLicenses.getJSONObject(i);
						// Every element needs type, months, cost and currency. The first three
						// keys are literals here, while currency uses the shared constant.
						licenses.add(new License(PaymentType.getPaymentType(jsonLicense.getInt("type")),
								jsonLicense.getInt("months"),
								jsonLicense.getDouble("cost"),
								jsonLicense.getString(CURRENCY)));
						Log.d("LICENCIA", "Tipo: "+jsonLicense.getInt("type")+"- Meses: "+jsonLicense.getInt("months")
								+": $"+jsonLicense.getDouble("cost"));
					}
				}catch(JSONException e){
					e.printStackTrace();
					// One bad element discards the licenses already parsed, so callers get either
					// the full list or null.
					licenses = null;
				}
			}
		}
		return licenses;
	}
	
	public License getWithoutAdvertisingCost()
	{
		License withoutAdvertisingLicense = null;
		if(hasNetworkConnection(context)){
			APIResponse response = WebService.sendSynchronousRequest(WebService.getWithoutAdvertisingCost, null, null, context);
			
			if(response != null && response.getStatus() == 200){
				Log.d("GET WITHOUT ADVERTISING COST", response.getStatus()+": "+response.getResponseText());
				
				try{
					JSONObject jsonSingleLicense = new JSONObject(response.getResponseText());
					// Months is fixed at 0 for this license; only cost and currency come from the
					// reply.
					withoutAdvertisingLicense = new License(PaymentType.WITHOUT_ADVERTISING, 0,
							jsonSingleLicense.getDouble("cost"),
							jsonSingleLicense.getString(CURRENCY));
				}catch(JSONException e){}
			}
		}
		// Any failure falls back to 1.0 USD, so this method never returns null.
		return (withoutAdvertisingLicense != null)? withoutAdvertisingLicense : new License(PaymentType.WITHOUT_ADVERTISING, 0, 1.0, "USD");
	}
	
	public boolean registerWithoutAdvertisingPayment(User user, String price, String idPayPal)
	{
		boolean success = false;
		if(hasNetworkConnection(context)){
			// Each param is a key/value pair; price and PayPal id are passed through exactly as
			// the caller gave them.
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] {PRICE, price});
			params.add(new String[] {PAY_PAL_ID, idPayPal});
			params.add(new String[] {PAYMENT_METHOD, PAYMENT_METHOD_VALUE});
			
			APIResponse response = WebService.sendSynchronousRequest(WebService.payPalPaymentWithoutAdvertising,
					params, user, context);
			
			// Only the status decides success; the body is ignored.
			if(response != null && response.getStatus() == 200){
				success = true;
			}
		}
		return success;
	}
	
	public boolean registerLicensePayment(User user, int type, String price, String currency, String idPayPal){
		boolean success = false;
		if(hasNetworkConnection(context)){
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] {PRICE, price});
			params.add(new String[] {CURRENCY, currency});
			// The numeric license type is sent as its decimal string, for example 3 becomes "3".
			params.add(new String[] {LICENSE_TYPE, String.valueOf(type)});
			params.add(new String[] {PAY_PAL_ID, idPayPal});
			params.add(new String[] {PAYMENT_METHOD, PAYMENT_METHOD_VALUE});
			
			APIResponse response = WebService.sendSynchronousRequest(WebService.payPalPaymentLicense, params, user, context);
			
			if(response != null && response.getStatus() == 200){
				success = true;
			}
		}
		return success;
	}
}
