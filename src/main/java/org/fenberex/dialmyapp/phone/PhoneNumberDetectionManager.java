package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * The manager that keeps the user phone number.
 * <p/>
 * Phone numbers are validated and reduced to plain digits before use.
 */
public class PhoneNumberDetectionManager extends ReportingSubsystem {

    /**
     * Seconds, matching TimeUnit.SECONDS in the constructor.
     */
    private static final int DEFAULT_LINE_NUMBER_DETECTION_DELAY = 20; // seconds
    private static final String KEY_LINE_NUMBER_DETECTION_DELAY = "DMA_LINE_NUMBER_DETECTION_DELAY_PNDM";

    private static final String NOT_DETECTED_SIM_CARD = "NOT_DETECTED_SIM_CARD";

    /**
     * Mi-Telcel user phone number key
     */
    private static final String KEY_MITELCEL_USER_PHONE = "USER_PHONE";

    /**
     * Current phone number of the user
     */
    private volatile String currentPhoneNumber;

    /**
     * Phone utils
     */
    private PhoneUtils phoneUtils;

    public static final String NAME = "PhoneNumberDetectionManager";

    /**
     * Default update period in milliseconds
     */
    public static final Long DEFAULT_UPDATE_PERIOD = 1000L * 3600 * 24;

    /** Minimum length of line number **/
    private static final int MIN_MSISDN_LENGTH = 5;

    /** Maximum length of line number **/
    private static final int MAX_MSISDN_LENGTH = 15;

    /**
     * Preference overrides, read on every validateMSISDN call. The bounds are exclusive, so the
     * defaults accept lengths 6 to 14.
     */
    private static final String KEY_MIN_MSISDN_LENGTH = "DMA_MIN_MSISDN_LENGTH_PNDM";
    private static final String KEY_MAX_MSISDN_LENGTH = "DMA_MAX_MSISDN_LENGTH_PNDM";

    /**
     * The time of the last update
     */
    private volatile long lastScheduledUpdate = 0L;

    private static final int SECONDS_IN_MINUTE = 60;

    /**
     * A key for the SharedPreferences in the Map where phone numbers for all SIM cards are stored
     */
    private static final String SIM_CARD_PHONE_NUMBER_MAP_KEY = "DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY";

    /**
     * Constructor
     *
     * @param application Application object
     */
    public PhoneNumberDetectionManager(Context application) {
        super(application, NAME, "");

        // Digits-only copy of the cached number, or null when none is cached or it is out of
        // range.
        final String phoneNumberFromMap = validateMSISDN(this.application, getPhoneNumberFromMap());

        //init with previously saved value
        if (TextUtils.isEmpty(currentPhoneNumber)) {
            currentPhoneNumber = phoneNumberFromMap;
        }

        int delaySeconds = this.application.getPreferences().getInt(KEY_LINE_NUMBER_DETECTION_DELAY, DEFAULT_LINE_NUMBER_DETECTION_DELAY);

        this.application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                // Consent is checked when the task runs, not at construction, so consent given
                // during the delay still counts.
                if (!PreferenceManager
                        .getDefaultSharedPreferences(PhoneNumberDetectionManager.this.application)
                        .getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, BuildConfig.SEND_PRIVATE_INFO)) {
                    BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
                    return;
                }
                //store detected only if we didn't find it in the cache previously
                if (TextUtils.isEmpty(phoneNumberFromMap) && !TextUtils.isEmpty(currentPhoneNumber)) {
                    //we are saving it to cache for further invocations
                    putPhoneNumberToMap(currentPhoneNumber);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Returns the telephone number establish in the Mi-Telcel application
     *
     * @return the formatted number, or null if there is none to format
     */
    public synchronized String getMiTelcelPhoneNumber() {
        // Both an empty value and one already starting with "+" yield null; only unprefixed
        // numbers are formatted.
        String miTelcelPhoneNumber = preferences.getString(KEY_MITELCEL_USER_PHONE);
        if (!TextUtils.isEmpty(miTelcelPhoneNumber) && !miTelcelPhoneNumber.startsWith("+")) {
            //some valid phone has number as +11234567
            //so some valid phone numbers stars with + but other numbers can start with any symbol only digits
            String formattedPhone = PhoneNumberItem
                    .getFormattedNumberForSkype(miTelcelPhoneNumber, phoneUtils.getSimCountryIsoCode(false));
            i("miTelcelPhoneNumber=" + miTelcelPhoneNumber
                    + " formatted phone=" + formattedPhone);
            miTelcelPhoneNumber = formattedPhone;
        } else {
            miTelcelPhoneNumber = null;
        }
        return miTelcelPhoneNumber;
    }

    @Override
    protected Object wantToSend() {
        return null;//not supported
    }

    @Override
    protected boolean doSend(Object params) throws Exception {
        return false;//not supported
    }

    /**
     * Returns the own phone number of the owner.
     *
     * @return The current own phone number.
     */
    public synchronized String getOwnNumber() {
        // Without consent, "" is returned and no stored source is read.
        if (!PreferenceManager
                .getDefaultSharedPreferences(application)
                .getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, BuildConfig.SEND_PRIVATE_INFO)) {
            BaseApplication.i("Do not send phone number as user is not accepted privacy policy");
            return "";
        }
        // Fallback order: in-memory number, then cached number (both validated to digits), then
        // the referrer number, which is not validated.
        String ownPhoneNumber = "";
        if (!TextUtils.isEmpty(currentPhoneNumber)) {
            ownPhoneNumber = validateMSISDN(application, currentPhoneNumber);
        }

        if (TextUtils.isEmpty(ownPhoneNumber)) {
            //we check saved phone numbers
            ownPhoneNumber = validateMSISDN(application, getPhoneNumberFromMap());
        }

        if (TextUtils.isEmpty(ownPhoneNumber)) {
            //we check referrer phone number
            ownPhoneNumber = application.getPreferences().getString("dma_referrer_phonenumber","");
        }

        // Validated numbers are digits only and so always get formatted here. Only a referrer
        // value already starting with "+" is returned unchanged.
        if (!TextUtils.isEmpty(ownPhoneNumber) && !ownPhoneNumber.startsWith("+")) {
            //some valid phone has number as +11234567
            //so some valid phone numbers stars with + but other numbers can start with any symbol only digits
            String formattedPhone =
                    PhoneNumberItem.getFormattedNumberForSkype(ownPhoneNumber, phoneUtils.getSimCountryIsoCode(false));
            i("ownPhoneNumber=" + ownPhoneNumber
                    + " formatted phone=" + formattedPhone);
            return formattedPhone;
        }

        i("ownPhoneNumber=" + ownPhoneNumber);
        return ownPhoneNumber;
    }

    /**
     * Returns digits only, or null for null or empty input, a length outside the bounds, or any
     * exception.
     */
    public static String validateMSISDN(BaseApplication application, String msisdn) {
        BaseApplication.i("validateMSISDN : " + msisdn);
        String validatedMSISDN = null;
        try {
            if (!TextUtils.isEmpty(msisdn)) {
                int minMsisdnLength =
                        application.getPreferences().getInt(KEY_MIN_MSISDN_LENGTH, MIN_MSISDN_LENGTH);
                int maxMsisdnLength =
                        application.getPreferences().getInt(KEY_MAX_MSISDN_LENGTH, MAX_MSISDN_LENGTH);
                // Drops everything but ASCII digits, including a leading "+", and counts the
                // digits: "+52 55 1234 5678" becomes "525512345678" (12 digits).
                validatedMSISDN = msisdn.replaceAll("[^0-9]", "");
                if (validatedMSISDN.length() > minMsisdnLength
                        && validatedMSISDN.length() < maxMsisdnLength) {
                    BaseApplication.i("validateMSISDN length OK " + msisdn);
                    BaseApplication.i("validateMSISDN only numbers " + msisdn);
                    if (!TextUtils.isEmpty(validatedMSISDN)) {
                        BaseApplication.i("validatedMSISDN " + validatedMSISDN);
                        return validatedMSISDN;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the custom phoneNumber.
     *
     * @param phoneNumber the new phoneNumber
     */
    public void setOwnPhoneNumber(String phoneNumber) {
        i("setting custom phoneNumber=" + phoneNumber);
        // Stored as given. getOwnNumber validates on read.
        currentPhoneNumber = phoneNumber;
        putPhoneNumberToMap(phoneNumber);
    }

    /**
     * Returns the stored phone number from the SharedPreferences Map
     */
    private String getPhoneNumberFromMap() {
        SharedPreferences phoneManagerSharedPefs = application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE);
        Map<String, String> phoneNumberMap = new PreferencesHolder(phoneManagerSharedPefs).loadMap(SIM_CARD_PHONE_NUMBER_MAP_KEY);

        String phoneNumber = null;
        // Every number is kept under the single NOT_DETECTED_SIM_CARD key, so the map holds at
        // most one number, and a later write replaces it.
        if (phoneNumberMap.containsKey(NOT_DETECTED_SIM_CARD)) {
            phoneNumber = phoneNumberMap.get(NOT_DETECTED_SIM_CARD);
        }

        return phoneNumber;
    }

    /**
     * Stores the phone number into the SharedPreferences Map
     */
    private void putPhoneNumberToMap(String phoneNumber) {
        SharedPreferences phoneManagerSharedPefs = application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE);
        PreferencesHolder prefsHolder = new PreferencesHolder(phoneManagerSharedPefs);
        // The whole map is loaded and saved back so entries under other keys are preserved.
        Map<String, String> phoneNumberMap = prefsHolder.loadMap(SIM_CARD_PHONE_NUMBER_MAP_KEY);

        phoneNumberMap.put(NOT_DETECTED_SIM_CARD, phoneNumber);

        prefsHolder.saveMap(SIM_CARD_PHONE_NUMBER_MAP_KEY, phoneNumberMap);
    }

    private boolean ifMobileDataEnabled() {
        return Settings.Global.getInt(application.getContentResolver(), "mobile_data", 1) == 1;
    }
}
