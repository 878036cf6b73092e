/*
 * Holds one contact point as data. When type is TYPE_SKYPE it is a name kept as plain text;
 * otherwise it is a phone number split into country code, national number and extension.
 * setRawNumber fills the phone fields by parsing with libphonenumber. isValid, getFormattedNumber
 * and getRawURI rebuild a number from those fields, and the last two fall back to the stored
 * number text when the fields don't parse. The static helpers work on free strings instead:
 * getFormattedNumberForSkype turns a user's number into E.164, with build flags switching to
 * simple Brazil or Mexico prefixing, and getFormattedNumberForDial formats an already parsed
 * number.
 */
package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class PhoneNumberItem implements Serializable {

	public static String TYPE_SKYPE = "skype";
	public static String TYPE_TEL = "tel";

    private String label;
    /**
     * this is either a phone number or skype name
     */
    private String number;
	private String extension;
	private String countryCode;
    /**
     *  type for phone item can be either {@link #TYPE_TEL} or {@link #TYPE_SKYPE}
     */
    private String type;
    private String userId;
    private String id;
	private boolean ownAndroidPhoneNumber;

    /**
     * Keeps serialized items readable across builds; incompatible field changes without a new
     * value make older serialized data fail to load.
     */
    private static final long serialVersionUID = 4539359941794843700L;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Compares with the literal "skype", which is the initial value of TYPE_SKYPE.
	 */
	public boolean isSkypeNumber() {
		return "skype".equals(type);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Sets parsed raw phone number to this object
	 * 
	 * @param rawNumber the number to parse
	 * @param simCountryCode the default region for parsing
	 * @throws Exception if the number cannot be parsed
	 */
	public void setRawNumber(String rawNumber, String simCountryCode) throws Exception {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		// parse throws NumberParseException for text it cannot read, before any field is assigned,
		// so a failed call leaves the item unchanged. simCountryCode only matters for numbers
		// without a leading "+". Example: "+52 55 1234 5678" gives countryCode "52" and number
		// "5512345678".
		Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(rawNumber, simCountryCode);

        countryCode = String.valueOf(phoneNumber.getCountryCode());
        number = String.valueOf(phoneNumber.getNationalNumber());
        // libphonenumber returns an empty string when there is no extension, so extension may be
        // "" rather than null; both formatting methods below check for either.
        extension = phoneNumber.getExtension();

        type = TYPE_TEL;
	}

	public boolean isValid() throws Exception {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

		// With "+" in front, parse takes the country from the digits, so the numeric countryCode
		// passed as region does not decide the result. Example: "52" and "5512345678" become
		// "+525512345678".
		String parsedPhone = String.format("+%s%s", countryCode, number);
		return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(parsedPhone, countryCode));
	}

	/**
	 * Returns format number considering the region defined by simCC
	 * 
	 * @param simCC the current SIM card country code
	 * @return formatted number
	 */
	public String getFormattedNumber(String simCC) {
		Log.e(BaseApplication.TAG, "ret: ");
		String ret;
		if (isSkypeNumber()) {
			ret = getNumber();
		}
		else {
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
				// Integer.parseInt and Long.parseLong throw on null or non-numeric fields, and the
				// catch then falls back to the stored number text.
				phoneNumber.setCountryCode(Integer.parseInt(countryCode));
				if (extension != null && !"".equals(extension)) {
					phoneNumber.setExtension(extension);
				}
				phoneNumber.setNationalNumber(Long.parseLong(number));
				// Formatted for dialling from the simCC region: a number from that same region
				// comes back in national form, and others come back with that region's
				// international prefix.
				ret = phoneUtil.formatOutOfCountryCallingNumber(phoneNumber, simCC);
			}
			catch (Exception e) {
				Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage(), e);
				ret = getNumber();
			}
		}
		return ret;
	}

	public String getRawURI() {
		Log.e(BaseApplication.TAG, "ret: ");
		String ret;
		if (isSkypeNumber()) {
			ret = "skype:" + getNumber();
		}
		else {
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
				phoneNumber.setCountryCode(Integer.parseInt(countryCode));
				if (extension != null && !"".equals(extension)) {
					phoneNumber.setExtension(extension);
				}
				phoneNumber.setNationalNumber(Long.parseLong(number));
				phoneNumber.getRawInput();
				// E.164 has no extension syntax, so the extension follows a comma, the pause
				// character in dial strings. Example: 52, 5512345678 and extension 12 give
				// "tel:+525512345678,12".
				ret = "tel:" + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
				if (phoneNumber.hasExtension()) {
					ret += "," + phoneNumber.getExtension();
				}
			}
			catch (Exception e) {
				Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage(), e);
				ret = "tel:" + getNumber();
			}
		}
		return ret;
	}

	public static String getFormattedNumberForSkype(String phoneNumber, String simCC) {
		return getFormattedNumberForSkype(phoneNumber, simCC, null);
	}

	public static String getFormattedNumberForSkype(String phoneNumber, String simCC, Context context) {
		BaseApplication.i("start utils.parse "+phoneNumber);
		// Null gives an empty string; other input that fails to parse comes back unchanged.
		if (phoneNumber == null) {
			return "";
		}

		// With SIMPLE_BRAZIL_PHONE_FORMAT and a BR SIM, the Brazil helper runs with keepLongNumber
		// true. Through the two-argument overload context is null, which skips the area-code step
		// there.
		if (BuildConfig.SIMPLE_BRAZIL_PHONE_FORMAT) {
			if ("BR".equalsIgnoreCase(simCC)) {
				return getFormattedNumberSimpleFormatBrazil(phoneNumber, simCC, context, true);
			}
		}

		if (BuildConfig.SIMPLE_MEXICO_PHONE_FORMAT) {
			// With SIMPLE_MEXICO_PHONE_FORMAT, numbers without "+" only get "+52" in front, with
			// no parsing or validation.
			if (!phoneNumber.startsWith("+")) {
				phoneNumber = "+52" + phoneNumber;
				BaseApplication.i("end utils.parse added mexico code manually " + phoneNumber);
			} else {
				BaseApplication.i("end utils.parse don't change number" + phoneNumber);
			}
			return phoneNumber;
		}

		String formattedNumber = phoneNumber;
		try {
            PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
			BaseApplication.i("start utils.parse");
			boolean isAlmostValidNumber = false;
			// Digits without "+" are first tried as an international number with no region. If
			// libphonenumber finds that valid, only "+" is added, so the SIM region is not applied
			// to a number that already has a country code.
			if (!phoneNumber.startsWith("+")) {
                // the number may already carry a country code without the leading "+"
                try {
                    isAlmostValidNumber = utils.isValidNumber(utils.parse("+" + phoneNumber, ""));
                } catch (NumberParseException e) {
                    BaseApplication.i("isAlmostValidNumber err: " + e.getLocalizedMessage());
                    isAlmostValidNumber = false;
                }
			}
			if (isAlmostValidNumber) {
				formattedNumber = phoneNumber = "+" + phoneNumber;
				BaseApplication.i("end utils.parse: adding \"+\"");
			} else {
				// Otherwise simCC supplies the country for national numbers. Example: "+52 55 1234
				// 5678" skips the check above and formats to "+525512345678".
				Phonenumber.PhoneNumber number = utils.parse(phoneNumber, simCC);
				BaseApplication.i("end utils.parse");
				formattedNumber = utils.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
		} catch (NumberParseException e) {
			// the number is returned unchanged
		} catch (Throwable e) {
			Log.e(BaseApplication.TAG, "NewPhoneNumber: " + e.getMessage(), e);
            // phoneNumber already holds the "+" form if that branch ran before the failure.
            formattedNumber = phoneNumber;
        }
		BaseApplication.i("end utils.parse"+formattedNumber);

		return formattedNumber;
	}

	/**
	 * Simply add "55"
	 *
	 * @param phoneNumber the number to format
	 * @param simCC the current SIM card country code
	 * @param context used to read the local area code, may be null
	 * @param keepLongNumber whether numbers longer than 12 characters are kept whole
	 * @return the formatted number
	 */
	public static String getFormattedNumberSimpleFormatBrazil(String phoneNumber, String simCC,
															  Context context, boolean keepLongNumber) {
		String formattedNumber;
		// phoneNumber must not be null; getFormattedNumberForSkype checks for null before calling
		// here.
		if (!phoneNumber.startsWith("+")) {
			phoneNumber = "+55" + phoneNumber;
		}
		phoneNumber = phoneNumber.replaceAll("\\(|\\)|\\s", "");
		// A trunk 0 right after the country code is dropped. Example: "(011) 2345 6789" becomes
		// "+5501123456789", then "+551123456789".
		if (phoneNumber.startsWith("+550")) {
			phoneNumber = "+55" + phoneNumber.substring(4);
		}
		// The network portion is the dialable part before any post-dial pause or wait characters;
		// those stay in restPortion and are appended again below.
		String networkPortion = PhoneNumberUtils.extractNetworkPortion(phoneNumber);
		String restPortion = PhoneNumberUtils.extractPostDialPortion(phoneNumber);
		BaseApplication.i("networkPortion=" + networkPortion
				+ " restPortion=" + restPortion);
		// At 15 characters or more, the two characters after "+55" are removed. Example: "+5515"
		// followed by ten digits keeps only those ten after "+55".
		if (networkPortion.length() >= 15) {
			int takenPart = 5;
			if (phoneNumber.startsWith("+550")) takenPart = 6;
			phoneNumber = "+55" + networkPortion.substring(takenPart) + restPortion;
		}
		// At 12 characters or fewer, and with a context, the stored local area code DMA_PHONE_LAC
		// goes between "+55" and the rest. Example with lac "11": "+5523456789" becomes
		// "+551123456789".
		if (context != null && networkPortion.length() <= 12) {
			int takenPart = 3;
			if (networkPortion.startsWith("+550")) takenPart = 4;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String lac = preferences.getString("DMA_PHONE_LAC", "");
			phoneNumber = "+55" + lac + networkPortion.substring(takenPart) + restPortion;
		}
		// Only when keepLongNumber is false, anything over 12 characters loses the two characters
		// after "+55".
		if (!keepLongNumber && phoneNumber.length() > 12) {
			phoneNumber = "+55" + phoneNumber.substring(5);
		}
		// Maps the literal text "+55nullnull" to an empty string.
		if ("+55nullnull".equalsIgnoreCase(phoneNumber)) {
			phoneNumber = "";
		}
		formattedNumber = phoneNumber;
		BaseApplication.i("end utils.parse added brazil code manually " + formattedNumber);
		return formattedNumber;
	}

	public static String getFormattedNumberForDial(Phonenumber.PhoneNumber number) {
		String formattedNumber;
		try {
			PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
			// Any failure, including a null number, gives an empty string.
			formattedNumber = utils.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		catch (Exception e) {
			Log.e(BaseApplication.TAG, "NewPhoneNumber" + e.getMessage(), e);
			formattedNumber = "";
		}
		return formattedNumber;
	}

	public String getEntityServerPath() {
        return "contactPoint/";
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOwnAndroidPhoneNumber() {
        return ownAndroidPhoneNumber;
    }

    public void setOwnAndroidPhoneNumber(boolean ownAndroidPhoneNumber) {
        this.ownAndroidPhoneNumber = ownAndroidPhoneNumber;
    }
}
