/*
 * Robolectric tests that call execute on the AmnPlugin instance Cordova built for MainActivity,
 * passing an action name and JSON arguments, then check what the plugin answers, starts,
 * broadcasts or logs. Recorder takes the place of the JavaScript callback and keeps every
 * PluginResult it is sent. exec runs the main looper after each call so that work the plugin posts
 * to the main thread finishes before the asserts. Each test gets a fresh activity from start(),
 * and only bundleDataDescribesTheLaunchIntent rebuilds it with its own launch intent.
 */
package cl.miletix.chileturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.amn.amnplugin.AmnPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each job runs through the AmnPlugin that Cordova's PluginManager made from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class AmnPluginTest {
    /**
     * Replaced whenever start(Intent) runs, so tests must not hold it across a restart.
     */
    private MainActivity activity;
    /**
     * Looked up again after each start, so it always belongs to the current activity's webview.
     */
    private CordovaPlugin plugin;

    /** Records what the plugin answers, as Cordova would send it to JavaScript. */
    private static class Recorder extends CallbackContext {
        /**
         * Keeps every result, not only the first, so a listener kept alive with keepCallback can
         * be checked for each message it received.
         */
        final List<PluginResult> results = new ArrayList<>();
        boolean valid;

        Recorder() {
            super("AmnPlugin1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Throws IndexOutOfBoundsException if the plugin has sent nothing yet.
         */
        PluginResult last() {
            return results.get(results.size() - 1);
        }

        /**
         * For object results the message is JSON text, which is parsed back into an object here.
         */
        JSONObject json() throws Exception {
            return new JSONObject(last().getMessage());
        }
    }

    @Before
    public void start() {
        // Runs before every test, so no activity, receiver or plugin state carries over from one
        // test to the next.
        start(new Intent());
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so onCreate has loaded
        // launchUrl and the plugin manager exists before the lookup.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        SystemWebView view = activity.findViewById(100);
        // The cast requires the view under id 100 to be a SystemWebView; getPlugin builds the
        // plugin on first request.
        plugin = view.getCordovaWebView().getPluginManager().getPlugin("AmnPlugin");
    }

    private Recorder exec(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        // org.json parses the argument text leniently, which is why tests can write unquoted keys
        // and single quotes, as in [{topic: 'news'}].
        recorder.valid = plugin.execute(action, new JSONArray(args), recorder);
        // Without this idle, anything the plugin posts to the main thread, including local
        // broadcast delivery, would not yet have run when the asserts check it.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void launchCalculatorStartsTheCalculatorForAResult() throws Exception {
        assertTrue(exec("LaunchCalculator", "[]").valid);
        // Only the started-for-result queue is read, so a launch through plain startActivity would
        // leave this null and fail.
        ComponentName component = shadowOf(activity).getNextStartedActivityForResult().intent.getComponent();
        assertEquals("com.sec.android.app.popupcalculator.Calculator", component.getClassName());
    }

    @Test
    public void batteryInfoReadsTheBatteryBroadcastTakenByBatteryInit() throws Exception {
        // Before any BatteryInit call the plugin reports not charging and level 0.
        JSONObject before = exec("BatteryInfo", "[]").json();
        assertFalse(before.getBoolean("charging"));
        assertEquals(0, before.getDouble("level"), 0);

        // Level is level divided by scale: 50 / 200 gives 0.25, and BATTERY_STATUS_FULL counts as
        // charging.
        battery(BatteryManager.BATTERY_STATUS_FULL, 50, 200);
        exec("BatteryInit", "[]");
        JSONObject full = exec("BatteryInfo", "[]").json();
        assertTrue(full.getBoolean("charging"));
        assertEquals(0.25, full.getDouble("level"), 1e-6);

        // 45 / 100 gives 0.45, and DISCHARGING reports charging as false; BatteryInit is run again
        // before reading.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 45, 100);
        exec("BatteryInit", "[]");
        JSONObject discharging = exec("BatteryInfo", "[]").json();
        assertFalse(discharging.getBoolean("charging"));
        assertEquals(0.45, discharging.getDouble("level"), 1e-6);
    }

    /**
     * Sticky, so registering for ACTION_BATTERY_CHANGED afterwards returns this latest intent at
     * once, which is how a later BatteryInit can read it.
     */
    private void battery(int status, int level, int scale) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    public void lockTaskIsEnteredAndLeft() throws Exception {
        // Robolectric's ActivityManager tracks the lock-task state that startLockTask and
        // stopLockTask set on the activity.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        exec("StartLockTask", "[]");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, manager.getLockTaskModeState());
        exec("StopLockTask", "[]");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, manager.getLockTaskModeState());
    }

    @Test
    public void stopBarcodeScannerBroadcastsLocally() throws Exception {
        final List<Intent> received = new ArrayList<>();
        // LocalBroadcastManager delivers through a main-thread handler, so the count is 1 only
        // because exec idles the looper.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("barcode-scanner-stop"));
        exec("StopBarcodeScanner", "[]");
        assertEquals(1, received.size());
    }

    @Test
    public void openSystemSettingsStartsSettings() throws Exception {
        exec("OpenSystemSettings", "[]");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void chooseLauncherOffersTheHomeAppsInANewTask() throws Exception {
        exec("ChooseLauncher", "[]");
        // The chooser wraps the HOME intent under EXTRA_INTENT, and the title is compared
        // character for character.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Seleccione Home App", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // assertEquals on the whole flag set means NEW_TASK must be the only flag on the inner
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void cancelAllLocalNotificationsCancelsEachShownOne() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel-id builder needs API 26 or later.
        Notification notification = new Notification.Builder(activity, "news").setContentTitle("t").build();
        manager.notify(1, notification);
        manager.notify(2, notification);
        exec("CancelAllLocalNotifications", "[]");
        // Both ids 1 and 2 must be gone; the shadow counts notifications that are still shown.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notificationPermissionIsGrantedAndReadFromTheSystemSetting() throws Exception {
        assertTrue(exec("FCMRegisterForRemoteNotifications", "[]").json().getBoolean("granted"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric reports notifications as enabled until setNotificationsEnabled(false) is
        // called.
        assertTrue(exec("FCMHasPermissionForRemoteNotifications", "[]").json().getBoolean("isEnabled"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(exec("FCMHasPermissionForRemoteNotifications", "[]").json().getBoolean("isEnabled"));
    }

    @Test
    public void registrationTokenIsTheSameOnEveryCall() throws Exception {
        PluginResult first = exec("FCMGetRegistrationToken", "[]").last();
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
        assertFalse(first.getStrMessage().isEmpty());
        // A second call must give the same non-empty string as the first.
        assertEquals(first.getStrMessage(), exec("FCMGetRegistrationToken", "[]").last().getStrMessage());
    }

    @Test
    public void topicsAreSubscribedOrRefusedByName() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("FCMSubscribeToTopic", "[{topic: 'news'}]").last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("FCMUnsubscribeFromTopic", "[{topic: 'news'}]").last().getStatus());
        // An empty name fails, as does a missing topic key; both failure messages are compared
        // exactly as the plugin words them.
        assertEquals("subscribeToTopic failed", exec("FCMSubscribeToTopic", "[{topic: ''}]").last().getStrMessage());
        assertEquals("unsubscribeFromTopic  failed", exec("FCMUnsubscribeFromTopic", "[{}]").last().getStrMessage());
    }

    @Test
    public void everyNotificationMessageReachesTheLatestListener() throws Exception {
        // Registered first, then superseded by the next FCMOnMessage call, so it must receive
        // nothing.
        Recorder replaced = exec("FCMOnMessage", "[]");
        Recorder listener = exec("FCMOnMessage", "[]");
        deliver("first", "one", "7");
        // A message with no title or body is not forwarded, so three deliveries give two results.
        deliver(null, null, "8");
        // Has a title but no id extra, so its result carries no payload key.
        deliver("second", "two", null);
        assertEquals(0, replaced.results.size());
        assertEquals(2, listener.results.size());
        // Every forwarded result keeps the callback alive, so the JavaScript side stays registered
        // for later messages.
        for (PluginResult result : listener.results) assertTrue(result.getKeepCallback());
        JSONObject first = new JSONObject(listener.results.get(0).getMessage());
        assertEquals("first", first.getString("title"));
        assertEquals("one", first.getString("body"));
        // The extra id reaches the payload, while "from" and the gcm.notification keys do not.
        assertEquals("7", first.getJSONObject("payload").getString("id"));
        JSONObject second = new JSONObject(listener.results.get(1).getMessage());
        assertEquals("two", second.getString("body"));
        assertFalse(second.has("payload"));
    }

    /**
     * Builds the intent FirebaseMessagingService handles; body is only added together with a
     * title.
     */
    private void deliver(String title, String body, String id) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        if (title != null) intent.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        if (id != null) intent.putExtra("id", id);
        // create and startCommand run the service as the system would, passing startId 1, and the
        // idle lets results posted to the main thread arrive.
        Robolectric.buildService(AmnPlugin.FCMMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundleDataDescribesTheLaunchIntent() throws Exception {
        Bundle nested = new Bundle();
        nested.putString("city", "Arica");
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://tours/1"), "text/plain")
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage("cl.miletix.chileturapp")
                .putExtra("name", "Tour")
                .putExtra("count", 3)
                .putExtra("price", 1.5f)
                .putExtra("days", new int[] {1, 2})
                .putExtra("place", nested);
        // Restarts the activity so this intent becomes the one it was launched with.
        start(intent);
        JSONObject data = exec("GetBundleData", "[]").json();
        assertEquals("text/plain", data.getString("type"));
        assertEquals(Intent.ACTION_VIEW, data.getString("action"));
        assertTrue(data.getString("categories").contains(Intent.CATEGORY_BROWSABLE));
        assertEquals("content://tours/1", data.getString("data"));
        assertEquals("cl.miletix.chileturapp", data.getString("package"));
        assertTrue(data.getString("component").contains("MainActivity"));
        JSONObject extras = data.getJSONObject("extras");
        assertEquals("Tour", extras.getString("name"));
        assertEquals(3, extras.getInt("count"));
        // A float extra comes back as the string "1.5", while the int count stays a number.
        assertEquals("1.5", extras.get("price"));
        // An int array becomes a JSON array, so index 1 holds 2.
        assertEquals(2, extras.getJSONArray("days").getInt(1));
        // A nested Bundle becomes a nested JSON object.
        assertEquals("Arica", extras.getJSONObject("place").getString("city"));

        start(new Intent());
        // An intent without extras gives no extras key at all, rather than an empty object.
        assertFalse(exec("GetBundleData", "[]").json().has("extras"));
    }

    @Test
    public void analyticsCallsReachAnalyticsOnlyAfterInit() throws Exception {
        String event = "[{eventName: 'tour_view', eventParams: {tour: 'Arica', days: 3}}]";
        exec("FirebaseAnalyticsLogEvent", event);
        exec("FirebaseAnalyticsSetUserId", "[{userId: 'u1'}]");
        // Calls before FirebaseAnalyticsInit leave no FirebaseAnalytics log entries.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        exec("FirebaseAnalyticsInit", "[]");
        exec("FirebaseAnalyticsLogEvent", event);
        exec("FirebaseAnalyticsTrackScreen", "[{screenName: 'Home'}]");
        exec("FirebaseAnalyticsSetUserId", "[{userId: 'u1'}]");
        exec("FirebaseAnalyticsSetUserProperty", "[{propertyKey: 'lang', propertyValue: 'es'}]");
        exec("FirebaseAnalyticsLogEvent", "[{eventName: 'app_open'}]");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged.add(item.msg);
        // Five calls after init give five entries in call order: screen first at index 1, then
        // user id, user property and the event without params.
        assertEquals(5, logged.size());
        assertTrue(logged.get(0).startsWith("logEvent tour_view"));
        assertTrue(logged.get(0).contains("tour=Arica"));
        assertTrue(logged.get(0).contains("days=3"));
        assertTrue(logged.get(1).contains("Home"));
        assertEquals("setUserId u1", logged.get(2));
        assertEquals("setUserProperty lang=es", logged.get(3));
        // With no eventParams the entry is exactly the event name, with no parameter text after
        // it.
        assertEquals("logEvent app_open", logged.get(4));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // False here is what makes Cordova answer the JavaScript call as an invalid action.
        assertFalse(exec("Unknown", "[]").valid);
    }
}
