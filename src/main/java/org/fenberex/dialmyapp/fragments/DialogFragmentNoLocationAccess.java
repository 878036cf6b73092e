package org.fenberex.dialmyapp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

/**
 * Tells that location access (GPS) is off. The positive button asks the host activity to open the
 * location settings; cancel only closes the dialog. Texts follow the "locale" of the maps
 * configuration passed as ARG_BUNDLE_CONFIG, if any.
 */
public class DialogFragmentNoLocationAccess extends DialogFragment {
    public static final String ARG_BUNDLE_CONFIG = "ARG_BUNDLE_CONFIG";

    public interface DialogFragmentNoLocationAccessListener {
        void enableGPS();
    }

    private DialogFragmentNoLocationAccessListener listener;

    /**
     * The framework recreates the fragment through this no-argument constructor, for example after
     * rotation, so it must stay public.
     */
    public DialogFragmentNoLocationAccess() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails here with a
        // ClassCastException.
        listener = (DialogFragmentNoLocationAccessListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments or no config, locale stays null and the texts follow the device
        // language.
        Bundle config = getArguments() != null ? getArguments().getBundle(ARG_BUNDLE_CONFIG) : null;
        String locale = config != null ? config.getString("locale") : null;

        return new AlertDialog.Builder(requireActivity())
                .setTitle(localizedString(R.string.dma_dialog_no_location_access_title, locale))
                .setMessage(localizedString(R.string.dma_dialog_no_location_access_message, locale))
                .setPositiveButton(localizedString(R.string.dma_dialog_no_location_access_settings, locale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is set in onAttach, which runs before the dialog is
                        // created, so it is set whenever the button can be pressed.
                        listener.enableGPS();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private String localizedString(int resId, String locale) {
        if (locale == null) {
            return getString(resId);
        }
        // Any non-null locale, even one the app has no strings for, goes through StringsUtil.
        return StringsUtil.getStringByLocale(requireContext(), resId, locale);
    }
}
