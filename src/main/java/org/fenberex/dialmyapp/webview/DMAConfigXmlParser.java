package org.fenberex.dialmyapp.webview;

import android.content.Context;

import org.apache.cordova.AllowListPlugin;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;

/**
 * Reads the SDK's res/xml/config.xml through its resource id. Cordova's parser looks the file up
 * by name, first in the Java package of the activity (the SDK's activities live outside the
 * resource package) and then in the host application's package.
 */
public class DMAConfigXmlParser extends ConfigXmlParser {

    @Override
    public void parse(Context context) {
        // Cordova's own parse(Context) adds the allow-list plugin before reading the file.
        getPluginEntries().add(new PluginEntry(AllowListPlugin.PLUGIN_NAME, AllowListPlugin.class.getName(), true));
        parse(context.getResources().getXml(R.xml.config));
    }
}
