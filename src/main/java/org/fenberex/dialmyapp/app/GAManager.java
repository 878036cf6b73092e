/*
 * Builds Measurement Protocol hit strings for page views, events, errors and permission reports
 * and hands them to the queue of the base reporting subsystem, which later calls doSend. doSend
 * takes up to 20 queued hits, posts one to the collect URL or several joined by newlines to the
 * batch URL, and removes them from the queue only when a response body comes back. Hits carry a
 * logTIME creation stamp that is turned into a queue-time "qt" offset at send time. Results of
 * each attempt are posted on EventBus as GAManagerSendEvent when a subscriber exists, and the
 * static helpers look up the instance and discard any Throwable.
 */
package org.fenberex.dialmyapp.app;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.netconnection.responseparsers.DummyResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class GAManager extends ReportingSubsystemWithQueue {

    public static final String NAME = "GAManager";
    public static final Long DEFAULT_UPDATE_PERIOD = 12 * AlarmManager.INTERVAL_HOUR; // 12 h

    /**
     * Upper bound on the length of the encoded "el" label in error and permission hits.
     */
    public static final int LABEL_MAX_SIZE = 500;
    public static final String JSON_PARSE_ERROR_TYPE = "json_parse_error";
    public static final String EMPTY_MSISDN_ERROR_TYPE = "empty_msisdn_error";
    public static final String PARSE_ERROR_TYPE = "parse_error";
    public static final String URI_ERROR_TYPE = "uri_error";
    public static final String REQUEST_ERROR_TYPE = "request_error";
    public static final String RESPONSE_NULL_ERROR_TYPE = "response_null";
    public static final String REST_CLIENT_ERROR_TYPE = "rest_client_error";
    /**
     * Largest number of queued hits sent in one request.
     */
    public static final int BATCH_MAX_SIZE = 20;

    public static final String DMA_GA_NATIVE_PERMISSION_TRACKING_ID = "DMA_GA_NATIVE_PERMISSION_TRACKING_ID";

    private static final long ONE_HOUR = 3600000L;
    private static final long MINUTES_IN_HOUR = 60L;
    private static final long SECONDS_IN_MINUTE = 60L;
    private static final String LOG_TIME = "logTIME";
    private static final int MAX_HOURS_TO_REPORT_IN_BATCH = 4;

    private static final String DEFAULT_TRACKING_ID = "UA-XXXXXXXX-X";
    /**
     * Used for page views and for events sent with the "-1" tracking id; setTrackingId resets it
     * to the default when given an empty value.
     */
    private String currentTrackingId = DEFAULT_TRACKING_ID;

    public GAManager(Context application) {
        // The single-hit URL is https when DMA_USE_HTTPS is set, or when DMA_USE_HTTPS_ANDROID9 is
        // set and the device runs Android 9 (API 28) or later, and plain http otherwise.
        super(application, NAME, BuildConfig.DMA_USE_HTTPS ?
                "https://" + RestClientConfiguration.getGAServerHost(application) + "/collect" :
                BuildConfig.DMA_USE_HTTPS_ANDROID9 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        "https://" + RestClientConfiguration.getGAServerHost(application) + "/collect" :
                        "http://" + RestClientConfiguration.getGAServerHost(application) + "/collect");
    }

    public void sendPageView(String page) {
        // Starts with logTIME so that doSend can replace it with a "qt" offset.
        String params = "logTIME=" + System.currentTimeMillis() +
                "&v=1&tid=" + currentTrackingId + "&t=pageview&cid=" + application.getDmaDeviceId() +
                "&dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=";
        report(params + URLEncoder.encode(page));
    }

    public void sendEvent(String category, String action, String label, String value, String otherParams) {
        // "-1" tells the full overload to use currentTrackingId.
        sendEvent(category, action, label, value, otherParams, "-1");
    }

    public void sendEvent(String category, String action, String label, String value, String otherParams, String trackingId) {

        // An empty or null tracking id drops the event, whereas "-1" selects currentTrackingId.
        if (TextUtils.isEmpty(trackingId)) {
            BaseApplication.i("ignore event, as tid is empty");
            return;
        }

        // A HashMap keeps no insertion order, so the pairs come out in no fixed order; the
        // protocol reads them by key.
        Map<String, String> eventPairs = new HashMap<>();
        eventPairs.put("v", "1");
        eventPairs.put("tid", "-1".equals(trackingId) ? currentTrackingId : trackingId);
        eventPairs.put("t", "event");
        eventPairs.put("cid", application.getDmaDeviceId());
        eventPairs.put("ec", URLEncoder.encode(category));
        eventPairs.put("ea", URLEncoder.encode(action));
        eventPairs.put(LOG_TIME, System.currentTimeMillis() + "");

        if (!TextUtils.isEmpty(label)) {
            eventPairs.put("el", URLEncoder.encode(label));
        }

        if (!TextUtils.isEmpty(value)) {
            eventPairs.put("ev", URLEncoder.encode(value));
        }

        // Each "key=value" piece of otherParams is added as-is, without encoding, and overrides
        // any same key set above; for example "cd1=x&ea=y" adds cd1 and replaces the action.
        // Pieces without a value after "=" are skipped.
        if (!TextUtils.isEmpty(otherParams)) {
            String[] paramPairs = otherParams.split("&");
            for (String param : paramPairs) {
                String[] pair = param.split("=");
                if (pair.length > 1) {
                    String otherParamsKey = pair[0];
                    String otherParamsValue = pair[1];
                    eventPairs.put(otherParamsKey, otherParamsValue);
                }
            }
        }

        // Despite its name, isFirst becomes true after the first pair, and from then on an "&" is
        // written before each pair.
        boolean isFirst = false;
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : eventPairs.keySet()) {
            if (isFirst) {
                stringBuilder.append("&");
            }
            stringBuilder.append(key).append("=").append(eventPairs.get(key));
            isFirst = true;
        }

        report(stringBuilder.toString());
    }

    public void sendError(String errorType, String errorMessage) {
        // Without a stored tracking id in "DMA_GA_NATIVE_TRACKING_ID" errors are not reported at
        // all.
        String trackingId = application.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID", null);
        if (TextUtils.isEmpty(trackingId))
            return;
        String encodedErrorMessage = URLEncoder.encode(errorMessage);
        // A message encoded to 500 or more characters is cut to its first 499, less a "%" escape
        // that the cut splits. For example, 620 becomes 499.
        if (encodedErrorMessage.length() >= LABEL_MAX_SIZE) {
            encodedErrorMessage = encodedErrorMessage.substring(0, LABEL_MAX_SIZE - 1).replaceAll("%.?$", "");
        }
        // This hit has no logTIME, so no "qt" is added when it is sent.
        String params = "v=1&tid=" + trackingId + "&t=event&cid=" + application.getDmaDeviceId() + "&ec=DialMyApp&ea=" + errorType + "&el=" + encodedErrorMessage;
        report(params);
    }

    public void sendPermissions(String customDimension, String permissionsDetails) {
        // Unlike sendError, a missing preference falls back to the default tracking id, so only an
        // explicitly stored empty string stops the report.
        String trackingId = application.getPreferences().getString(DMA_GA_NATIVE_PERMISSION_TRACKING_ID, DEFAULT_TRACKING_ID);
        if (TextUtils.isEmpty(trackingId))
            return;
        String encodedErrorMessage = URLEncoder.encode(permissionsDetails);

        // Same cut as in sendError: at most 499 characters, with a split "%" escape removed from
        // the end.
        if (encodedErrorMessage.length() >= LABEL_MAX_SIZE) {
            encodedErrorMessage = encodedErrorMessage.substring(0, LABEL_MAX_SIZE - 1).replaceAll("%.?$", "");
        }
        String params = "v=1&tid=" + trackingId + "&t=event&cid=" + application.getDmaDeviceId() + "&ec=DialMyApp&ea=" + customDimension + "&el=" + encodedErrorMessage;
        report(params);
    }

    public static void sendPermissionsStatic(Context context, String customDimension, String permissionsDetails) {
        try {
            // Looks up the shared GAManager through InjectingRef; a failed lookup is discarded
            // along with any send error.
            InjectingRef.getManager(context).get(GAManager.class).sendPermissions(customDimension, permissionsDetails);
        } catch (Throwable t) {
            // swallow exceptions and network errors
        }
    }

    public static void sendEventStatic(BaseApplication application, String category, String action, String label, String value, String otherParams) {
        try {
            InjectingRef.getManager(application).get(GAManager.class).sendEvent(category, action, label, value, otherParams);
        } catch (Throwable t) {
            // swallow exceptions and network errors
        }
    }

    public static void sendEventStatic(BaseApplication application, String category, String action, String label, String value, String otherParams, String trackingId) {
        try {
            InjectingRef.getManager(application).get(GAManager.class).sendEvent(category, action, label, value, otherParams, trackingId);
        } catch (Throwable t) {
            // swallow exceptions and network errors
        }
    }

    public static void sendErrorStatic(BaseApplication application, String errorType, String errorMessage) {
        try {
            InjectingRef.getManager(application).get(GAManager.class).sendError(errorType, errorMessage);
        } catch (Throwable t) {
            // swallow exceptions and network errors
        }
    }

    @Override
    protected synchronized boolean doSend(Object data) throws Exception {

        // Takes a snapshot of the whole queue; the loop below keeps at most the first
        // BATCH_MAX_SIZE entries.
        List<String> sendData = queue.getAll();
        List<Object> dataToSend = new ArrayList<>();
        int batchCounter = 0;

        for (Object dataObject : sendData) {
            batchCounter++;
            // The counter is raised before the check, so the 21st entry breaks out and exactly 20
            // are kept.
            if (batchCounter > BATCH_MAX_SIZE) {
                break;
            }
            dataToSend.add(dataObject);
        }

        if (dataToSend.isEmpty()) {
            BaseApplication.i("nothing to send");
            return false;
        }

        String url = this.url;
        int batchSize = dataToSend.size();

        // Several hits always go over https to the batch endpoint, whatever scheme the single-hit
        // URL uses.
        if (batchSize > 1) {
            url = "https://" + RestClientConfiguration.getGAServerHost(application) + "/batch";
        }


        String stringData = "";
        int lineCounter = 0;

        // Lines are joined with "\n" between them and none after the last; for three hits that is
        // "a\nb\nc".
        for (Object line : dataToSend) {
            String currentLine = line.toString();

            if (currentLine.contains(LOG_TIME + "=")) {
                currentLine = replaceDateTimeWithQT(currentLine);
            }

            stringData += currentLine;
            lineCounter++;

            if (lineCounter < batchSize) {
                stringData += "\n";
            }
        }

        // When the joined data begins with this prefix, the text up to the first newline is used
        // as the target URL and removed from the body.
        if (stringData.startsWith("@239@")) {
            int idx = stringData.indexOf('\n');
            url = stringData.substring("@239@".length(), idx);
            stringData = stringData.substring(idx + 1);
        }

        BaseApplication.i("ga send=" + stringData);

        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.setBody(stringData);
        request.setReportErrorIfServiceUnavailable(true);
        request.setParser(new DummyResponseParser());
        NetResponseData response = netConnection.runSyncTask(request);
        // Any response with a body counts as success; only then are the batchSize oldest entries
        // dropped from the queue.
        if (response != null && response.getBody() != null) {
            queue.remove(batchSize);

            BaseApplication.i("sent successfully " + url + " " + stringData);

            if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
                EventBus.getDefault().post(new GAManagerSendEvent(stringData, url, (String) response.getBody(), true));
            }
            return true;
        } else {
            BaseApplication.i("sent failed " + url + " " + stringData);
            // On failure the hits stay queued and a one-off wake-up job is scheduled under this
            // subsystem's name so sending is tried again.
            WakeUpServiceJob.scheduleJobOnceWorkManager(GAManager.NAME, application);

            if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
                EventBus.getDefault().post(new GAManagerSendEvent(stringData, url, "", false));
            }
            return false;
        }
    }

    /**
     * Rebuilds a hit string without its logTIME pair and, when the hit is under 4 hours old
     * (14,400,000 ms), adds qt as its age in milliseconds; for example a hit stamped 90,000 ms ago
     * gets qt=90000, and one stamped 5 hours ago gets no qt. Pieces without a value after "=" are
     * dropped, and the remaining pairs come out in HashMap order.
     */
    public static String replaceDateTimeWithQT(String data) {
        Map<String, String> linePairs = new HashMap<>();
        String[] paramPairs = data.split("&");

        for (String param : paramPairs) {
            String[] pair = param.split("=");

            if (pair.length > 1) {
                String key = pair[0];
                String value = pair[1];
                if (LOG_TIME.equals(key)) {
                    // Throws NumberFormatException if the logTIME value is not a number, which
                    // ends the whole doSend call.
                    long recordTime = Long.parseLong(value);
                    long currentTime = System.currentTimeMillis();

                    long qt = currentTime - recordTime;
                    long fourHoursInMillis = ONE_HOUR * MAX_HOURS_TO_REPORT_IN_BATCH;
                    if (qt < fourHoursInMillis) {
                        linePairs.put("qt", qt + "");
                    }
                } else {
                    linePairs.put(key, value);
                }
            }
        }

        boolean isFirst = false;
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : linePairs.keySet()) {
            if (isFirst) {
                stringBuilder.append("&");
            }
            stringBuilder.append(key).append("=").append(linePairs.get(key));
            isFirst = true;
        }

        return stringBuilder.toString();
    }


    /**
     * Has no logTIME pair and goes through reportAfterCall instead of report.
     */
    public void sendPageViewAfterCallStateChange(String page) {
        String paramsAfterCall = "v=1&tid=" + currentTrackingId + "&t=pageview&cid=" + application.getDmaDeviceId() +
                "&dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=";
        reportAfterCall(paramsAfterCall + URLEncoder.encode(page));
    }

    protected Object wantToSend() {
        return NAME;
    }

    public void setTrackingId(String trackingId) {
        if (TextUtils.isEmpty(trackingId)) {
            this.currentTrackingId = DEFAULT_TRACKING_ID;
        } else {
            this.currentTrackingId = trackingId;
        }

    }

    /**
     * Returns a delay of 8, 4 or 0 hours from the current 12-hour clock hour (0–11), shifted back
     * by two and rounded up past half past; the result lies in 0–11. For example 1:45 gives -1,
     * then 0, so 8 hours; 7:10 gives 5, so 4 hours; 11:40 gives 10, so 0.
     */
    public static long getFirstDelayPeriodicWork() {
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR);
        int minute = rightNow.get(Calendar.MINUTE);
        int time = hour - 2;
        if (minute > 30) time++;
        if (time < 0) time += 12;

        if (time <= 3) {
            return TimeUnit.HOURS.toMillis(8);
        } else if (time <= 7) {
            return TimeUnit.HOURS.toMillis(4);
        } else {
            return 0;
        }
    }

    /**
     * Posted on EventBus after each send attempt with the body, URL, response body (empty on
     * failure) and result.
     */
    public class GAManagerSendEvent {
        private String data;
        private String url;
        private String response;
        private boolean success;

        public GAManagerSendEvent(String data, String url, String response, boolean success) {
            this.data = data;
            this.url = url;
            this.response = response;
            this.success = success;
        }

        public String getData() {
            return data;
        }

        public String getUrl() {
            return url;
        }

        public String getResponse() {
            return response;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
