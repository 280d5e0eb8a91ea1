/*
 * Checks the launch path and settings parsing: the first launch shows signup, leaving it opens the
 * tips start module, and a second launch goes straight there. The settings test runs initialize
 * and reads the parsed results back from shared preferences.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.wtebaby.R;

import java.util.Arrays;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherOpensSignupFirstThenTheStartModule() {
        Activity signup = launch();
        assertTrue(signup instanceof SignupActivity);

        // Declining the newsletter opens the start module and is remembered.
        signup.findViewById(R.id.signup_button).performClick();
        Activity tips = next(signup);
        assertTrue(tips instanceof TipsActivity);

        // The choice made on the first launch is remembered, so signup is skipped.
        Activity again = launch();
        assertTrue(again instanceof TipsActivity);
        assertEquals("module_v2_0", again.getIntent().getStringExtra("module_pname"));
        ListView list = ((TipsActivity) again).getListView();
        assertEquals(5 + 1, list.getAdapter().getCount());
        // Four tab buttons, matching the four modules in the settings.
        assertEquals(4, ((LinearLayout) again.findViewById(R.id.tab_buttons)).getChildCount());
    }

    @Test
    public void settingsPlistBecomesTypedPrefSets() {
        BaseApplication application = BaseApplication.getInstance();
        application.initialize();
        SharedPreferences state = context().getSharedPreferences("__parsed_settings_state_prefs_v2__", Context.MODE_PRIVATE);
        // A marker value and the module count that parsing writes into its own state preferences.
        assertEquals(41121, state.getInt("___ok___", -1));
        assertEquals(4, state.getInt("module_count", -1));
        SbdSettings settings = application.getSbdSettings();
        assertEquals(Arrays.asList("module_v2_0", "module_v2_1", "module_v2_2", "module_v2_3"), settings.getModulePrefSetNames());
        assertTrue(settings.getPrefSetNames().containsAll(Arrays.asList("Application", "TipsMain", "Newsletter")));
        // Modules is not kept as a pref set name; only the four module sets are listed.
        assertFalse(settings.getPrefSetNames().contains("Modules"));

        SharedPreferences app = settings.getApplicationPrefSet();
        // Values keep their plist types: ints, a float, booleans, and one value kept as a string.
        assertEquals(0xFF1F3A5F, app.getInt("title_font_color", 0));
        assertEquals(20f, app.getFloat("title_font_size", 0), 0f);
        assertEquals(0, app.getInt("start_page_index", -1));
        assertTrue(app.getBoolean("use_flurry", false));
        assertFalse(app.getBoolean("is_testing", true));
        assertEquals("30", app.getString("admarvel_refresh", null));
        assertEquals("Forum", settings.getModulePrefSet("module_v2_2").getString("Type", ""));
        assertEquals("ForumNewReply", settings.getModulePrefSet("module_v2_2").getString("new_reply_setting_name", ""));
        // The last of the four modules is the about module.
        assertEquals("module_v2_3", application.getAboutModulePname());
    }
}
