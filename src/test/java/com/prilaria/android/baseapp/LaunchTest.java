package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.wtebaby.R;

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

        Activity again = launch();
        assertTrue(again instanceof TipsActivity);
        assertEquals("module_v2_0", again.getIntent().getStringExtra("module_pname"));
        ListView list = ((TipsActivity) again).getListView();
        assertEquals(5 + 1, list.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) again.findViewById(R.id.tab_buttons)).getChildCount());
    }
}
