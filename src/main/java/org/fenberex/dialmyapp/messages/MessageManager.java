package org.fenberex.dialmyapp.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * Keeps the messages pushed to each company profile in a database on the device, so they survive
 * a restart, and tells the listeners (the profile pages) about every change.
 */
public class MessageManager extends Subsystem {

    public static final String NAME = "MessageManager";
    /**
     * Path on the API host a chat message is posted to when the page gives no location.
     */
    public static final String CHAT_PATH = "/chat.post";

    private static final String TABLE = "messages";
    private static final String COL_ID = "id";
    private static final String COL_PROFILE = "profile";
    private static final String COL_UNREAD = "unread";
    private static final String COL_RECEIVED = "received";
    private static final String COL_BODY = "body";

    private final MessagesDb db;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public MessageManager(Context context) {
        super(context, NAME);
        db = new MessagesDb(application);
    }

    /**
     * Base of the page listeners; every callback does nothing unless overridden.
     */
    public static class Listener {
        protected void onReadUnreadChanged(String profile, int id, boolean unread) {
        }

        protected void onMessageRemoved(String profile, int id) {
        }

        public void onMessageReceived(JSONObject message) {
        }

        public void onAllRead(String profile) {
        }

        public void onRemoveAll(String profile) {
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A pushed message for a profile: {"profile": name, ...any fields the page shows}. It is stored
     * unread with a new id. A message without a profile, or for a profile the directory does not
     * know, is ignored.
     */
    @Override
    public void onMessage(JSONObject msg) {
        final String profile = msg.optString(COL_PROFILE);
        if (TextUtils.isEmpty(profile)) {
            i("message without profile ignored: " + msg);
            return;
        }
        if (application.get(CompanyProfileManager.class).getProfile(profile) == null) {
            i("message for unknown profile ignored: " + profile);
            return;
        }
        final long received = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COL_PROFILE, profile);
        values.put(COL_UNREAD, 1);
        values.put(COL_RECEIVED, received);
        values.put(COL_BODY, msg.toString());
        long id = db.getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            e("message not stored: " + msg);
            return;
        }
        try {
            JSONObject stored = toMessage(msg.toString(), (int) id, true, received);
            for (Listener listener : listeners) {
                listener.onMessageReceived(stored);
            }
        } catch (JSONException ex) {
            e(ex);
        }
    }

    /**
     * Puts the profile's messages (oldest first) under "messages" and their unread count under
     * "unread" into profileJson and returns it.
     */
    public JSONObject getMessages(JSONObject profileJson, String profile) throws JSONException {
        JSONArray messages = new JSONArray();
        Cursor cursor = db.getReadableDatabase().query(TABLE,
                new String[]{COL_ID, COL_UNREAD, COL_RECEIVED, COL_BODY},
                COL_PROFILE + " = ?", new String[]{profile}, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                messages.put(toMessage(cursor.getString(3), cursor.getInt(0), cursor.getInt(1) != 0, cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        profileJson.put("messages", messages);
        return getUnread(profileJson, profile);
    }

    /**
     * Puts the number of the profile's unread messages under "unread" into profileJson and
     * returns it.
     */
    public JSONObject getUnread(JSONObject profileJson, String profile) throws JSONException {
        long unread = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), TABLE,
                COL_PROFILE + " = ? AND " + COL_UNREAD + " = 1", new String[]{profile});
        profileJson.put(COL_UNREAD, unread);
        return profileJson;
    }

    public void doRemove(String profile, int id) {
        int removed = db.getWritableDatabase().delete(TABLE, COL_PROFILE + " = ? AND " + COL_ID + " = ?",
                new String[]{profile, String.valueOf(id)});
        if (removed > 0) {
            for (Listener listener : listeners) {
                listener.onMessageRemoved(profile, id);
            }
        }
    }

    public void doRemoveAllMessages(String profile) {
        db.getWritableDatabase().delete(TABLE, COL_PROFILE + " = ?", new String[]{profile});
        for (Listener listener : listeners) {
            listener.onRemoveAll(profile);
        }
    }

    public void doReadUnread(String profile, int id, boolean unread) {
        ContentValues values = new ContentValues();
        values.put(COL_UNREAD, unread ? 1 : 0);
        int changed = db.getWritableDatabase().update(TABLE, values, COL_PROFILE + " = ? AND " + COL_ID + " = ?",
                new String[]{profile, String.valueOf(id)});
        if (changed > 0) {
            for (Listener listener : listeners) {
                listener.onReadUnreadChanged(profile, id, unread);
            }
        }
    }

    public void readAll(String profile) {
        ContentValues values = new ContentValues();
        values.put(COL_UNREAD, 0);
        db.getWritableDatabase().update(TABLE, values, COL_PROFILE + " = ?", new String[]{profile});
        for (Listener listener : listeners) {
            listener.onAllRead(profile);
        }
    }

    /**
     * Sends the user's chat message for a profile to the backend. postLocation may be an absolute
     * http(s) URL or a path on the API host; anything else uses CHAT_PATH.
     */
    public void postChat(String profile, String postLocation, String body) throws JSONException {
        String url = postLocation.startsWith("http://") || postLocation.startsWith("https://")
                || postLocation.startsWith("/") ? postLocation : CHAT_PATH;
        JSONObject chat = new JSONObject();
        chat.put(COL_PROFILE, profile);
        chat.put("me", application.getDmaDeviceId());
        chat.put(COL_BODY, body);

        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.addHeader("Content-Type", "application/json");
        request.setBody(chat.toString());
        request.setParser(new StringResponseParser());
        NetResponseData response = NetConnection.getInstance(application).runSyncTask(request);
        if (response.getBody() == null) {
            e("postChat failed: " + url);
        } else {
            i("postChat sent to " + url);
        }
    }

    /**
     * Encodes like JavaScript's encodeURIComponent: everything but letters, digits and
     * - _ . ! ~ * ' ( ) is percent-encoded as UTF-8, a space becomes %20.
     */
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toMessage(String body, int id, boolean unread, long received) throws JSONException {
        JSONObject message = new JSONObject(body);
        message.put(COL_ID, id);
        message.put(COL_UNREAD, unread);
        if (!message.has("time")) {
            message.put("time", received);
        }
        return message;
    }

    private static class MessagesDb extends SQLiteOpenHelper {
        MessagesDb(Context context) {
            super(context, "dma_messages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_PROFILE + " TEXT NOT NULL, " + COL_UNREAD + " INTEGER NOT NULL, "
                    + COL_RECEIVED + " INTEGER NOT NULL, " + COL_BODY + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
