/*
 * Uploads the app's file-based logs over HTTPS to the API host's logs.upload endpoint, tagged with
 * the network package name and device id. An empty dma_attachement.xml is created afresh in the
 * app's files directory each time and passed with a FileLogger to LogCollectorFile.sendFile; a
 * FileLogger is created over the files directory when the caller gives none.
 */
package org.fenberex.dialmyapp.app;

import com.levelupstudio.logutils.FileLogger;
import com.levelupstudio.logutils.LogCollectorFile;

import java.io.File;
import java.io.IOException;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;

public class LogsSender {
    public static void sendLogsThroughHttp(BaseApplication app, FileLogger fileLogger) {
        String url = "https://" + RestClientConfiguration.getAPIServerHost(app) + "/logs.upload?android=" + BaseApplication.getPackageForNetwork(app) + "&pid=" + DeviceIdUtil.getDeviceId(app);
        LogCollectorFile logCollectorFile = new LogCollectorFile(app, url);

        File dir = app.getFilesDir();
        File file = new File(dir, "dma_attachement" + ".xml");

        // Deletes and recreates the file so the upload never carries a previous run's contents.
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If creating the file failed, the upload is skipped.
        if (file.exists() && file.canRead()) {
            if (fileLogger == null) {
                try {
                    fileLogger = new FileLogger(app.getFilesDir());
                    logCollectorFile.sendFile(fileLogger, file);
                } catch (IOException e) {
                    // If a FileLogger cannot be created, nothing is uploaded.
                    return;
                }
            } else {
                logCollectorFile.sendFile(fileLogger, file);
            }
        }
    }

}
