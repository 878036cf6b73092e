package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding through the Google Geocoding web service, used when the platform Geocoder
 * fails. Blocking: call it off the UI thread.
 */
public class GoogleAddressResolver {
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    /**
     * The manifest meta-data that also holds the key of the Maps SDK.
     */
    private static final String META_DATA_API_KEY = "com.google.android.geo.API_KEY";
    /**
     * Applies to connecting and to each read separately, so one call can take longer than 10 s.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the addresses found for the point, best first; an empty list when the service knows
     * none. Throws when the request fails or the service answers with an error status.
     */
    public static List<Address> getFromLocationHttp(double lat, double lng, Locale locale, Context context) throws Exception {
        // Concatenating doubles does not depend on the locale, so the decimal point is always '.',
        // for example "52.52,13.405". The language is the bare code, for example "de".
        Uri.Builder uri = Uri.parse(GEOCODE_URL).buildUpon()
                .appendQueryParameter("latlng", lat + "," + lng)
                .appendQueryParameter("language", locale.getLanguage());
        // Without this meta-data, the request is sent without a key.
        String apiKey = getApiKey(context);
        if (apiKey != null) {
            uri.appendQueryParameter("key", apiKey);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String body;
        try {
            // A non-200 answer is thrown before any body is read. The connection is disconnected
            // in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Geocoding HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                body = IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        // A body that is not valid JSON throws a JSONException here.
        return parseResponse(new JSONObject(body), locale);
    }

    private static List<Address> parseResponse(JSONObject response, Locale locale) throws IOException, JSONException {
        String status = response.optString("status");
        List<Address> addresses = new ArrayList<Address>();
        // ZERO_RESULTS is the only non-OK status that is not treated as an error.
        if ("ZERO_RESULTS".equals(status)) {
            return addresses;
        }
        if (!"OK".equals(status)) {
            throw new IOException("Geocoding status " + status + " " + response.optString("error_message"));
        }
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            Address address = new Address(locale);
            address.setAddressLine(0, result.optString("formatted_address"));
            // A result without geometry.location throws, and the whole response fails.
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            address.setLatitude(location.getDouble("lat"));
            address.setLongitude(location.getDouble("lng"));
            JSONArray components = result.optJSONArray("address_components");
            for (int c = 0; components != null && c < components.length(); c++) {
                JSONObject component = components.getJSONObject(c);
                String longName = component.optString("long_name");
                JSONArray types = component.optJSONArray("types");
                // Every type of a component is checked, and a later component overwrites an
                // earlier one for the same field.
                for (int t = 0; types != null && t < types.length(); t++) {
                    String type = types.getString(t);
                    if ("street_number".equals(type)) {
                        address.setSubThoroughfare(longName);
                    } else if ("route".equals(type)) {
                        address.setThoroughfare(longName);
                    } else if ("locality".equals(type)) {
                        address.setLocality(longName);
                    } else if ("sublocality".equals(type)) {
                        address.setSubLocality(longName);
                    } else if ("administrative_area_level_2".equals(type)) {
                        address.setSubAdminArea(longName);
                    } else if ("administrative_area_level_1".equals(type)) {
                        address.setAdminArea(longName);
                    } else if ("postal_code".equals(type)) {
                        address.setPostalCode(longName);
                    } else if ("country".equals(type)) {
                        address.setCountryName(longName);
                        // short_name holds the country code, for example "DE".
                        address.setCountryCode(component.optString("short_name"));
                    }
                }
            }
            addresses.add(address);
        }
        return addresses;
    }

    private static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Null when the manifest has no meta-data at all, or has none under this key.
        return info.metaData != null ? info.metaData.getString(META_DATA_API_KEY) : null;
    }
}
