/*
 * Bridges JavaScript calls from a Cordova WebView to Android device features and Firebase
 * services. execute matches an action name and hands the callback context to a private helper,
 * which replies through it either at once or, for Firebase tasks, from a completion listener.
 * Static fields hold the Cordova interface, the WebView and the message callback, so the nested
 * FCMMessagingService, which Android creates apart from any plugin instance, can reach the
 * activity and the JavaScript listener. initialize must have run, and FCMOnMessage must have been
 * called, before an incoming notification can reach JavaScript; battery and analytics actions
 * likewise depend on BatteryInit and FirebaseAnalyticsInit having been called first.
 */
package cl.amn.amnplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Array;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase-Cordova-Plugin
 */
public class AmnPlugin extends CordovaPlugin {
	
    /**
     * Static so that FCMMessagingService, which has no plugin instance, can post to the activity;
     * set by initialize and replaced by any later initialize call.
     */
    protected static CordovaInterface sCordova;
    protected static CordovaWebView sWebView;
    /**
     * Holds the callback from the most recent FCMOnMessage call; a later registration replaces the
     * earlier one, and it stays null until the first.
     */
    protected static CallbackContext callbackContextOnMessage;
    
	/**
	 * Null until FirebaseAnalyticsInit runs; each analytics helper checks it and does nothing with
	 * the analytics call while it is null.
	 */
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Snapshot captured by BatteryInit; later battery changes do not update it, so BatteryInfo
	 * reports values as of the most recent BatteryInit.
	 */
	private Intent batteryStatus;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)   {
		// Only stores references; Firebase and battery state are set up by their own init actions.
		sCordova = cordova;
    	sWebView = webView;
	}

    /**
     * Executes the request.
     *
     * This method is called from the WebView thread. To do a non-trivial amount
     * of
     * work, use:
     * cordova.getThreadPool().execute(runnable);
     *
     * To run on the UI thread, use:
     * cordova.getActivity().runOnUiThread(runnable);
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into
     *                        JavaScript.
     * @return Whether the action was valid.
     */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Actions are matched by exact, case-sensitive name, and each handled branch returns true
		// even when its helper replies later from an asynchronous task.
		if (action.equals("LaunchCalculator")) {
			LaunchCalculator(callbackContext);
			return true;
		} else if(action.equals("BatteryInit")){
			BatteryInit(callbackContext);
			return true;
		} else if(action.equals("BatteryInfo")){
			BatteryInfo(callbackContext);
			return true;
		} else if(action.equals("StartLockTask")){
			StartLockTask(callbackContext);
			return true;
		} else if(action.equals("StopLockTask")){
			StopLockTask(callbackContext);
			return true;
		} else if(action.equals("StopBarcodeScanner")){
			StopBarcodeScanner(callbackContext);
			return true;
		} else if(action.equals("OpenSystemSettings")){
			OpenSystemSettings(callbackContext);
			return true;
		} else if(action.equals("ChooseLauncher")){
			ChooseLauncher(callbackContext);
			return true;
		} else if(action.equals("CancelAllLocalNotifications")){
			CancelAllLocalNotifications(callbackContext);
			return true;
		} else if(action.equals("FCMRegisterForRemoteNotifications")){
			FCMRegisterForRemoteNotifications(callbackContext);
			return true;
		} else if(action.equals("FCMHasPermissionForRemoteNotifications")){
			FCMHasPermissionForRemoteNotifications(callbackContext);
			return true;
		} else if(action.equals("FCMGetRegistrationToken")){
			FCMGetRegistrationToken(callbackContext);
			return true;
		} else if(action.equals("FCMSubscribeToTopic")){
			// Topic actions expect args[0] to be an object; optString yields an empty string when
			// the topic key is absent.
			FCMSubscribeToTopic(args.optJSONObject(0).optString("topic"),callbackContext);
			return true;
		} else if(action.equals("FCMUnsubscribeFromTopic")){
			FCMUnsubscribeFromTopic(args.optJSONObject(0).optString("topic"),callbackContext);
			return true;
		} else if(action.equals("FCMOnMessage")){
			FCMOnMessage(callbackContext);
			return true;
		} else if(action.equals("GetBundleData")){
			GetBundleData(callbackContext);
			return true;
		} else if(action.equals("FirebaseAnalyticsInit")){
			FirebaseAnalyticsInit(callbackContext);
			return true;
		} else if(action.equals("FirebaseAnalyticsLogEvent")){
			// eventParams may be absent; optJSONObject then gives null, which
			// FirebaseAnalyticsLogEvent treats as an empty parameter set.
			JSONObject option = args.optJSONObject(0);
			FirebaseAnalyticsLogEvent(option.optString("eventName"),option.optJSONObject("eventParams"),callbackContext);
			return true;
		} else if(action.equals("FirebaseAnalyticsTrackScreen")){
			FirebaseAnalyticsTrackScreen(args.optJSONObject(0).optString("screenName"));
			return true;
		} else if(action.equals("FirebaseAnalyticsSetUserId")){
			FirebaseAnalyticsSetUserId(args.optJSONObject(0).optString("userId"));
			return true;
		} else if(action.equals("FirebaseAnalyticsSetUserProperty")){
			JSONObject option = args.optJSONObject(0);
			FirebaseAnalyticsSetUserProperty(option.optString("propertyKey"),option.optString("propertyValue"));
			return true;
		}
		// False tells Cordova the action name was not recognised.
		return false;
	}

    /**
     * Calls the calculator com.sec.android.app.popupcalculator
     */
    private void LaunchCalculator(CallbackContext callbackContext) {
        Intent calculator = new Intent();
        // Targets one fixed activity by explicit package and class name, so it resolves only where
        // that package is installed; elsewhere starting it throws ActivityNotFoundException.
        calculator.setClassName("com.sec.android.app.popupcalculator", "com.sec.android.app.popupcalculator.Calculator");
        // Passing the plugin routes any result back to this plugin's onActivityResult with request
        // code 0.
        this.cordova.startActivityForResult(this, calculator, 0);
    }

	/**
     * Init device battery status
     */
	private void BatteryInit(CallbackContext callbackContext) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing; the call just returns the current sticky
		// ACTION_BATTERY_CHANGED intent, or null if none has been sent.
		batteryStatus = cordova.getActivity().getApplicationContext().registerReceiver(null, ifilter);
		callbackContext.success();
	}

	/**
     * Wrapper to expose device battery status to javascript
     */
	private void BatteryInfo(CallbackContext callbackContext) throws JSONException {
		// Each reading falls back to -1 when BatteryInit has not run or an extra is missing, and
		// charging is then false.
		int status = batteryStatus != null?batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1):-1;
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
							status == BatteryManager.BATTERY_STATUS_FULL;

		int level = batteryStatus != null?batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1):-1;
		int scale = batteryStatus != null?batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1):-1;
		// The level is a fraction of the scale, not a percentage: level 45 with scale 100 gives
		// 0.45. Without a snapshot the level is reported as 0.
		float batteryPct = batteryStatus != null? level / (float)scale:0;

		JSONObject data = new JSONObject();
		data.put("charging", charging);
		data.put("level", batteryPct);
		callbackContext.success(data);
	}

	/**
     * Calls to LOCK_TASK_MODE
     */
	private void StartLockTask(CallbackContext callbackContext) {
		// Lock task mode exists from API 21; on older versions the call is skipped but success is
		// still sent.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			cordova.getActivity().startLockTask(); 
		}
		callbackContext.success();
	}

	/**
     * Stop LOCK_TASK_MODE
     */
	private void StopLockTask(CallbackContext callbackContext) {
		// Same API 21 guard as StartLockTask, with success sent either way.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			cordova.getActivity().stopLockTask(); 
		}
		callbackContext.success();
	}

	/**
     * Stop barcode-scanner.
     */
	 private void StopBarcodeScanner(CallbackContext callbackContext) {
		// Broadcast a stop request to the scanner
		Intent intent = new Intent("barcode-scanner-stop");
		// A local broadcast reaches only receivers registered inside this app process for the
		// barcode-scanner-stop action.
		LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
	 }

	/**
     * calls Settings Activity
     */
	 private void OpenSystemSettings(CallbackContext callbackContext) {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// Started from the activity itself rather than through cordova, so any result is not
		// routed back to this plugin.
		cordova.getActivity().startActivityForResult(intent, 0);
	 }

	/**
	 * Launch Android Launcher Selector
	 */
	private void ChooseLauncher(CallbackContext callbackContext) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		// HOME together with DEFAULT matches installed launchers, and wrapping the intent in a
		// chooser makes the user pick one instead of going straight to the current default.
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.addCategory(Intent.CATEGORY_DEFAULT);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().startActivity(Intent.createChooser(startMain, "Seleccione Home App"));
		callbackContext.success();
	}

	/**
     * Cancel all local physical device notifications
     */
	 private void CancelAllLocalNotifications(CallbackContext callbackContext) {
		// cancelAll removes only notifications this app has posted.
		NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	 }

    /**
     * Reports permission to deliver push notifications as granted.
     */
    private void FCMRegisterForRemoteNotifications(CallbackContext callbackContext) {
		try {
		 //TODO: USER PERMISSION
		 JSONObject result = new JSONObject();
		 // The answer is constant and no prompt is shown; the actual notification setting is read
		 // only by FCMHasPermissionForRemoteNotifications.
		 result.put("granted",true);
		 callbackContext.success(result);
		} catch (Exception e) {
		 callbackContext.error(e.getMessage());
		}
   }

    /**
     * Checks for permission to deliver push notifications.
     */
    private void FCMHasPermissionForRemoteNotifications(CallbackContext callbackContext) {
		try {
        boolean isEnabled = NotificationManagerCompat.from(this.cordova.getActivity()).areNotificationsEnabled();
		JSONObject result = new JSONObject();
        result.put("isEnabled", isEnabled);
        callbackContext.success(result);
		} catch (Exception e) {
        callbackContext.error(e.getMessage());
		}
   }

    /**
     * Returns the current device token.
     */
	private void FCMGetRegistrationToken(final CallbackContext callbackContext) {
		// Asynchronous: execute has already returned true, and the JavaScript callback fires only
		// when the task completes, with the token string on success.
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(@NonNull Task<InstanceIdResult> task) {
					if (!task.isSuccessful()) {
						callbackContext.error("getInstanceId failed");
						return;
					}
					// Get new Instance ID token
					String token = task.getResult().getToken();
					callbackContext.success(token);
				}
			});
   }
    
	/**
	 * Subscribes to new topic to push notifications.
	 *
	 */
	private void FCMSubscribeToTopic(String topic, final CallbackContext callbackContext) {
		FirebaseMessaging.getInstance().subscribeToTopic(topic)
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					// The error text is fixed; the task's exception detail is not passed to
					// JavaScript.
					if (!task.isSuccessful()) {
						callbackContext.error("subscribeToTopic failed");
						return;
					}
					callbackContext.success();
				}
			});
	}
    
	/**
	 * Unsubscribes from any push notifications on a specific topic.
	 *
	 */
	private void FCMUnsubscribeFromTopic(String topic, final CallbackContext callbackContext) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if (!task.isSuccessful()) {
						callbackContext.error("unsubscribeFromTopic  failed");
						return;
					}
					callbackContext.success();
				}
			});
	}

    private void FCMOnMessage(CallbackContext callbackContext) {
        // Only stored, with no immediate reply, so the JavaScript side keeps waiting until a
        // notification arrives through FCMMessagingService.
        callbackContextOnMessage = callbackContext;
    }

	/**
	 * Get Firebase Analytics instance
	 */
	private void FirebaseAnalyticsInit(CallbackContext callbackContext) {
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
		callbackContext.success();
	}

	/**
	 * Log Firebase Analytics Event
	 */
	private void FirebaseAnalyticsLogEvent(String eventName, JSONObject eventParams, CallbackContext callbackContext) {
		Bundle bundle = new Bundle();
		// names() is null for an empty object as well as for absent params, so both cases log the
		// event with an empty bundle.
		JSONArray names = eventParams != null ? eventParams.names() : null;
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				try {
					String key = names.getString(i);
					// Values are stored as strings because getString coerces non-strings, so
					// {"qty":3} becomes "3". An entry that fails is skipped without being
					// reported.
					bundle.putString(key, eventParams.getString(key));
				} catch (Exception e) {
				}
			}
		}
        // Without FirebaseAnalyticsInit the event is dropped, yet success is still reported.
        if (firebaseAnalytics != null) this.firebaseAnalytics.logEvent(eventName, bundle);   
		callbackContext.success();
	}

	/**
	 * Track Firebase Analytics Screen View
	 */
	private void FirebaseAnalyticsTrackScreen(final String screenName) {
		// setCurrentScreen has to run on the main thread, while execute runs on the WebView
		// thread.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(firebaseAnalytics != null)firebaseAnalytics.setCurrentScreen(cordova.getActivity(), screenName, null);
			}
		});
	}

	/**
	 * Set Firebase Analytics userId
	 */
	private void FirebaseAnalyticsSetUserId(String userId) {
        if (firebaseAnalytics != null) this.firebaseAnalytics.setUserId(userId);   
	}

	/**
	 * Set Firebase Analytics setting new property from propertyValue
	 */
	private void FirebaseAnalyticsSetUserProperty(String propertyKey, String propertyValue) {
		if (firebaseAnalytics != null) this.firebaseAnalytics.setUserProperty(propertyKey, propertyValue);   
	}

	/**
     * Get Android BundleData from Activity
     */
    private void GetBundleData(CallbackContext callbackContext){
		// Reads the intent that started the activity, or the one last set on it, so launch extras
		// can reach JavaScript.
		Intent intent = cordova.getActivity().getIntent();
		JSONObject obj = new JSONObject();

		try {
			// org.json drops a key whose value is null, so absent fields such as type or data do
			// not appear in the result.
			obj.put("type",intent.getType());
			// An intent without extras gives a null bundle, which toJsonObject turns into null, so
			// extras is left out.
			obj.put("extras",toJsonObject(intent.getExtras()));
			obj.put("action",intent.getAction());
			obj.put("categories",intent.getCategories());
			obj.put("flags",intent.getFlags());
			obj.put("component",intent.getComponent());
			obj.put("data",intent.getData());
			obj.put("package", intent.getPackage());
			
			callbackContext.success(obj);
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
     * Converts a Bundle into a JSONObject.
     */
	private static JSONObject toJsonObject(Bundle bundle) {
        try {
            // The cast holds because a Bundle always takes the JSONObject branch; a null bundle
            // yields null.
            return (JSONObject) toJsonValue(bundle);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so a conversion failure passes
            // GetBundleData's JSONException catch and propagates out of execute.
            throw new IllegalArgumentException("Cannot convert bundle to JSON: " + e.getMessage(), e);
        }
    }

	/**
     * Converts a Bundle, array or plain value into its JSON form.
     */
    private static Object toJsonValue(final Object value) throws JSONException {
        if (value == null) {
            return null;
        } else if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject result = new JSONObject();
            // Nested bundles recurse into nested objects: a bundle holding bundle {"a":1} under
            // "inner" becomes {"inner":{"a":1}}.
            for (String key : bundle.keySet()) {
                result.put(key, toJsonValue(bundle.get(key)));
            }
            return result;
        } else if (value.getClass().isArray()) {
            JSONArray result = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                result.put(i, toJsonValue(Array.get(value, i)));
            }
            return result;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double) {
            // Only these five types pass through unchanged as JSON values.
            return value;
        }
        // Anything else, such as a Float, Short or Parcelable, falls back to its string form: 1.5f
        // becomes "1.5".
        return String.valueOf(value);
	}

    /**
     * Event Listener Firebase
     */
    public static class FCMMessagingService extends FirebaseMessagingService {
        /**
         * Only messages with a notification part reach JavaScript; data-only messages are logged
         * and otherwise ignored.
         */
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            // Log data to Log Cat
			Log.d("FCMSERVICE","From: " + remoteMessage.getFrom());

			if (remoteMessage.getNotification() != null) {
				RemoteMessage.Notification n = remoteMessage.getNotification();
				String title = n.getTitle();
				String body = n.getBody();
				
				final JSONObject obj = new JSONObject();
				try {
					obj.put("title",title);
					obj.put("body",body);
					// payload appears only when the data map is non-empty, and its values are
					// strings.
					if (remoteMessage.getData().size() > 0) obj.put("payload",new JSONObject(remoteMessage.getData()));

				} catch (JSONException e) {
					// A JSON error is only logged; the possibly partial object is still delivered.
					Log.e("FCMSERVICE",e.getMessage());
				}
				Log.d("FCMSERVICE", "Title: "+title+"; Body: "+body);
				// Relies on sCordova having been set by initialize; delivery is posted to the
				// activity's UI thread.
				sCordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Nothing is sent when FCMOnMessage has not registered a callback. The result
						// keeps the callback, so the listener receives every later message too.
						PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
						result.setKeepCallback(true);
						if (callbackContextOnMessage != null) callbackContextOnMessage.sendPluginResult(result);
					}
				});
			}
        }
    }
}
