package com.raldalio.bentonchargingmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part, which Android does and Robolectric leaves to its caller: the start and the
 * tests share it.
 */
final class Host {
    private static ActivityController<? extends Activity> current;

    private Host() {
    }

    /**
     * A phone with Bluetooth LE, switched on, and the app in a new process, whose bindService is
     * answered with the real BluetoothLeService.
     */
    static void boot() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        // A new process starts with MyApplication's static fields empty; Robolectric keeps them.
        for (String name : new String[]{"mBluetoothLeService", "serviceListener"}) {
            Field field = MyApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    static <T extends Activity> T launch(Class<T> type) {
        current = Robolectric.buildActivity(type).setup();
        return type.cast(current.get());
    }

    /**
     * Builds the activity that the screen started from its intent, leaving the screen paused first.
     */
    static Activity follow() throws ClassNotFoundException {
        idle(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        current.pause();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup();
        return current.get();
    }

    /**
     * Answers the screen's permission prompt, which pauses it while it shows.
     */
    static void answerPermissions(boolean grant) {
        Activity activity = current.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        current.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        current.resume();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
