package org.fenberex.dialmyapp.util;

import java.util.ArrayList;
import java.util.List;

public class KnownLocales {
    public static final String LOCALE_HE = "he";
    public static final String LOCALE_IW = "iw";
    public static final String LOCALE_AR = "ar";

    public static final List<String> listRtlLocales = new ArrayList<String>();

    static {
        listRtlLocales.add(LOCALE_HE);
        listRtlLocales.add(LOCALE_IW);
        listRtlLocales.add(LOCALE_AR);
    }
}
