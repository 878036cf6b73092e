package com.levelupstudio.logutils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the third-party com.levelupstudio.logutils.LogCollectorFile (on no registry
 * reachable here), with only the members LogsSender calls. sendFile collects the
 * FileLogger's files (oldest first, as one "log" part) and the attachment file ("attachment"
 * part) and POSTs them as multipart/form-data to the upload URL the caller gives
 * (https://<API host>/logs.upload?android=<package>&pid=<device id>). The upload runs on its own
 * thread, as a logging library's upload would; failures are logged, never thrown.
 */
public class LogCollectorFile {

    private static final String TAG = "LogCollectorFile";

    private final Context context;
    private final String uploadUrl;

    public LogCollectorFile(Context context, String uploadUrl) {
        this.context = context;
        this.uploadUrl = uploadUrl;
    }

    public void sendFile(final FileLogger logger, final File attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = upload(logger, attachment);
                    Log.i(TAG, "logs uploaded to " + uploadUrl + ", response " + code);
                } catch (IOException e) {
                    Log.e(TAG, "logs upload to " + uploadUrl + " failed", e);
                }
            }
        }, TAG).start();
    }

    private int upload(FileLogger logger, File attachment) throws IOException {
        String boundary = "----logutils" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        for (File f : logger.getFiles())
            copy(f, log);
        writePart(body, boundary, "package", null, context.getPackageName().getBytes(StandardCharsets.UTF_8));
        writePart(body, boundary, "log", FileLogger.FILE_NAME, log.toByteArray());
        if (attachment != null && attachment.exists()) {
            ByteArrayOutputStream att = new ByteArrayOutputStream();
            copy(attachment, att);
            writePart(body, boundary, "attachment", attachment.getName(), att.toByteArray());
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(body.size());
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("server answered " + code);
            return code;
        } finally {
            connection.disconnect();
        }
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, String name, String fileName,
                                  byte[] content) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null)
            head.append("; filename=\"").append(fileName).append('"');
        head.append("\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }
}
