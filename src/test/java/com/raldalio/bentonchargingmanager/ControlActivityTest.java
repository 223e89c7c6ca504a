/*
 * Tests the control screen, reached through the home, search and login flow, against a Charger at
 * ADDRESS whose password 1111000000 is the one the login tries first. Each test advances the main
 * looper by fixed amounts, so the screen's timings are written here as idle durations: the start
 * screen is covered until 9000 ms, and each button tap locks the buttons for 1000 ms. The
 * assertions check both what the screen shows and what the charger recorded, its state and its
 * list of commands.
 */
package com.raldalio.bentonchargingmanager;

import static com.raldalio.bentonchargingmanager.MainActivityTest.image;
import static com.raldalio.bentonchargingmanager.MainActivityTest.prefs;
import static com.raldalio.bentonchargingmanager.MainActivityTest.text;
import static com.raldalio.bentonchargingmanager.SearchActivityTest.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import charger.Charger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private Charger charger;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // A new charger for each test. Tests set on, mode and step before open, so that the
        // start's queries report those values.
        charger = new Charger(ADDRESS, Charger.NAME, "1111000000");
    }

    /** Home, search, login: the control screen as the app opens it. */
    private ControlActivity open() throws Exception {
        // tapCharger ends with the login done, and follow builds the ControlActivity that the
        // search screen started.
        SearchActivityTest.tapCharger(charger);
        return (ControlActivity) Host.follow();
    }

    /** Opened, past the start's queries and the lock that their answers set. */
    private ControlActivity ready() throws Exception {
        ControlActivity control = open();
        // 10000 ms passes the 9000 ms point at which the cover hides.
        Host.idle(10000);
        return control;
    }

    private static boolean shown(ControlActivity control, int id) {
        return control.findViewById(id).isShown();
    }

    private byte[] lastCommand() {
        // Throws when no command has been sent yet, so call it only after a tap.
        return charger.commands.get(charger.commands.size() - 1);
    }

    /** Taps a button, which locks the buttons for 1 s. */
    private void tap(ControlActivity control, int id) {
        View button = control.findViewById(id);
        assertTrue(button.isEnabled());
        button.performClick();
        // Checks the lock from both sides: disabled 100 ms after the click and enabled again at
        // 1000 ms, so a lock that is longer or shorter fails here.
        Host.idle(100);
        assertFalse(button.isEnabled());
        Host.idle(900);
        assertTrue(button.isEnabled());
    }

    @Test
    public void opensInTheStoredLanguageAndShowsTheChargersAnswers() throws Exception {
        // Lang_ID 1 selects the labels checked just below, which show before any idle time.
        prefs().edit().putInt("Lang_ID", 1).commit();
        charger.on = true;
        charger.mode = 0x05;
        charger.step = 3;
        ControlActivity control = open();
        assertEquals("Spannung", text(control, R.id.lab_lab_voltage));
        assertEquals("Stufe", text(control, R.id.lab_lab_step));
        // At 8900 ms both notifications are on, but the cover and the spinner still show. The next
        // 100 ms hides them.
        Host.idle(8900);
        assertTrue(charger.notifying("fff4") && charger.notifying("fff6"));
        assertTrue(shown(control, R.id.img_gray_bg) && shown(control, R.id.marker_progress));

        Host.idle(100);

        assertFalse(shown(control, R.id.img_gray_bg) || shown(control, R.id.marker_progress));
        // Collects the first byte of each command sent so far, in order.
        List<Integer> queries = new ArrayList<>();
        for (byte[] command : charger.commands) {
            queries.add(command[0] & 0xFF);
        }
        // The start sends exactly these four queries, in this order, and nothing else.
        assertEquals(List.of(0x22, 0x24, 0x25, 0x23), queries);
        // The state set before open shows as the selected on/off, car and cold buttons, step 3 and
        // the mode label.
        assertEquals("btn_onoff_selected_brown", image(control, R.id.btn_onoff));
        assertEquals("btn_car_selected_brown", image(control, R.id.btn_car));
        assertEquals("btn_cold_selected_brown", image(control, R.id.btn_cold));
        assertEquals("btn_boost", image(control, R.id.btn_boost));
        assertFalse(shown(control, R.id.btn_motor));
        assertEquals("img_step3", image(control, R.id.img_step));
        assertEquals("3", text(control, R.id.lab_step));
        assertEquals("Hauptladung", text(control, R.id.lab_mode));
        assertFalse(shown(control, R.id.img_error));
    }

    @Test
    public void buttonsCommandTheChargerAndFollowItsReports() throws Exception {
        ControlActivity control = ready();

        tap(control, R.id.btn_onoff);
        // The tap's command is checked byte for byte, then the charger's state confirms it acted
        // on it.
        assertArrayEquals(new byte[]{(byte) 0xA5, 1, 0}, lastCommand());
        assertTrue(charger.on);
        assertEquals("btn_onoff_selected_brown", image(control, R.id.btn_onoff));

        // Mode taps move the charger through 0x00, 0x01 and 0x03. Choosing motor hides the car
        // button.
        tap(control, R.id.btn_motor);
        assertEquals(0x00, charger.mode);
        assertFalse(shown(control, R.id.btn_car));
        assertEquals("btn_motor_selected_brown_new", image(control, R.id.btn_motor));
        tap(control, R.id.btn_cold);
        assertEquals(0x01, charger.mode);
        tap(control, R.id.btn_boost);
        assertEquals(0x03, charger.mode);
        assertEquals("btn_boost_selected_brown", image(control, R.id.btn_boost));
        tap(control, R.id.btn_car);
        // Choosing car after boost sends 0x07 in the last byte, and the motor button then hides.
        assertArrayEquals(new byte[]{(byte) 0xA3, 1, 0x07}, lastCommand());
        assertFalse(shown(control, R.id.btn_motor));

        // Clicked directly, with no lock check. It brings back the car and motor choice and hides
        // cold and boost.
        control.findViewById(R.id.btn_back_mode).performClick();
        assertTrue(shown(control, R.id.btn_car) && shown(control, R.id.btn_motor));
        assertFalse(shown(control, R.id.btn_cold) || shown(control, R.id.btn_boost));

        tap(control, R.id.btn_onoff);
        assertFalse(charger.on);
        assertEquals("btn_onoff", image(control, R.id.btn_onoff));
    }

    @Test
    public void readingsAndErrorsShow() throws Exception {
        ControlActivity control = ready();
        charger.voltage = 126;
        charger.current = 1000;
        charger.percent = 75;
        // voltage 126 shows as 12.6V and current 1000 as 10.0A, so voltage counts tenths of a volt
        // and current hundredths of an amp.
        charger.sendReadings();
        Host.idle(100);
        assertEquals("12.6V", text(control, R.id.lab_voltage));
        assertEquals("10.0A", text(control, R.id.lab_current));
        assertEquals("75%", text(control, R.id.lab_percentage));
        assertTrue(shown(control, R.id.img_percentage));
        charger.percent = 0;
        // Zero percent still shows a label, 0%, so zero is treated as a value and not hidden.
        charger.sendReadings();
        Host.idle(100);
        assertEquals("0%", text(control, R.id.lab_percentage));

        // Error bits 0x06 give Dead Battery; below, 0x21 gives Reversed Polarity at Battery.
        charger.errorBits = 0x06;
        charger.report(0x22);
        Host.idle(100);
        assertTrue(shown(control, R.id.img_error));
        assertEquals("img_error_2222", image(control, R.id.img_error));
        assertEquals("Error", text(control, R.id.img_error_title));
        assertEquals("Dead Battery", text(control, R.id.img_error_message));
        charger.errorBits = 0x21;
        charger.report(0x22);
        Host.idle(100);
        assertEquals("Reversed Polarity at Battery", text(control, R.id.img_error_message));

        // With zero error bits, both the error image and its message hide.
        charger.errorBits = 0;
        charger.report(0x22);
        Host.idle(100);
        assertFalse(shown(control, R.id.img_error) || shown(control, R.id.img_error_message));
    }

    @Test
    public void backButtonDisconnectsAndReturnsHome() throws Exception {
        ControlActivity control = ready();
        // The system back press does not leave this screen; only btn_back does.
        control.onBackPressed();
        assertFalse(control.isFinishing());

        control.findViewById(R.id.btn_back).performClick();
        // The link drops immediately on the click, before any delay.
        assertFalse(charger.connected());
        Host.idle(1000);

        // A disconnect the app asks for shows no alert, unlike the link the charger drops in the
        // next test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent home = shadowOf(control).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP clears the screens above an existing MainActivity instead of stacking a new
        // one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void linkLostOnTheChargersSideAlertsAndReturnsHome() throws Exception {
        ControlActivity control = ready();
        // The charger ends the link from its own side.
        charger.dropLink();
        Host.idle(100);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth disconnected", shadowOf(alert).getTitle().toString());
        // Confirming the alert starts MainActivity, which follow then builds.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.follow() instanceof MainActivity);
    }
}
