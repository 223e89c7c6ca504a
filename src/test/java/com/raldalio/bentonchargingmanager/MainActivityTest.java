/*
 * Tests the home screen's language handling. The id stored under Lang_ID picks every label,
 * whether the title shows, and the drawables whose names end in that id. Also holds the prefs,
 * text and image helpers that the other screen tests import.
 */
package com.raldalio.bentonchargingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    static SharedPreferences prefs() {
        // The same preferences file holds Lang_ID and, for the search screen, pw_array.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Benton_Charger_Lang", Context.MODE_PRIVATE);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The name of the drawable that an image view shows. */
    static String image(android.app.Activity activity, int id) {
        // A drawable does not record its resource, so the id it was created from is read through
        // the shadow.
        int shown = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(shown);
    }

    @Test
    public void firstStartStoresEnglishAndHidesTheTitle() {
        // Nothing is stored before launch, so the -1 default in the check below would show if the
        // screen did not write a value.
        MainActivity activity = Host.launch(MainActivity.class);

        // A first start writes 0, which selects English labels and hides the title.
        assertEquals(0, prefs().getInt("Lang_ID", -1));
        assertEquals("ENGLISH", text(activity, R.id.txt_lang_main));
        assertEquals("LANGUAGE", text(activity, R.id.txt_btn_lang));
        assertFalse(activity.findViewById(R.id.txt_btcharger).isShown());
        // Drawable names end in the language id, here _0.
        assertEquals("btn_language2_0", image(activity, R.id.btn_language));
        assertEquals("btn_model_0", image(activity, R.id.btn_model));
    }

    @Test
    public void storedLanguageShowsItsNamesTitleAndImages() {
        // Lang_ID 3 gives the labels below, a visible title and the suffix _3.
        prefs().edit().putInt("Lang_ID", 3).commit();
        MainActivity activity = Host.launch(MainActivity.class);

        assertEquals("Español", text(activity, R.id.txt_lang_main));
        assertEquals("Idioma", text(activity, R.id.txt_btn_lang));
        assertTrue(activity.findViewById(R.id.txt_btcharger).isShown());
        assertEquals("Regulador de carga", text(activity, R.id.txt_btcharger));
        assertEquals("btn_language2_3", image(activity, R.id.btn_language));
        assertEquals("btn_model_3", image(activity, R.id.btn_model));
    }

    @Test
    public void pickedLanguageIsStoredAndRelabelsTheScreen() {
        prefs().edit().putInt("Lang_ID", 3).commit();
        MainActivity activity = Host.launch(MainActivity.class);
        // Opening the panel shows the gray cover, and btn_lang_select then shows the list.
        activity.findViewById(R.id.btn_language).performClick();
        assertTrue(activity.findViewById(R.id.gray_view).isShown());
        activity.findViewById(R.id.btn_lang_select).performClick();
        ListView list = activity.findViewById(R.id.list_LangView);
        assertTrue(list.isShown());
        // Sixteen languages, with the stored one already checked.
        assertEquals(16, list.getCount());
        assertEquals(3, list.getCheckedItemPosition());

        // The row position is the id stored, here 10, but it is stored only after btn_lang_yes.
        shadowOf(list).performItemClick(10);
        activity.findViewById(R.id.btn_lang_yes).performClick();

        assertEquals(10, prefs().getInt("Lang_ID", -1));
        assertFalse(activity.findViewById(R.id.gray_view).isShown());
        assertEquals("Русский", text(activity, R.id.txt_lang_main));
        assertEquals("Язык", text(activity, R.id.txt_btn_lang));
        assertEquals("Менеджер\u00a0заряда\u00a0батареи", text(activity, R.id.txt_btcharger));
        assertEquals("btn_model_10", image(activity, R.id.btn_model));
    }

    @Test
    public void cancelKeepsTheStoredLanguageAndTheCornerClosesThePanel() {
        prefs().edit().putInt("Lang_ID", 3).commit();
        MainActivity activity = Host.launch(MainActivity.class);
        activity.findViewById(R.id.btn_language).performClick();
        activity.findViewById(R.id.btn_lang_select).performClick();
        ListView list = activity.findViewById(R.id.list_LangView);
        shadowOf(list).performItemClick(5);
        // A tapped row cancelled with btn_lang_no leaves Lang_ID at 3 and the labels unchanged.
        activity.findViewById(R.id.btn_lang_no).performClick();

        assertEquals(3, prefs().getInt("Lang_ID", -1));
        assertEquals("Español", text(activity, R.id.txt_lang_main));
        assertFalse(activity.findViewById(R.id.gray_view).isShown());

        // Opened again and confirmed with no row tapped, the list keeps the stored language.
        activity.findViewById(R.id.btn_language).performClick();
        activity.findViewById(R.id.btn_lang_select).performClick();
        // The list checks the stored id again, not the cancelled row 5.
        assertEquals(3, list.getCheckedItemPosition());
        activity.findViewById(R.id.btn_lang_yes).performClick();
        assertEquals(3, prefs().getInt("Lang_ID", -1));

        activity.findViewById(R.id.btn_language).performClick();
        // The white corner button closes the panel without making a choice.
        activity.findViewById(R.id.btn_lang_corner_white).performClick();
        assertFalse(activity.findViewById(R.id.gray_view).isShown());
    }

    @Test
    public void modelButtonOpensTheSearch() throws Exception {
        Host.launch(MainActivity.class).findViewById(R.id.btn_model).performClick();

        // follow builds the activity that the click started, which must be SearchActivity.
        assertTrue(Host.follow() instanceof SearchActivity);
    }
}
