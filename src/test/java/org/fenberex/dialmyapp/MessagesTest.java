package org.fenberex.dialmyapp;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Push messages stored per profile by MessageManager, and the profile page's message actions. */
public class MessagesTest extends SdkTest {

    /** The page's side of a cordova.exec call: every result sent to it, in order. */
    static class PageCallback extends CallbackContext {
        /**
         * A thread-safe list, because results can arrive from plugin pool threads while the test
         * thread reads them through event() and count().
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        PageCallback(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Recorded before the super call, so a result sent after the context has finished is
            // still listed here.
            results.add(result);
            // The real context sets the finished state that call() waits on.
            super.sendPluginResult(result);
        }

        /** The last event of that name the page got, null if none. */
        JSONObject event(String name) throws Exception {
            // Every recorded result must carry JSON object text; a plain string result makes this
            // throw.
            JSONObject found = null;
            for (PluginResult r : results) {
                JSONObject json = new JSONObject(r.getMessage());
                if (name.equals(json.optString("event"))) found = json;
            }
            return found;
        }

        /**
         * Used to prove that an event fired exactly once.
         */
        int count(String name) throws Exception {
            int n = 0;
            for (PluginResult r : results) {
                if (name.equals(new JSONObject(r.getMessage()).optString("event"))) n++;
            }
            return n;
        }

        /**
         * Throws if nothing has been sent yet, so call it only after a result is known to have
         * arrived.
         */
        JSONObject last() throws Exception {
            return new JSONObject(results.get(results.size() - 1).getMessage());
        }
    }

    private CordovaWebView webView;
    private CordovaPlugin plugin;
    private PageCallback page;

    private void openProfilePage() throws Exception {
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        // The page URL is built from the profile name, so the profile must be loaded before the
        // screen opens.
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        Intent intent = new Intent(context, ViewProfileActivity.class)
                .putExtra("url", ViewProfileActivity.getProfilePrefixAndSuffix(context) + "Acme");
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        webView = activity.getWebView();
        plugin = webView.getPluginManager().getPlugin("ProfilePlugin");
        page = new PageCallback(webView);
        plugin.execute("subscribe", new CordovaArgs(new JSONArray("[\"Acme\"]")), page);
        // Pushes reach the page only through this subscription, so every test waits for it before
        // pushing.
        waitFor(() -> page.event("onsubscribed") != null, 5000);
    }

    /** The page calls the plugin as cordova.exec does; pool-thread actions are waited for. */
    private PageCallback call(String action, String args) throws Exception {
        PageCallback callback = new PageCallback(webView);
        plugin.execute(action, new CordovaArgs(new JSONArray(args)), callback);
        // Only a result sent without keep-callback finishes the context. A callback kept open
        // would never satisfy this wait.
        waitFor(callback::isFinished, 5000);
        return callback;
    }

    private void push(String payload) {
        // The tests read page events right after this returns, without waiting.
        sdk().get(GCMManager.class).onMessageReceived(payload);
    }

    @Test
    public void pushArrivalIsStoredCountedAndReachesTheSubscribedPage() throws Exception {
        openProfilePage();
        push("{\"profile\":\"Acme\",\"text\":\"Your card is ready\"}");

        JSONObject received = page.event("onmessagereceived");
        assertNotNull("page got onmessagereceived", received);
        JSONObject message = received.getJSONObject("message");
        assertEquals("Your card is ready", message.getString("text"));
        assertTrue(message.getBoolean("unread"));

        JSONObject profile = call("getByName", "[\"Acme\"]").last();
        // The count is 1 because exactly one message was pushed.
        assertEquals(1, profile.getInt("unread"));
        JSONArray messages = profile.getJSONArray("messages");
        assertEquals(1, messages.length());
        // The id the page was given is the id under which the message is stored.
        assertEquals(message.getInt("id"), messages.getJSONObject(0).getInt("id"));
    }

    private int pushed(String profile, String text) throws Exception {
        push("{\"profile\":\"" + profile + "\",\"text\":\"" + text + "\"}");
        // Takes the latest onmessagereceived, which is this push's only because delivery has
        // completed by the time push() returns.
        return page.event("onmessagereceived").getJSONObject("message").getInt("id");
    }

    private JSONObject stored(String profile) throws Exception {
        // Answers an empty message list for a profile that has no messages, even one the device
        // does not know.
        return sdk().get(MessageManager.class).getMessages(new JSONObject(), profile);
    }

    @Test
    public void pageActionsChangeOnlyTheirProfilesMessagesAndFireTheirEvents() throws Exception {
        openProfilePage();
        // A command push goes to the subsystem it names: CompanyProfileManager loads Globex.
        push("{\"subsystem\":\"CompanyProfileManager\",\"cmd\":\"update\",\"profiles\":[\"Globex\"]}");
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        // Globex must be loaded before its push arrives; a push for an unknown profile is dropped.
        waitFor(() -> profiles.getProfile("Globex") != null, 5000);
        int first = pushed("Acme", "one");
        pushed("Acme", "two");
        int globex = pushed("Globex", "three");

        call("readUnreadMessage", "[\"Acme\"," + first + ",false]");
        call("readUnreadMessage", "[\"Acme\"," + globex + ",false]"); // not Acme's: no change, no event
        JSONObject event = page.event("readunreadchanged");
        // One event in total proves that passing Globex's id under Acme sent nothing.
        assertEquals(1, page.count("readunreadchanged"));
        assertEquals(first, event.getInt("id"));
        assertFalse(event.getBoolean("unread"));
        // Acme had two unread messages, and marking the first one read leaves 1.
        assertEquals(1, stored("Acme").getInt("unread"));
        // Index 0 is the first message pushed, so messages are stored in arrival order.
        assertFalse(stored("Acme").getJSONArray("messages").getJSONObject(0).getBoolean("unread"));
        assertEquals(1, stored("Globex").getInt("unread"));

        call("readAll", "[\"Acme\"]");
        assertNotNull(page.event("onreadall"));
        assertEquals(0, stored("Acme").getInt("unread"));

        call("removeMessage", "[\"Acme\"," + first + "]");
        assertEquals(first, page.event("onmessageremoved").getInt("id"));
        assertEquals(1, stored("Acme").getJSONArray("messages").length());

        call("removeAllMessages", "[\"Acme\"]");
        assertNotNull(page.event("onremoveall"));
        assertEquals(0, stored("Acme").getJSONArray("messages").length());
        assertEquals(1, stored("Globex").getJSONArray("messages").length());

        // The profiles list a page gets on subscribing carries each profile's unread count.
        PageCallback again = new PageCallback(webView);
        // With no profile named, the event still lists every profile: Acme and Globex.
        plugin.execute("subscribe", new CordovaArgs(new JSONArray("[]")), again);
        waitFor(() -> again.event("onsubscribed") != null, 5000);
        JSONArray list = again.event("onsubscribed").getJSONArray("profiles");
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            // After readAll, Acme has 0 unread; Globex keeps its single unread message.
            assertEquals(p.toString(), "Globex".equals(p.getString("profile")) ? 1 : 0, p.getInt("unread"));
        }

        // Cleared so that awaitRequest can only match this chat post.
        backend.clearRequests();
        assertTrue(call("postChat", "[\"Acme\",\"\",\"Hello there\"]").isFinished());
        RecordedRequest chat = backend.awaitRequest("/chat.post", 5000);
        assertNotNull("chat reached the server", chat);
        JSONObject body = new JSONObject(chat.bodyText());
        assertEquals("Acme", body.getString("profile"));
        assertEquals("Hello there", body.getString("body"));
    }

    @Test
    public void messagesAndTheirReadStateSurviveARestart() throws Exception {
        openProfilePage();
        int first = pushed("Acme", "one");
        pushed("Acme", "two");
        call("readUnreadMessage", "[\"Acme\"," + first + ",false]");

        // The stored messages must be reloaded from persistent storage, not kept only in memory.
        startDevice(); // a new process on the same device
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        JSONObject acme = stored("Acme");
        assertEquals(2, acme.getJSONArray("messages").length());
        assertEquals(1, acme.getInt("unread"));
        // After the reload, messages are still in arrival order.
        assertEquals("one", acme.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    public void pushesForUnknownProfilesOrMalformedAreIgnored() throws Exception {
        openProfilePage();
        // In turn: not JSON, JSON that is not an object, no profile, an unknown profile, and an
        // unknown subsystem. None of them may store anything or fire an event.
        push("{not json");
        push("[\"Acme\"]");
        push("{\"text\":\"no profile\"}");
        push("{\"profile\":\"Nobody\",\"text\":\"x\"}");
        push("{\"profile\":\"Acme\",\"subsystem\":\"NoSuchSubsystem\"}");
        assertEquals(null, page.event("onmessagereceived"));
        assertEquals(0, stored("Acme").getJSONArray("messages").length());
        // Asking about an unknown profile creates nothing.
        assertEquals(0, stored("Nobody").getJSONArray("messages").length());
    }

    @Test
    public void encodeURIComponentEncodesAsJavaScript() {
        // encodeURIComponent("Acme Bank !'()*~-_.é/&?=+#%") in JavaScript:
        assertEquals("Acme%20Bank%20!'()*~-_.%C3%A9%2F%26%3F%3D%2B%23%25",
                MessageManager.encodeURIComponent("Acme Bank !'()*~-_.é/&?=+#%"));
    }
}
