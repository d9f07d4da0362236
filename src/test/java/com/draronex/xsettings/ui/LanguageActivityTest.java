/*
 * Robolectric tests of the language picker screen. Each test starts LanguageActivity through
 * start(), then reads or taps rows of its list, and checks four things: which row shows the check
 * mark, the stored preference, the broadcast sent and the title text. The helpers map rows to
 * language keys through the activity's adapter, so they rely on every row being laid out as a
 * child of the list. The saved choice lives in the "xsettings" preferences and is also cached in
 * static state, which one test clears so a second start reads it again.
 */
package com.draronex.xsettings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.common.Constants;
import com.draronex.xsettings.common.DocumentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through create, start and resume, then drains the main looper so work
     * posted during start-up has run before the test reads any view.
     */
    private static LanguageActivity start() {
        LanguageActivity activity = Robolectric.setupActivity(LanguageActivity.class);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(LanguageActivity activity) {
        return activity.findViewById(R.id.lv_list_lg);
    }

    /** The keys of the shown rows whose check mark is visible. */
    private static List<String> checked(LanguageActivity activity) {
        ListView list = list(activity);
        List<String> keys = new ArrayList<>();
        // Child index i is taken as adapter position i. That holds only while all rows are on
        // screen and the list is unscrolled; the first test checks there are 8 children.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.img_lang_is_check).getVisibility() == View.VISIBLE) {
                keys.add(activity.adapter.getItem(i).key);
            }
        }
        return keys;
    }

    private static void tap(LanguageActivity activity, String key) {
        ListView list = list(activity);
        // Scans the adapter rather than the children, so a key with no row taps nothing. For a
        // matching row the click passes its position both as position and as id.
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            if (activity.adapter.getItem(i).key.equals(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Drains the looper so the save, broadcast and title change that follow the click are in
        // place for the assertions.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static String title(LanguageActivity activity) {
        return ((TextView) activity.findViewById(R.id.lab_text_title)).getText().toString();
    }

    /**
     * Reads the raw stored value, which the tests show as the upper-case form of the row key: row
     * "de" is stored as "DE". Mode 0 is Context.MODE_PRIVATE.
     */
    private String saved() {
        return app.getSharedPreferences("xsettings", 0).getString("language", null);
    }

    @Test
    public void tapOnAnotherLanguageSwitchesToIt() {
        new DocumentHelper(app).save("language", "EN"); // a choice saved on an earlier start
        LanguageActivity activity = start();
        assertTrue(activity.findViewById(R.id.view_img_left).isShown());
        assertTrue(list(activity).isShown());
        assertEquals("Language", title(activity));
        assertEquals(8, list(activity).getChildCount());
        // The saved "EN" marks the row keyed "en", so the case of the stored value does not matter
        // when it is matched to a row.
        assertEquals(List.of("en"), checked(activity));

        tap(activity, "de");

        assertEquals(List.of("de"), checked(activity));
        assertEquals("DE", saved());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast, the one sent by the tap.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.draronex.xsettings.action.language_change", last.getAction());
        assertEquals("de", last.getStringExtra("language"));
        // The title is read again after the switch; "Sprache" shows the screen now uses the German
        // strings.
        assertEquals("Sprache", title(activity));
    }

    @Test
    public void chineseChoiceHoldsOnTheNextStart() throws Exception {
        // The first activity is only used for its tap, which saves zh-CN as the choice.
        tap(start(), "zh-CN");
        Field loaded = Constants.class.getDeclaredField("application");
        loaded.setAccessible(true);
        loaded.set(null, null); // the next start loads the profile again
        LanguageActivity next = start();
        // Both title and check mark follow the reloaded choice, so the mixed-case key zh-CN
        // survives saving and matching.
        assertEquals("语言", title(next));
        assertEquals(List.of("zh-CN"), checked(next));
    }

    @Test
    public void tapOnCurrentLanguageChangesNothing() {
        LanguageActivity activity = start();
        tap(activity, "ja");
        // Counts broadcasts after the first tap so the second tap is measured alone; an equal
        // count afterwards means the repeated tap sent nothing.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();

        tap(activity, "ja");

        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertEquals("JA", saved());
        assertEquals(List.of("ja"), checked(activity));
        assertEquals("言語", title(activity));
    }

    @Test
    public void emptyProfileLanguageMarksTheLanguageOfTheConfiguration() {
        LanguageActivity activity = start();
        // BaseActivity turns an empty language into the root locale, so no row has its language
        String language = activity.getResources().getConfiguration().locale.getLanguage();
        // An empty language matches no row key, so no row is checked and the title keeps the
        // default English strings.
        assertEquals("", language);
        assertEquals(List.of(), checked(activity));
        assertEquals("Language", title(activity));
    }

    @Test
    public void backArrowClosesTheScreen() {
        LanguageActivity activity = start();
        activity.findViewById(R.id.view_img_left).performClick();
        // The left arrow acts as the back control; isFinishing turns true once the click has
        // called finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void key142ClosesEveryCollectedActivity() {
        LanguageActivity first = start();
        LanguageActivity second = start();
        // Key code 141 is sent first to show another key leaves the earlier activity open; only
        // 142 finishes both.
        second.onKeyDown(141, new KeyEvent(KeyEvent.ACTION_DOWN, 141));
        assertFalse(first.isFinishing());

        second.onKeyDown(142, new KeyEvent(KeyEvent.ACTION_DOWN, 142));

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void baseActivityCallsForTheSettingsScreens() throws Exception {
        LanguageActivity activity = start();
        // A timeout of 0 is written to the system setting as -1, while a positive value such as
        // 60000 is written as given.
        activity.setDormant(0);
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        activity.setDormant(60000);
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        // getString drops each carriage return and ends every line with a newline, so "a\r\nb"
        // reads back as "a\n" plus "b\n".
        assertEquals("a\nb\n", activity.getString(new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8))));
        assertTrue(activity.ReadAssets("languages.json").contains("\"key\": \"zh-CN\""));
        // A missing asset yields an empty string instead of an exception.
        assertEquals("", activity.ReadAssets("missing.json"));
        assertEquals("Language", activity.GetString(R.string.lab_text_language));
    }
}
