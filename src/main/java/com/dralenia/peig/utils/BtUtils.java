/*
 * Keeps a process-wide list of nearby Bluetooth devices by running classic discovery on a
 * repeating cycle, plus a timed LE scan where the device supports Bluetooth LE. register()
 * attaches the broadcast receiver and LE callbacks. scheduleDiscovery() posts a run on the
 * main-looper handler, and InvokeTask then starts discovery off the main thread. The receiver
 * collects found devices into devices, copies them to bufferDevices when discovery finishes,
 * notifies registered callbacks and schedules the next run. getDevices() and checkDevice() read
 * the two lists, and unregister() pauses the cycle until the next register().
 */
package com.dralenia.peig.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dralenia.common.log.Log;
import com.dralenia.peig.env.PeigUserWorkflowHtmlAndroid;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.util.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public final class BtUtils {

	private static final String LOG_TAG = "BtUtils";
	private static final boolean logEnable = false;

	private static Context sContext;

	private static final boolean allowAllDevices = true;
	private static final boolean allowOnlyPaired = false;

	private static final long uptimeCheck = 10 * 1000l; // 10 sec
	/**
	 * Delay in milliseconds after an LE scan starts before scheduleStopLEScan stops it.
	 */
	private static final long uptimeStopScan = 20 * 1000l; // 20 sec
	/**
	 * Base delay in milliseconds between discovery runs, read once from the local security profile
	 * when the class loads; it is added to SystemClock.uptimeMillis() for every scheduled run.
	 */
	private static final long uptime = new PeigLocalSecurityProfile().getCacheBluetoothInterval();
	/**
	 * Bound to the main looper, so every posted Runnable runs on the UI thread whichever thread
	 * posted it.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Tag for posted discovery runs, so scheduleDiscovery can cancel a pending run without
	 * touching the LE stop run, which is posted untagged.
	 */
	private static final Object discoveryToken = new Object();
	/**
	 * Set once a cycle is scheduled; unregister copies it into discoveryPaused, so the next
	 * register restarts the cycle only if one was running.
	 */
	private static volatile boolean discoveryActive = false;
	private static volatile boolean discoveryPaused = false;

	/**
	 * Called with each device the receiver adds; the receiver is registered without a handler, so
	 * this runs on the main thread.
	 */
	public interface NotifyCallback {
		public void notifyCallback(BluetoothDevice device);
	}

	private static BTLECallbackWrapper wrapper = null;

	/**
	 * Keyed by the callback's class name, so one callback per class is kept: a second instance of
	 * the same class replaces the first, and unregistering any instance of that class removes
	 * whichever one is stored.
	 */
	private static Map<String, NotifyCallback> callbackList = new HashMap<String, NotifyCallback>();

	public static void registerNotifyCallback(NotifyCallback callback) {
		String name = callback.getClass().getName();
		callbackList.put(name, callback);
	}

	public static void unregisterNotifyCallback(NotifyCallback callback) {
		String name = callback.getClass().getName();
		callbackList.remove(name);
	}

	/* bt-device and utils */
	// ----------------------------------------------------
	private static volatile List<BluetoothDevice> devices;
	/**
	 * Snapshot of devices from the last finished discovery; getDevices prefers it, so readers get
	 * a complete list while a new discovery refills devices.
	 */
	private static List<BluetoothDevice> bufferDevices;

	/**
	 * Found or ACL-connected devices are added once per address, a discovery start resets the live
	 * list, and a discovery finish snapshots the list and schedules the next run.
	 */
	private static final BroadcastReceiver bReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ((BluetoothDevice.ACTION_FOUND.equals(action))
					|| (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))) {

				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// begin - verify device
				device.fetchUuidsWithSdp();
				device.getUuids();
				// end - verify device

				try {
					// devices may still be null if a device broadcast arrives before any
					// discovery-start broadcast. A known address ends handling here, so callbacks
					// fire once per address per discovery; any exception in this check is ignored
					// and the device is treated as new.
					if (devices == null)
						devices = new ArrayList<BluetoothDevice>();
					for (BluetoothDevice d : devices)
						if (d.getAddress().equals(device.getAddress()))
							return;
				} catch (Exception e) {
				}

				// isDevicePaired returns true for every device, so each new address is added and
				// announced.
				if (isDevicePaired(device)) {
					addBluetoothDevice(device);

					// THEN - notify all callbacks
					// -> onFound: <device>
					for (NotifyCallback n : callbackList.values()) {
						n.notifyCallback(device);
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				// bufferDevices keeps the previous result until this discovery finishes.
				devices = new ArrayList<BluetoothDevice>();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Both fields now share one list object. devices is only ever replaced, never
				// changed in place, so this snapshot stays fixed when the next discovery swaps in
				// a new list.
				bufferDevices = devices;
				// InvokeTask already posted a run three intervals out; this one-interval post
				// replaces it because both carry discoveryToken.
				scheduleDiscovery(uptime);
			}
		}

	};

	/**
	 * Rebuilds devices as a new address-keyed list, so each address appears at most once and the
	 * order follows HashMap, not discovery order. A stored entry is replaced only when it has no
	 * name and the new one has one. For example, stored A with a null name plus a new A named
	 * "Pad" keeps the new entry, while stored A already named "Pad" makes the method return
	 * unchanged. Synchronized so concurrent adds from the task and the GATT callback do not drop
	 * each other's entries.
	 */
	private synchronized static void addBluetoothDevice(BluetoothDevice device) {
		Map<String, BluetoothDevice> d = new HashMap<String, BluetoothDevice>();
		if (devices != null) {
			for (BluetoothDevice dd : devices) {
				d.put(dd.getAddress(), dd);
				// may changed from name (null) to name
				if (dd.getAddress().equals(device.getAddress())) {
					if ((dd.getName() == null) && (device.getName() != null))
						d.put(device.getAddress(), device);
					else
						return;
				}
			}
		}
		d.put(device.getAddress(), device);
		devices = new ArrayList<BluetoothDevice>(d.values());
	}

	private static boolean isDevicePaired(BluetoothDevice device) {
		return true;
	}

	/* Bluetooth utilities */
	// ----------------------------------------------------
	private static synchronized BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * True when the platform reports a default adapter; says nothing about whether Bluetooth is
	 * switched on.
	 */
	public static boolean isBluetoothAvailable() {
		BluetoothAdapter adapter = getAdapter();
		return (adapter != null);
	}

	/** register the Bluetooth Broadcaster */
	public static void register(Context context) {
		sContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		// ACL-connected devices are handled like found ones; connection-state broadcasts are
		// received, but no branch in the receiver acts on them.
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		context.registerReceiver(bReceiver, filter);

		// Each register on an LE-capable device builds a fresh wrapper bound to this context.
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			wrapper = new BTLECallbackWrapper();
			wrapper.init(context);
		}

		// Only a cycle that was running at the last unregister restarts here; a first register
		// starts nothing until scheduleDiscovery is called.
		if (discoveryPaused) {
			discoveryPaused = false;
			scheduleDiscovery();
		}
	}

	/**
	 * Must follow register with the same context, since unregisterReceiver throws for a receiver
	 * that is not registered. Clearing all handler messages also drops any pending LE stop, so the
	 * LE scan is stopped directly below.
	 */
	public static void unregister(Context context) {
		context.unregisterReceiver(bReceiver);
		discoveryPaused = discoveryActive;
		handler.removeCallbacksAndMessages(null);
		if ((wrapper != null) && (wrapper.support()))
			getAdapter().stopLeScan(
					(LeScanCallback) wrapper.getBTLECallback());
		sContext = null;
	}

	// startup ... cycle is implemented
	public static void scheduleDiscovery() {
		// Public entry point: the first run comes after one interval, and after that the cycle
		// keeps itself going through InvokeTask and the discovery-finished broadcast.
		scheduleDiscovery(uptime);
	}

	// startup to wake-up on specific time
	private static void scheduleDiscovery(long uptime) {
		// While paused (after unregister, before register) nothing is posted, and this is what
		// halts the self-repeating cycle.
		if (discoveryPaused)
			return;
		discoveryActive = true;
		// postAtTime uses the uptimeMillis clock, which does not advance in deep sleep, so the
		// real delay can stretch while the device sleeps.
		final long resume = SystemClock.uptimeMillis() + uptime;
		// Keeps at most one discovery run pending.
		handler.removeCallbacksAndMessages(discoveryToken);
		handler.postAtTime(new Runnable() {

			@Override
			public void run() {
				Log.d(LOG_TAG, "    --> run discovering ...");
				InvokeTask task = new InvokeTask();

				// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing
				// behind them on the serial default executor.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(Void[]) null);
				} else {
					task.execute((Void[]) null);
				}
			}
		}, discoveryToken, resume);
	}

	/**
	 * Runs one cycle off the main thread. If classic discovery is idle, it adds bonded devices,
	 * starts discovery and a timed LE scan, and posts a fallback run. If discovery is already
	 * running it does nothing further, and the finished broadcast schedules the next run.
	 */
	private static class InvokeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			BluetoothAdapter adapter = getAdapter();

			// Any LE scan left from the previous cycle is stopped before a new one may start.
			if ((wrapper != null) && (wrapper.support()))
				getAdapter().stopLeScan(
						(LeScanCallback) wrapper.getBTLECallback());

			if (!adapter.isDiscovering()) {
				// ---- cache paired devices
				Set<BluetoothDevice> paired = adapter.getBondedDevices();
				for (BluetoothDevice d : paired) {
					addBluetoothDevice(d);
				}
				// ---- end: cache paired devices
				adapter.startDiscovery();

				if ((wrapper != null) && (wrapper.support())) {
					getAdapter().startLeScan(
							(LeScanCallback) wrapper.getBTLECallback());

					// then: wait + stop LE-search
					scheduleStopLEScan(uptimeStopScan);
				}

				// Fallback in case no discovery-finished broadcast arrives; for example, if the
				// profile gives 60000 ms this run is due in 180000 ms, unless a normal finish
				// replaces it with a 60000 ms run.
				scheduleDiscovery(uptime * 3);
			}

			return null;
		}

	}

	/**
	 * Posted without discoveryToken, so scheduleDiscovery never cancels it; only unregister
	 * removes it.
	 */
	private static void scheduleStopLEScan(long uptime) {
		final long resume = SystemClock.uptimeMillis() + uptime;
		handler.postAtTime(new Runnable() {

			@Override
			public void run() {
				if ((wrapper != null) && (wrapper.support()))
					getAdapter().stopLeScan(
							(LeScanCallback) wrapper.getBTLECallback());
			}
		}, resume);
	}

	/**
	 * Returns the stored list object itself: the last finished discovery once one exists,
	 * otherwise the live list. It is null before any device or discovery event.
	 */
	public static List<BluetoothDevice> getDevices() {
		if (bufferDevices != null)
			return bufferDevices;
		else
			return devices;
	}

	/* Briefly opens and closes an RFCOMM connection to the device */
	private static void verifyDeviceConnect(BluetoothDevice device) {

		// nameUUIDFromBytes derives a name-based UUID from the bytes of this text rather than
		// parsing the text as a UUID.
		UUID MY_UUID = UUID.nameUUIDFromBytes("00001101-0000-1000-8000-00805F9B34FB"
                .getBytes());
		final UUID uuid = MY_UUID;

		// Runs on its own thread because connect() blocks; a failed connect is ignored, and the
		// socket is still closed after about one second.
		new Thread(new Runnable() {

			@Override
			public void run() {
				BluetoothSocket s = null;
				try {
					s = device.createInsecureRfcommSocketToServiceRecord(uuid);
				} catch (IOException e) {
					return;
				}
				try {
					s.connect();
				} catch (IOException ex) {
				}

				try {
					CoreUtils.ThreadSleep(1 * 1000);
					s.close();
				} catch (IOException ex) {
				}
			}
		}).start();
	}

	/* Device Callbacks */
	@SuppressWarnings("deprecation")
	private static class BTLECallbackWrapper {

		private Context ctx;
		/**
		 * Both callbacks are kept as Object and created inside a try that catches Throwable, so if
		 * creating one fails its field stays null; support() reports whether the scan callback
		 * exists.
		 */
		private Object BTLECallback = null;
		private Object BTLEGattCallback = null;

		@TargetApi(value = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		protected void init(Context ctx) {
			this.ctx = ctx;
			try {
				// Every connection-state change records the device and then disconnects and
				// closes, so each LE result yields one short-lived GATT connection used only to
				// note the device.
				BTLEGattCallback = new BluetoothGattCallback() {

					@Override
					public void onConnectionStateChange(BluetoothGatt gatt,
							int status, int newState) {
						if (gatt.getDevice() != null) {
							if (isDevicePaired(gatt.getDevice())) {
								addBluetoothDevice(gatt.getDevice());
							}
						}
						// In the connected case this second add returns at once unless the name
						// has only just become known, because the address is already stored.
						switch (newState) {
						case BluetoothProfile.STATE_CONNECTED:
							if (gatt.getDevice() != null) {
								addBluetoothDevice(gatt.getDevice());
							}
							break;
						case BluetoothProfile.STATE_DISCONNECTED:
							break;
						default:
							break;
						}
						gatt.disconnect();
						gatt.close();
					}
				};

			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				// Each LE scan result opens a direct GATT connection (autoConnect false); the
				// device enters the list only when the GATT callback fires.
				BTLECallback = new BluetoothAdapter.LeScanCallback() {

					@TargetApi(value = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					@Override
					public void onLeScan(BluetoothDevice device, int rssi,
							byte[] scanRecord) {
						if (BTLECallback != null) {
							device.connectGatt(ctx, false,
									(BluetoothGattCallback) BTLEGattCallback);
						}
					}
				};
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		protected Object getBTLECallback() {
			return BTLECallback;
		}

		protected boolean support() {
			return (BTLECallback != null);
		}
	}

	/**
	 * Returns the address bytes of the first device whose address digest, from
	 * PeigUserWorkflowHtmlAndroid.doBase64Digest, equals the given string. It checks the last
	 * finished snapshot before the live list and returns null when neither list holds a match or
	 * both are null.
	 */
	public static byte[] checkDevice(String sha512) {
		if (bufferDevices != null) {
			for (BluetoothDevice d : bufferDevices)
				if (PeigUserWorkflowHtmlAndroid.doBase64Digest(d.getAddress().getBytes())
						.equals(sha512)) {
					return d.getAddress().getBytes();
				}
		}
		if (devices != null) {
			for (BluetoothDevice d : devices)
				if (PeigUserWorkflowHtmlAndroid.doBase64Digest(d.getAddress().getBytes())
						.equals(sha512)){
					return d.getAddress().getBytes();
				}
		}

		return null;
	}

}
