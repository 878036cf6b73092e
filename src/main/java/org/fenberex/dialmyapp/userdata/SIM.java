package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Reads the SIM and network data of the device from TelephonyManager (the values that need no
 * runtime permission).
 */
public class SIM extends Subsystem {

    public static final String NAME = "SIM";

    public SIM(Context context) {
        super(context, NAME);
    }

    public JSONObject toJson() throws JSONException {
        // simState and phoneType are int constants of TelephonyManager; the operator and country
        // strings can be empty when no SIM or network is present.
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject sim = new JSONObject();
        sim.put("simState", telephonyManager.getSimState());
        sim.put("simOperator", telephonyManager.getSimOperator());
        sim.put("simOperatorName", telephonyManager.getSimOperatorName());
        sim.put("simCountryIso", telephonyManager.getSimCountryIso());
        sim.put("networkOperator", telephonyManager.getNetworkOperator());
        sim.put("networkOperatorName", telephonyManager.getNetworkOperatorName());
        sim.put("networkCountryIso", telephonyManager.getNetworkCountryIso());
        sim.put("phoneType", telephonyManager.getPhoneType());
        sim.put("roaming", telephonyManager.isNetworkRoaming());
        return sim;
    }
}
