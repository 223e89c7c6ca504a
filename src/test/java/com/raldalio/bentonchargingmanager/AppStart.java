/*
 * Boots the simulated phone and builds MainActivity through its whole lifecycle. It then prints
 * the activity's class name and one line for each visible text or image leaf in its content view.
 */
package com.raldalio.bentonchargingmanager;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, no test: the host launches MainActivity, the manifest's launcher, and this prints
 * what its screen shows. Run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.boot();
        MainActivity activity = Host.launch(MainActivity.class);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Skipping a hidden group skips its whole subtree, because isShown also checks every
        // ancestor.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        // getResourceEntryName throws for a view with no id, so every visible leaf on the screen
        // needs one.
        String name = view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + name + ": image " + view.getResources().getResourceEntryName(image));
        }
    }
}
