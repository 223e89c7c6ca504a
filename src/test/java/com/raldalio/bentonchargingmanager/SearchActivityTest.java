/*
 * Tests the search screen from launch to login against Charger objects that advertise and answer
 * the app's connection. The static helpers openSearch and tapCharger walk from home to this screen
 * and through a search and a tap, and the service and control tests reuse them. Accepted passwords
 * are read back as the JSON under pw_array, so each test checks both what the charger received and
 * what was kept for its address.
 */
package com.raldalio.bentonchargingmanager;

import static com.raldalio.bentonchargingmanager.MainActivityTest.prefs;
import static com.raldalio.bentonchargingmanager.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import charger.Charger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The one charger address that every screen test connects to.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    /** From the home screen to the search screen, whose location prompt is still open. */
    static SearchActivity openSearch() throws Exception {
        // The service is bound only once the prompt is answered, so callers run
        // Host.answerPermissions before searching.
        Host.launch(MainActivity.class).findViewById(R.id.btn_model).performClick();
        return (SearchActivity) Host.follow();
    }

    /** Searches with the location granted, the charger in reach, and taps it once it is listed. */
    static SearchActivity tapCharger(Charger charger) throws Exception {
        SearchActivity search = openSearch();
        Host.answerPermissions(true);
        search.findViewById(R.id.btn_search).performClick();
        // The advertisement comes after the click, inside the 5000 ms scan, and the list appears
        // only when that time is up.
        charger.advertise();
        Host.idle(5000);
        // Row 0 is the charger, since only one charger with the expected name is in reach.
        shadowOf((ListView) search.findViewById(R.id.list_SearchView)).performItemClick(0);
        // 1000 ms lets the connection and the login exchange finish before the caller checks
        // dialogs or follows.
        Host.idle(1000);
        return search;
    }

    static String storedPasswords() {
        // An empty string means nothing was ever stored, while "[]" is a list that was emptied.
        return prefs().getString("pw_array", "");
    }

    private static AlertDialog dialog(String title) {
        // Fails unless the latest dialog is still showing with exactly this title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void type(AlertDialog dialog, String password) {
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms lets the charger's answer to the typed password arrive.
        Host.idle(100);
    }

    @Test
    public void opensInTheStoredLanguageOnAnyHeightAndBindsTheService() throws Exception {
        // All three heights give a 20-pixel label for language 10, while English, below, gets a
        // larger one.
        for (String height : new String[]{"h470dp", "h580dp", "h700dp"}) {
            RuntimeEnvironment.setQualifiers(height);
            prefs().edit().putInt("Lang_ID", 10).commit();
            SearchActivity search = openSearch();
            assertEquals("Выбрать зарядное устройство", text(search, R.id.txt_select_charger));
            assertEquals(20f, ((TextView) search.findViewById(R.id.txt_select_charger)).getTextSize(), 0.1f);
            assertEquals("Поиск", text(search, R.id.btn_search));
        }
        prefs().edit().putInt("Lang_ID", 0).commit();
        SearchActivity search = openSearch();
        assertTrue(((TextView) search.findViewById(R.id.txt_select_charger)).getTextSize() > 20f);
        assertTrue(Arrays.asList(shadowOf(search).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // No service is bound before the prompt is answered.
        assertNull(MyApplication.getBluetoothService());

        Host.answerPermissions(true);

        // Granting starts BluetoothLeService and makes the screen its listener.
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(search.getApplication()).getNextStartedService().getComponent().getClassName());
        assertSame(search, MyApplication.getBluetoothService().mlistener);
    }

    @Test
    public void asksToSwitchBluetoothOnWhenItIsOff() throws Exception {
        // With the adapter switched off, granting location leads to the system's enable request.
        shadowOf(Host.adapter()).setEnabled(false);
        SearchActivity search = openSearch();
        Host.answerPermissions(true);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivity().getAction());
    }

    @Test
    public void finishesWithoutBluetoothLe() throws Exception {
        // Without the BLE feature, the screen finishes during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        assertTrue(openSearch().isFinishing());
    }

    @Test
    public void searchListsEachChargerOnceAndSkipsOtherAdvertisers() throws Exception {
        Charger charger = new Charger(ADDRESS, Charger.NAME, "1111000000");
        Charger other = new Charger("00:11:22:33:44:66", "OTHERDEV1", null);
        SearchActivity search = openSearch();
        Host.answerPermissions(true);
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("Searching...", text(search, R.id.btn_search));
        // The charger advertises twice and another device once, yet the list must hold just one
        // row, for the charger.
        charger.advertise();
        other.advertise();
        charger.advertise();
        // At 4900 ms the scan is still running and the list is hidden; the last 100 ms ends it.
        Host.idle(4900);
        ListView list = search.findViewById(R.id.list_SearchView);
        assertFalse(list.isShown());

        Host.idle(100);

        assertTrue(list.isShown());
        assertEquals(1, list.getChildCount());
        assertEquals(Arrays.asList(Host.adapter().getRemoteDevice(ADDRESS)), SearchActivity.mLeDevices);
        assertEquals("Search Again", text(search, R.id.btn_search));
        // The scan callback is removed when the time is up.
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithNoChargerInReachShowsNoDevice() throws Exception {
        SearchActivity search = openSearch();
        Host.answerPermissions(true);
        search.findViewById(R.id.btn_search).performClick();
        Host.idle(5000);

        assertTrue(search.findViewById(R.id.txt_no_device).isShown());
        assertEquals("No Device", text(search, R.id.txt_no_device));
        assertEquals("Search Again", text(search, R.id.btn_search));
    }

    @Test
    public void searchWithoutLocationShowsThePermissionDialog() throws Exception {
        SearchActivity search = openSearch();
        // With location denied, the search button shows the permission dialog instead of starting
        // a scan.
        Host.answerPermissions(false);
        search.findViewById(R.id.btn_search).performClick();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tapLogsInWithTheDefaultPasswordAndOpensControl() throws Exception {
        SearchActivity search = tapCharger(new Charger(ADDRESS, Charger.NAME, "1111000000"));

        assertEquals("Connecting", text(search, R.id.btn_search));
        // A charger that holds the default password is logged in without a prompt, and that
        // password is stored for its address.
        assertEquals("[{\"address\":\"" + ADDRESS + "\",\"password\":\"1111000000\"}]", storedPasswords());
        assertTrue(Host.follow() instanceof ControlActivity);
    }

    @Test
    public void refusedStoredPasswordIsDroppedAndATypedOneIsKept() throws Exception {
        // A stored password that the charger refuses is removed before the screen asks for
        // another.
        prefs().edit().putString("pw_array", "[{\"address\":\"" + ADDRESS + "\",\"password\":\"9999000000\"}]").commit();
        Charger charger = new Charger(ADDRESS, Charger.NAME, "2222000000");
        tapCharger(charger);
        assertEquals("[]", storedPasswords());

        // Typed past 10 characters, the field keeps the first 10.
        type(dialog("Enter Password"), "22220000009");

        // Of the 11 characters typed, the first 10 match the charger and are stored.
        assertEquals("[{\"address\":\"" + ADDRESS + "\",\"password\":\"2222000000\"}]", storedPasswords());
        assertTrue(Host.follow() instanceof ControlActivity);
    }

    @Test
    public void wrongTypedPasswordWithNoneStoredDisconnects() throws Exception {
        Charger charger = new Charger(ADDRESS, Charger.NAME, "2222000000");
        SearchActivity search = tapCharger(charger);

        // A wrong password with none stored leads to Incorrect Password, a disconnect and Search
        // Again.
        type(dialog("Enter Password"), "3333");

        dialog("Incorrect Password");
        assertEquals("Search Again", text(search, R.id.btn_search));
        assertFalse(charger.connected());
        assertEquals("[]", storedPasswords());
    }

    @Test
    public void linkLostBeforeLoginOffersSearchAgain() throws Exception {
        // With no password set on the charger, the login asks for a new one.
        Charger charger = new Charger(ADDRESS, Charger.NAME, null);
        SearchActivity search = tapCharger(charger);
        // The link drops while the charger is still waiting for a password.
        charger.dropLink();
        Host.idle(100);

        assertTrue(search.findViewById(R.id.btn_search).isEnabled());
        assertEquals("Search Again", text(search, R.id.btn_search));
    }

    @Test
    public void resetChargerGetsTheTypedPasswordPadded() throws Exception {
        Charger charger = new Charger(ADDRESS, Charger.NAME, null);
        tapCharger(charger);

        type(dialog("Password Initialization"), "abc");

        // abc is padded with seven zeros to ten characters, giving abc0000000, which the charger
        // keeps and the screen stores.
        assertEquals("abc0000000", charger.password);
        assertEquals("[{\"address\":\"" + ADDRESS + "\",\"password\":\"abc0000000\"}]", storedPasswords());
        assertTrue(Host.follow() instanceof ControlActivity);
    }

    @Test
    public void afterPasswordDialogSendsTheDefaultOrShowsIncorrect() throws Exception {
        Charger charger = new Charger(ADDRESS, Charger.NAME, null);
        SearchActivity search = tapCharger(charger);

        // Choice 0 sends the default password 1111000000 to the charger.
        search.afterPasswordDialog(0);
        Host.idle(100);
        assertEquals("1111000000", charger.password);

        // Choice 2 shows Incorrect Password instead.
        search.afterPasswordDialog(2);
        dialog("Incorrect Password");
    }
}
