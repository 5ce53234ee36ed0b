/*
 * Builds a Flag from a JSON object holding integer "type" and "allowed" fields, turning "allowed"
 * into a boolean through WebService.getBooleanFromInt.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.Flag;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import org.json.JSONObject;

public class FlagService extends Service {
	
	//////////////////////////////////
	//      Atributos              //
	/////////////////////////////////
	
	/*
	 * JSON
	 */
	private final String TYPE = "type";
	private final String ALLOWED = "allowed";
	
	//////////////////////////////////
	// 		Constructores          //
	/////////////////////////////////
	public FlagService(Context context){ super(context); }
	
	//////////////////////////////////
	//            Métodos          //
	/////////////////////////////////
	public Flag getFlagFromJSONObject (JSONObject jsonFlag)
	{
		Flag flag = null;
		try{
			// A null object gives null; any exception, such as a missing key, is logged and also
			// leaves null.
			if(jsonFlag == null) flag = null;
			else flag = new Flag(jsonFlag.getInt(TYPE), WebService.getBooleanFromInt(jsonFlag.getInt(ALLOWED)));
		}catch(Exception e){
			Log.d("READ JSON FLAG", e.getLocalizedMessage());
		}
		return flag;
	}
}
