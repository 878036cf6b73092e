package org.fenberex.dialmyapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

/**
 * Lets the user type the address of the chosen point. The address field starts with the resolved
 * street and city ("Main St, Springfield"), the number field with the house number; the send button
 * hands both, with the point's coordinates, to the host activity.
 */
public class FragmentEditAddress extends Fragment {
    public static final String ARG_ADDRESS = "ARG_ADDRESS";
    public static final String ARG_NUMBER = "ARG_NUMBER";
    public static final String ARG_CITY = "ARG_CITY";
    public static final String ARG_LONG = "ARG_LONG";
    public static final String ARG_LAT = "ARG_LAT";
    public static final String ARG_BUNDLE_CONFIG = "ARG_BUNDLE_CONFIG";

    public interface FragmentEditAddressListener {
        /**
         * @param address       the street (with the city), null when left empty
         * @param addressNumber the house number, null when left empty
         */
        void sendPosition(String address, String addressNumber, LatLng coordinates);
    }

    private FragmentEditAddressListener listener;

    public FragmentEditAddress() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FragmentEditAddressListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dma_fragment_edit_address, container, false);
        final Bundle args = requireArguments();
        final EditText editAddress = (EditText) view.findViewById(R.id.dma_fragment_edit_address_street);
        final EditText editNumber = (EditText) view.findViewById(R.id.dma_fragment_edit_address_number);
        Button send = (Button) view.findViewById(R.id.dma_fragment_edit_address_send);

        String address = args.getString(ARG_ADDRESS);
        String city = args.getString(ARG_CITY);
        if (address != null && city != null) {
            address += ", " + city;
        } else if (address == null) {
            address = city;
        }
        editAddress.setText(address);
        editNumber.setText(args.getString(ARG_NUMBER));

        Bundle config = args.getBundle(ARG_BUNDLE_CONFIG);
        if (config != null) {
            String sendText = config.getString("map-button-text-send");
            if (sendText == null && config.getString("locale") != null) {
                sendText = StringsUtil.getStringByLocale(requireContext(), R.string.activity_maps_send_position, config.getString("locale"));
            }
            if (sendText != null) {
                send.setText(sendText);
            }
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng coordinates = new LatLng(args.getDouble(ARG_LAT), args.getDouble(ARG_LONG));
                listener.sendPosition(emptyToNull(editAddress.getText().toString()), emptyToNull(editNumber.getText().toString()), coordinates);
            }
        });
        return view;
    }

    private static String emptyToNull(String text) {
        String trimmed = text.trim();
        return TextUtils.isEmpty(trimmed) ? null : trimmed;
    }
}
