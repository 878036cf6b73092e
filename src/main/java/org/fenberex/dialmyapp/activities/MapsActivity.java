/*
 * Shows a Google map, works out the street address under the camera target each time the camera
 * moves, and lets the user send that spot or edit the address by hand. onCreate reads text,
 * colours and sizes from the intent extras, adds the map fragment when Play services is available,
 * and builds a fused-location client once fine location is granted. The fragment's onCreateView
 * fills the activity's bottom-panel fields and hands the ready map back through onMapReady.
 * Location fixes move the camera once, and camera changes feed resolveAddress, which geocodes on a
 * background task and posts the result to the UI thread. Sending broadcasts the centre
 * coordinates, device id and address as JSON inside this package, while editing swaps in
 * FragmentEditAddress until back is pressed.
 */
package org.fenberex.dialmyapp.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.fragments.DialogFragmentNoLocationAccess;
import org.fenberex.dialmyapp.fragments.FragmentEditAddress;
import org.fenberex.dialmyapp.ui.MapsButtonBackgroundCreator;
import org.fenberex.dialmyapp.ui.MapsInfoWindowAdapter;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.BitmapUtils;
import org.fenberex.dialmyapp.util.GoogleAddressResolver;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

/**
 * Receives the Play services client callbacks as well as the listener calls from the edit-address
 * fragment and the no-location dialog (sendPosition and enableGPS).
 */
public class MapsActivity extends AppAwareActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FragmentEditAddress.FragmentEditAddressListener, DialogFragmentNoLocationAccess.DialogFragmentNoLocationAccessListener {

    /**
     * Used both for the Play services error dialog and for connection-failure resolution; both
     * results arrive in onActivityResult, which does not compare the code.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICE = 12;
    /**
     * Milliseconds between requested fused-location updates.
     */
    private static final int REQUEST_INTERVAL = 500;
    /**
     * Applied only on the first camera move in updateLocation; later fixes leave the zoom alone.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 17;
    /**
     * Set by enableGPS before the location settings open; the provider listener clears it and
     * brings this activity forward once GPS is on.
     */
    private boolean pendingGps;

    /**
     * Null until the first accepted fix, which is how updateLocation knows to animate the camera
     * exactly once.
     */
    private LatLng displayPosition;
    private Button getCoordBtn;
    private RelativeLayout relativeLayoutBottomPanel;
    private View bottomPanel;
    private TextView textViewAddress;
    private TextView textViewAddressCity;
    private ImageView imageViewMapPin;
    private LocationManager locationManager;
    private PositionManager positionManager;
    private IconManager iconManager;
    private CompanyProfileManager companyProfileManager;
    private PositionManager.ProviderChangedListener providerChangeListener;
    /**
     * Built only after fine location is granted, in onCreate or onRequestPermissionsResult, so
     * onStart, onStop and onActivityResult all check it for null.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Hidden while Play services is missing and while the edit fragment covers the map.
     */
    private RelativeLayout relativeLayoutMapsStuff;

    /**
     * Null until onMapReady, so updateLocation and the permission result skip map work before
     * that.
     */
    private GoogleMap googleMap;

    /**
     * Written by resolveAddress and cleared at the start of each resolve; the fragment reads these
     * to restore the panel text when its view is rebuilt.
     */
    private String address;
    private String addressNumber;
    private String city;

    /* Input data*/
    private Bundle bundleConfig;
    /**
     * Used as a language code for the geocoder and the string fallbacks; when null, geocoding uses
     * Locale.US.
     */
    private String mapLocale;
    private String buttonTextSend;
    private String profileName;
    private String actionBarEditTitle;
    private String mapPinUrl;
    private String mapMyLocUrl;
    private String mapAddressResolvingText;
    private String mapAddressNotResolvedText;
    /**
     * Together with inputLong, replaces every device fix in updateLocation when both are non-zero.
     */
    private double inputLat;
    private double inputLong;
    /**
     * Defaults to MAP_TYPE_NORMAL when extras exist but lack the key; with no extras it stays 0.
     */
    private int mapType;
    private String mapButtonStartColor;
    private String mapButtonEndColor;
    private float mapButtonBorderWidth;
    private String mapButtonBorderColor;
    private String mapButtonTextColor;
    /**
     * These start at the DEFAULT_ values and keep them when the key is absent; the fragment parses
     * the colours with Color.parseColor.
     */
    private String mapAddressPanelColor = DEFAULT_ADDRESS_PANEL_COLOR;
    private String mapAddressColor = DEFAULT_ADDRESS_COLOR;
    private int mapAddressTextSize = DEFAULT_ADDRESS_SIZE;
    private String mapAddressCityColor = DEFAULT_ADDRESS_CITY_COLOR;
    private int mapAddressCityTextSize = DEFAULT_ADDRESS_CITY_SIZE;
    /**
     * Camera target after the latest camera change; null until the camera first moves, and both
     * the send and edit paths read it.
     */
    private LatLng centerCoordinates;
    private Drawable drawableEdit;        //  edit pencil beside the address, hidden while the address is being resolved

    /* Constants */
    private static final int RESOLVE_ADDRESS_MAX_RESULTS = 1;
    /**
     * Passed to setCompoundDrawablePadding, so it is in pixels, between the address text and the
     * pencil.
     */
    private static final int EDIT_BUTTON_PADDING = 20;
    /**
     * The pencil is hidden and shown by alpha while it stays attached to the address text view.
     */
    private static final int ALPHA_NOT_VISIBLE = 0;
    private static final int ALPHA_VISIBLE = 255;
    /**
     * A profile name that makes buildActionBar skip the profile lookup.
     */
    private static final String EMPTY_TITLE_PROFILE = "EMPTY_TITLE_PROFILE";
    public static final String DEFAULT_ADDRESS_PANEL_COLOR = "#4DFFFFFF";
    public static final String DEFAULT_ADDRESS_COLOR = "#000000";
    public static final int DEFAULT_ADDRESS_SIZE = 20;
    public static final String DEFAULT_ADDRESS_CITY_COLOR = "#FFFFFF";
    public static final int DEFAULT_ADDRESS_CITY_SIZE = 16;
    /**
     * Keys of the JSON payload that sendPosition broadcasts.
     */
    private static final String JSON_DATA_LAT = "lat";
    private static final String JSON_DATA_LONG = "long";
    private static final String JSON_DATA_ID = "id";
    private static final String JSON_DATA_ADDRESS = "address";
    /**
     * onRequestPermissionsResult does not compare this code.
     */
    private static final int REQUEST_CODE_ASK_FINE_LOCATION = 126;

    /**
     * Each activity holds its own fragment, added on create and again after Play services is
     * restored. onAttach points activityCallback at the MapsActivity that attaches it.
     */
    public SupportMapFragmentMapsActivity supportMapFragment = new SupportMapFragmentMapsActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dma_activity_maps);

        // Without extras every configuration field keeps its default (null, 0, or the DEFAULT_
        // panel and address values), and the action bar is left as it is. The locale-based
        // string fallbacks below apply only when a locale is given.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The same extras bundle is later handed to the no-location dialog and to the edit
            // fragment as their config.
            bundleConfig = getIntent().getExtras();
            mapLocale = bundleConfig.getString("locale");
            buttonTextSend = bundleConfig.getString("map-button-text-send");
            // An explicit extra wins; otherwise a locale gives the bundled string in that
            // language; with neither the field stays null and the UI uses its default resource or
            // layout text.
            if (buttonTextSend == null && mapLocale != null) {
                buttonTextSend = StringsUtil.getStringByLocale(application, R.string.activity_maps_send_position, mapLocale);
            }
            mapPinUrl = bundleConfig.getString("map-pin-url");
            mapMyLocUrl = bundleConfig.getString("map-my-loc-url");
            mapAddressResolvingText = bundleConfig.getString("map-address-resolving-text");
            if (mapAddressResolvingText == null && mapLocale != null) {
                mapAddressResolvingText = StringsUtil.getStringByLocale(application, R.string.activity_maps_resolving_address, mapLocale);
            }
            mapAddressNotResolvedText = bundleConfig.getString("map-address-not-resolved-text");
            if (mapAddressNotResolvedText == null && mapLocale != null) {
                mapAddressNotResolvedText = StringsUtil.getStringByLocale(application, R.string.activity_maps_not_resolved_address, mapLocale);
            }
            // Both default to 0, which updateLocation treats as no fixed input position.
            inputLat = bundleConfig.getDouble("map-lat", 0);
            inputLong = bundleConfig.getDouble("map-long", 0);
            mapType = bundleConfig.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);
            mapButtonStartColor = bundleConfig.getString("map-button-start-color");
            mapButtonEndColor = bundleConfig.getString("map-button-end-color");
            // Missing numeric extras read as 0, the text sizes as their defaults.
            mapButtonBorderWidth = bundleConfig.getFloat("map-button-border-width");
            mapButtonBorderColor = bundleConfig.getString("map-button-border-color");
            mapButtonTextColor = bundleConfig.getString("map-button-text-color");
            // Passing the field as the default keeps its initial DEFAULT_ value when the key is
            // missing.
            mapAddressPanelColor = bundleConfig.getString("map-address-panel-color", mapAddressPanelColor);
            mapAddressColor = bundleConfig.getString("map-address-color", mapAddressColor);
            mapAddressTextSize = bundleConfig.getInt("map-address-text-size", mapAddressTextSize);
            mapAddressCityColor = bundleConfig.getString("map-address-city-color", mapAddressCityColor);
            mapAddressCityTextSize = bundleConfig.getInt("map-address-city-text-size", mapAddressCityTextSize);

            // Also restored as the action bar title in onBackPressed.
            profileName = bundleConfig.getString("map-profile");

            actionBarEditTitle = bundleConfig.getString("map-action-bar-title-edit-address");
            // Unlike the other texts, an empty title also triggers the locale fallback, since
            // TextUtils.isEmpty covers both null and "".
            if (TextUtils.isEmpty(actionBarEditTitle) && mapLocale != null) {
                actionBarEditTitle = StringsUtil.getStringByLocale(application, R.string.activity_maps_edit_address, mapLocale);
            }

            buildActionBar(profileName);
        }

        //  get maps stuff
        relativeLayoutMapsStuff = (RelativeLayout) findViewById(R.id.activity_maps_stuff);
        // Decides whether the map fragment is added now or only after the error dialog's
        // resolution returns through onActivityResult.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            //  stuff is invisible until user put google play
            relativeLayoutMapsStuff.setVisibility(View.GONE);
            showDialogAndListenForDismiss(resultCode);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The same fragment instance is used again in onActivityResult once Play services
            // becomes available.
            ft.replace(R.id.content, supportMapFragment);
            ft.commit();
        }

        // Without the permission the client is built only when onRequestPermissionsResult reports
        // a grant.
        if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_FINE_LOCATION);
        }
        else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }

        // Runs on each provider change: it refreshes the send button state and, if enableGPS set
        // pendingGps and GPS is now on, returns the user here from the settings screen.
        providerChangeListener = new PositionManager.ProviderChangedListener() {
            @Override
            public void onProviderChanged(Intent intent) {
                boolean gpsEnabled = updateGpsVisibility();
                if (gpsEnabled && MapsActivity.this.pendingGps) {
                    MapsActivity.this.pendingGps = false;
                    Intent intentActivity = new Intent();
                    // REORDER_TO_FRONT brings an existing MapsActivity in the task forward instead
                    // of stacking a new one.
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentActivity.setClass(application, MapsActivity.class);
                    startActivity(intentActivity);
                }
            }
        };
        // Removed again in onDestroy.
        positionManager.addProviderChangeListener(providerChangeListener);

        imageViewMapPin = (ImageView)findViewById(R.id.map_pin);
        if (mapPinUrl != null) {
            // The custom pin is downloaded, scaled on the application's executor, and set on the
            // UI thread, so the default pin image is not used in this branch.
            iconManager.getData(mapPinUrl, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap result) {
                    application.execute(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = BitmapUtils.getScaledBitmap(application, result);
                            application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewMapPin.setImageBitmap(bitmap);
                                    // Keeps the pin drawn above the map view; onMapReady repeats
                                    // this once the map exists.
                                    imageViewMapPin.bringToFront();
                                }
                            });
                        }
                    });

                }
            });
        } else {
            imageViewMapPin.setImageResource(R.drawable.dma_map_pin);
            imageViewMapPin.bringToFront();
        }
        //  drawable is shared by all fragments, so it is loaded only once
        drawableEdit = getResources().getDrawable(R.drawable.dma_ic_menu_edit);
    }

    /**
     * Any denied entry returns with no client built. An empty result array, as from an interrupted
     * request, passes the loop and builds the client. The request code is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(int i:grantResults)
            if(i == PackageManager.PERMISSION_DENIED)
                return;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // If the map is already ready, onMapReady skipped the my-location layer for lack of
        // permission, so it is turned on here.
        if(googleMap != null)
            googleMap.setMyLocationEnabled(true);
    }

    public boolean hasPermission(String permission) {
        // Checks against the application context, so the answer does not depend on this activity's
        // state.
        return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
    }


    /**
     * Paints the action bar black, then asynchronously looks up the company profile and its logo;
     * icon and title are set together only after the logo bitmap arrives.
     */
    private void buildActionBar(String profileName) {
        //  without line border in the ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            //noinspection deprecation
            ColorDrawable drawable = new ColorDrawable(Color.BLACK);
            //noinspection deprecation
            actionBar.setBackgroundDrawable(drawable);
            // The same black drawable is used for the stacked and split bars so no border or
            // colour seam shows.
            actionBar.setStackedBackgroundDrawable(drawable);
            actionBar.setSplitBackgroundDrawable(drawable);

            //  Customize the action bar
            if (!EMPTY_TITLE_PROFILE.equals(profileName)) {
                this.companyProfileManager.getProfile(profileName, new ITypedCallback<CompanyProfile>() {
                    @Override
                    public void onSucceed(final CompanyProfile profile) {
                        // Without a logo the action bar icon and title stay unchanged.
                        if (profile.getLogo() != null) {
                            MapsActivity.this.iconManager.getData(profile.getLogo(), new ITypedCallback<Bitmap>() {
                                @Override
                                public void onSucceed(final Bitmap bitmap) {
                                    // Posted with runOnUiThread so the change works whatever
                                    // thread the icon callback runs on.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                                            actionBar.setTitle(profileName);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Called through the fragment's getMapAsync callback; a null map ends the activity because
     * nothing else can be shown.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if(this.googleMap == null) {
            finish();
        }else{
            // Without the permission the my-location layer stays off until
            // onRequestPermissionsResult enables it.
            if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setMapType(mapType);
            this.googleMap.setInfoWindowAdapter(new MapsInfoWindowAdapter(MapsActivity.this));

            // Each camera change stores the new target as the chosen point and starts a fresh
            // reverse geocode for it.
            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition camera) {
                    centerCoordinates = camera.target;
                    resolveAddress(centerCoordinates);
                }
            });
            // The built-in zoom controls are turned off.
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            // The map has just been configured, so the pin is raised again to stay on top.
            imageViewMapPin.bringToFront();
        }
    }

    /**
     * Puts the panel into its resolving state on the calling thread, geocodes on the application's
     * executor, then posts the outcome back to the UI thread.
     */
    private void resolveAddress(final LatLng coordinates) {
        //  nothing is kept from the previous spot
        address = null;
        // All three parts are cleared so a result from the earlier spot is never shown with the
        // new one.
        addressNumber = null;
        city = null;
        if (mapAddressResolvingText != null) {
            textViewAddress.setText(mapAddressResolvingText);
        } else {
            textViewAddress.setText(R.string.activity_maps_resolving_address);
        }
        textViewAddressCity.setVisibility(View.INVISIBLE);

        //  make pencil invisible too
        drawableEdit.setAlpha(ALPHA_NOT_VISIBLE);
        // The drawable is attached again after its alpha change. The text view stays unclickable,
        // so the edit fragment cannot open, until a result or a failure is shown.
        textViewAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableEdit, null);
        textViewAddress.setClickable(false);

        application.execute(new Runnable() {
            @Override
            public void run() {
                List<Address> addressList = null;
                // mapLocale is read as a language code; without it the geocoder and the HTTP
                // fallback both use Locale.US.
                Locale locale = Locale.US;
                if (mapLocale != null) {
                    locale = new Locale(mapLocale);
                }
                Geocoder geocoder = new Geocoder(application, locale);
                try {
                    // At most one address is requested, and only the first entry is used below.
                    addressList = geocoder.getFromLocation(coordinates.latitude, coordinates.longitude, RESOLVE_ADDRESS_MAX_RESULTS);
                } catch (IOException e) {
                    try {
                        // When the platform geocoder throws IOException, the HTTP resolver is
                        // tried with the same coordinates and locale.
                        addressList = GoogleAddressResolver.getFromLocationHttp(coordinates.latitude, coordinates.longitude,
                                locale, getApplicationContext());
                    } catch (Exception ex) {
                        // When both resolvers fail, the not-resolved text is posted with the
                        // pencil shown; the final post below still runs with a null list and shows
                        // the same text.
                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = mapAddressNotResolvedText;
                                if (message == null) {
                                    message = application.getString(R.string.activity_maps_not_resolved_address);
                                }
                                textViewAddress.setText(message);
                                textViewAddress.setClickable(true);
                                textViewAddressCity.setVisibility(View.INVISIBLE);
                                //  make pencil visible again so the address can be entered by hand
                                drawableEdit.setAlpha(ALPHA_VISIBLE);
                                textViewAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableEdit, null);
                            }
                        });
                    }
                }
                // An empty or null list leaves all three fields null, which the UI post turns into
                // the not-resolved text.
                if (addressList != null && addressList.size() > 0) {
                    android.location.Address address = addressList.get(0);

                    if (address != null) {
                        // Street name comes first, then sub-admin area, then locality; the house
                        // number is kept only with a street. Example: thoroughfare "Main St",
                        // subThoroughfare "12", locality "Springfield" gives address "Main St",
                        // number "12", city "Springfield".
                        MapsActivity.this.address = address.getThoroughfare();
                        if (MapsActivity.this.address == null) {
                            MapsActivity.this.address = address.getSubAdminArea();
                            if (MapsActivity.this.address == null) {
                                MapsActivity.this.address = address.getLocality();
                            }
                        } else {
                            MapsActivity.this.addressNumber = address.getSubThoroughfare();
                        }

                        // With no locality the sub-admin area becomes the city, so address and
                        // city can hold the same text.
                        MapsActivity.this.city = address.getLocality();
                        if (MapsActivity.this.city == null) {
                            MapsActivity.this.city = address.getSubAdminArea();
                        }
                    }
                }
                // Reads the fields when it runs. For the example above the panel shows "Main St,
                // 12" with "Springfield" on the city line; the city line is hidden when no city
                // was found.
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String addressString = address;
                        if (addressString == null) {
                            addressString = mapAddressNotResolvedText;
                            if (addressString == null) {
                                addressString = application.getString(R.string.activity_maps_not_resolved_address);
                            }
                        } else if (addressNumber != null) {
                            addressString = address + ", " + addressNumber;
                        }
                        textViewAddress.setText(addressString);
                        textViewAddress.setClickable(true);
                        //  make pencil visible again because address is resolved
                        drawableEdit.setAlpha(ALPHA_VISIBLE);
                        textViewAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableEdit, null);
                        if (city != null) {
                            textViewAddressCity.setVisibility(View.VISIBLE);
                            textViewAddressCity.setText(city);
                        } else {
                            textViewAddressCity.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addProviderChangeListener call in onCreate.
        positionManager.removeProviderChangeListener(providerChangeListener);
        super.onDestroy();
    }

    private void showLocationSettings(Context context) {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(gpsOptionsIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects only when the client exists and Play services is usable; onStop disconnects.
        if (isGooglePlayServicesAvailable()) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code and checks Play services again. On success it reconnects,
        // shows the controls and re-adds the map fragment; otherwise the error dialog is shown
        // again, until success or the user cancels.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
            //  google play is available now, so show the stuff again
            relativeLayoutMapsStuff.setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, supportMapFragment);
            // commitAllowingStateLoss avoids the IllegalStateException that commit throws when the
            // activity state has already been saved, which can be true when a result arrives.
            ft.commitAllowingStateLoss();
        } else {
            showDialogAndListenForDismiss(result);
        }
    }

    private void showDialogAndListenForDismiss(final int resultCode) {
        // getErrorDialog returns null for errors that cannot be resolved; then no dialog appears
        // and the map controls stay hidden.
        Dialog errordialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_GOOGLE_PLAY_SERVICE);
        if (errordialog != null) {
            errordialog.show();
            // Cancelling the dialog ends the activity; accepting its resolution comes back through
            // onActivityResult.
            errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The last known location, possibly null, gives an immediate camera move before the
        // periodic updates begin.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        updateLocation(lastLocation);

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(REQUEST_INTERVAL);
        // Every update goes through updateLocation, which ignores fixes while the map is not
        // ready.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }
        });
    }

    /**
     * Both input coordinates must be non-zero to override the device fix; if either is 0 the fix
     * is used. A null location, or one that comes before the map is ready, is ignored.
     */
    private void updateLocation(Location location) {
        if (location != null && googleMap != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            if (inputLat!=0 && inputLong!=0) {
                lat=inputLat;
                lng=inputLong;
            }
            // Example: on the first fix displayPosition is null, so the camera animates there at
            // zoom 17; later fixes only update displayPosition and leave the camera wherever the
            // user panned.
            boolean fistPosition=(displayPosition==null);

            displayPosition = new LatLng(lat, lng);
            // Each accepted fix enables the send button.
            getCoordBtn.setEnabled(true);
            if (fistPosition) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(displayPosition, DEFAULT_ZOOM_LEVEL);
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only resolvable failures start a resolution, under the Play services request code, so
        // the result returns to onActivityResult, which reconnects; other failures only end the
        // connection attempt.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_GOOGLE_PLAY_SERVICE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Checks only the GPS provider. When it is off, the send button is tinted grey, disabled, and
     * the no-location dialog is shown with the activity's config; the return value lets the
     * provider listener decide whether to come back from settings.
     */
    private boolean updateGpsVisibility() {
        boolean enabled =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            getCoordBtn.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            getCoordBtn.setEnabled(false);
            getCoordBtn.setClickable(false);
            DialogFragment newFragment = new DialogFragmentNoLocationAccess();
            Bundle args = new Bundle();
            args.putBundle(DialogFragmentNoLocationAccess.ARG_BUNDLE_CONFIG, this.bundleConfig);
            newFragment.setArguments(args);
            newFragment.show(this.getSupportFragmentManager(), null);
        } else {
            // Clearing the filter restores the button's own background colours.
            getCoordBtn.getBackground().setColorFilter(null);
            getCoordBtn.setEnabled(true);
            getCoordBtn.setClickable(true);
        }
        return enabled;
    }

    @Override
    public void sendPosition(String address, String addressNumber, LatLng coordinates) {
        // Called by SendPosListener and by the edit fragment; a null point sends nothing.
        if (coordinates == null) {
            return;
        }
        Intent intent = new Intent("ACTION_COORDINATES_SELECTED");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        JSONObject data = new JSONObject();
        try {
            // The coordinates in the payload come from centerCoordinates, the last camera target.
            data.put(JSON_DATA_LAT, centerCoordinates.latitude);
            data.put(JSON_DATA_LONG, centerCoordinates.longitude);
            data.put(JSON_DATA_ID, DeviceIdUtil.getDeviceId(application));
            if (address != null) {
                String addressToSend = address;
                if (addressNumber != null) {
                    // The number goes before the street, the reverse of the panel text. Example:
                    // address "Main St, Springfield" with number "12" is sent as "12, Main St,
                    // Springfield".
                    addressToSend = addressNumber + ", " + addressToSend;
                }
                data.put(JSON_DATA_ADDRESS, addressToSend);
            }
            intent.putExtra("BUNDLE_COORDINATES", data.toString());
            sendBroadcast(intent);
            // Goes back after a successful broadcast, which pops the edit fragment if it is
            // showing or otherwise finishes the activity.
            this.onBackPressed();
        } catch (JSONException e) {
            // A JSON failure is only logged; no broadcast is sent and the screen stays.
            BaseApplication.e(e.getMessage());
        }
    }

    @Override
    public void enableGPS() {
        // The flag must be set before the settings open so the provider listener knows to return
        // here.
        this.pendingGps = true;
        showLocationSettings(this);
    }

    /**
     * Adds the city to the address field itself before sending. Example: "Main St" and
     * "Springfield" become "Main St, Springfield", which sendPosition prefixes with the number.
     */
    private class SendPosListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (city != null) {
                address += ", " + city;
            }
            sendPosition(address, addressNumber, centerCoordinates);
        }
    }

    /**
     * Passes the resolved parts, the centre coordinates and the config to FragmentEditAddress,
     * replaces the map on the back stack, and switches the action bar to up navigation with the
     * edit title; onBackPressed reverses this.
     */
    private class EditButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Bundle args = new Bundle();
            args.putString(FragmentEditAddress.ARG_ADDRESS, address);
            args.putString(FragmentEditAddress.ARG_NUMBER, addressNumber);
            args.putString(FragmentEditAddress.ARG_CITY, city);
            args.putDouble(FragmentEditAddress.ARG_LONG, centerCoordinates.longitude);
            args.putDouble(FragmentEditAddress.ARG_LAT, centerCoordinates.latitude);
            args.putBundle(FragmentEditAddress.ARG_BUNDLE_CONFIG, bundleConfig);
            Fragment newFragment = new FragmentEditAddress();
            newFragment.setArguments(args);

            ft.replace(R.id.content, newFragment);
            // Back-stack entry lets back or the up arrow return to the map instead of closing the
            // activity.
            ft.addToBackStack(null);
            ft.commit();
            relativeLayoutMapsStuff.setVisibility(View.GONE);
            if (MapsActivity.this.getActionBar() != null) {
                MapsActivity.this.getActionBar().setDisplayHomeAsUpEnabled(true);
                MapsActivity.this.getActionBar().setTitle(actionBarEditTitle);
                MapsActivity.this.getActionBar().show();
            }
        }
    }

    /**
     * The fragment gets its click listeners through these factories, each bound to this activity
     * instance.
     */
    public SendPosListener createSendPosListener() {
        return new SendPosListener();
    }

    public EditButtonListener createEditButtonListener() {
        return new EditButtonListener();
    }

    /**
     * A map fragment that, each time its view is created, builds the address panel and send button
     * into its activity's fields and passes the map to the activity once it is ready.
     */
    public static class SupportMapFragmentMapsActivity extends SupportMapFragment {

        MapsActivity activityCallback;
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // activityCallback must be set here because onCreateView writes straight into the
                // activity's fields.
                activityCallback = (MapsActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The map's root view from super is the parent to which the bottom panel is added.
            ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
            try {
                activityCallback.bottomPanel = inflater.inflate(R.layout.dma_activity_maps_bottom_panel, view, false);
                activityCallback.relativeLayoutBottomPanel = (RelativeLayout) activityCallback.bottomPanel.findViewById(R.id.maps_view_bottom_panel);
                // Color.parseColor throws on a malformed colour; the surrounding catch then logs
                // it, so the rest of the panel stays unset and no map is requested.
                activityCallback.relativeLayoutBottomPanel.setBackgroundColor(Color.parseColor(activityCallback.mapAddressPanelColor));
                activityCallback.textViewAddress = (TextView) activityCallback.bottomPanel.findViewById(R.id.maps_view_bottom_panel_textview);
                if (activityCallback.mapAddressResolvingText != null) {
                    activityCallback.textViewAddress.setText(activityCallback.mapAddressResolvingText);
                } else {
                    activityCallback.textViewAddress.setText(R.string.activity_maps_resolving_address);
                }
                activityCallback.textViewAddress.setTextColor(Color.parseColor(activityCallback.mapAddressColor));
                activityCallback.textViewAddress.setOnClickListener(activityCallback.createEditButtonListener());

                activityCallback.textViewAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activityCallback.mapAddressTextSize);
                activityCallback.textViewAddress.setCompoundDrawablePadding(EDIT_BUTTON_PADDING);
                // When the view is rebuilt after an address was resolved, the panel shows it
                // straight away, e.g. "Main St" and "12" as "Main St, 12", with the pencil
                // visible.
                if (activityCallback.address!=null) {
                    String addressToSet = activityCallback.address;
                    if (activityCallback.addressNumber!=null) {
                        addressToSet += ", " + activityCallback.addressNumber;
                    }
                    activityCallback.textViewAddress.setText(addressToSet);
                    //  make pencil visible again because address is resolved
                    activityCallback.drawableEdit.setAlpha(ALPHA_VISIBLE);
                    activityCallback.textViewAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, activityCallback.drawableEdit, null);
                }

                activityCallback.textViewAddressCity = (TextView) activityCallback.bottomPanel.findViewById(R.id.maps_view_bottom_panel_textview_city);
                activityCallback.textViewAddressCity.setTextColor(Color.parseColor(activityCallback.mapAddressCityColor));
                activityCallback.textViewAddressCity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activityCallback.mapAddressCityTextSize);
                // The city line's visibility is not set here; it is shown or hidden when
                // resolveAddress posts a result.
                if (activityCallback.city!=null) {
                    activityCallback.textViewAddressCity.setText(activityCallback.city);
                }
                activityCallback.getCoordBtn = (Button) activityCallback.bottomPanel.findViewById(R.id.send);
                // Without the page's button colours the button keeps its layout look.
                if (activityCallback.mapButtonBorderColor != null && activityCallback.mapButtonStartColor != null && activityCallback.mapButtonEndColor != null) {
                    // The background is a state list made from the border width and colour plus
                    // the start and end gradient colours.
                    StateListDrawable buttonBackground = MapsButtonBackgroundCreator.getMapsButtonBackground(activityCallback.mapButtonBorderWidth, activityCallback.mapButtonBorderColor, activityCallback.mapButtonStartColor, activityCallback.mapButtonEndColor);
                    //noinspection deprecation
                    activityCallback.getCoordBtn.setBackgroundDrawable(buttonBackground);
                }
                if (activityCallback.mapButtonTextColor != null) {
                    activityCallback.getCoordBtn.setTextColor(Color.parseColor(activityCallback.mapButtonTextColor));
                }
                // With no send text the button keeps its layout text.
                if (activityCallback.buttonTextSend != null) {
                    activityCallback.getCoordBtn.setText(activityCallback.buttonTextSend);
                }
                activityCallback.getCoordBtn.setOnClickListener(activityCallback.createSendPosListener());
                // Sets the button's enabled state for the current GPS state right away, and shows
                // the no-location dialog when GPS is off.
                activityCallback.updateGpsVisibility();

                // Added as the last child of the map's root view, so the panel is drawn over the
                // map.
                view.addView(activityCallback.bottomPanel);

                //  the my-location button of the map is the view with id 2 next to the view with id 1
                if (view.findViewById(1) != null && view.findViewById(1).getParent() != null) {
                    View maps = (View)view.findViewById(1).getParent();
                    final View location = maps.findViewById(2);
                    if (location != null) {
                        try {
                            final ImageView imageViewLocation = (ImageView) location;
                            if (activityCallback.mapMyLocUrl != null) {
                                // The my-location icon bitmap is scaled inside the download
                                // callback and set on the UI thread.
                                activityCallback.iconManager.getData(activityCallback.mapMyLocUrl, new ITypedCallback<Bitmap>() {
                                    @Override
                                    public void onSucceed(final Bitmap result) {
                                        final Bitmap bitmap = BitmapUtils.getScaledBitmap(activityCallback.application, result);
                                        activityCallback.application.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageViewLocation.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                });
                            } else {
                                imageViewLocation.setImageResource(R.drawable.dma_map_my_loc);
                            }
                        } catch (ClassCastException cce) {
                            BaseApplication.e(cce.getMessage());
                        }
                    }
                }

                // The map arrives asynchronously and goes to the activity's onMapReady.
                getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        activityCallback.onMapReady(googleMap);
                    }
                });
            } catch (Exception e) {
                // Any failure while building the panel is logged and the map view is still
                // returned, without the remaining setup.
                BaseApplication.e("Exception " + e);
            }
            return view;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back pops the edit fragment if it is on the back stack or finishes the
        // activity; the map controls and profile title are restored in both cases.
        super.onBackPressed();
        if (relativeLayoutMapsStuff != null) {
            relativeLayoutMapsStuff.setVisibility(View.VISIBLE);
        }
        if (MapsActivity.this.getActionBar() != null) {
            getActionBar().setTitle(profileName);
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow shown during editing behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
