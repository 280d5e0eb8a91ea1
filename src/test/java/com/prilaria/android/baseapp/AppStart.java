/*
 * Launches the app from its launcher with the forum server started and prints what each screen
 * shows to standard output. print looks up a title, a label, list rows and a tab bar, and leaves
 * out whatever the screen lacks. The run covers a first launch, a sign-up tap with the newsletter
 * box left unchecked, and a second launch.
 */
package com.prilaria.android.baseapp;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prilaria.android.wtebaby.R;

import org.junit.Test;

/**
 * Not a test: starts the app from its launcher under Robolectric, with the forum server stand-in,
 * and prints the screens that come up. Run it with the command in README.md.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        startServer();
        Activity screen = launch();
        print("First run", screen);
        screen.findViewById(R.id.signup_button).performClick();
        // next starts the screen that the sign-up tap opened.
        print("After 'Sign up' with the newsletter box unchecked", next(screen));
        // The second launch keeps the preferences that the first run stored.
        print("Next start", launch());
    }

    /**
     * Each optional view is looked up and skipped when it is absent, so one method can describe
     * any screen.
     */
    private static void print(String when, Activity screen) {
        StringBuilder out = new StringBuilder("\n== " + when + ": " + screen.getClass().getSimpleName() + "\n");
        View title = screen.findViewById(R.id.title);
        if (title != null) {
            out.append("title: ").append(((TextView) title).getText()).append('\n');
        }
        View label = screen.findViewById(R.id.enter_email_label);
        if (label != null) {
            out.append("text: ").append(((TextView) label).getText()).append('\n');
        }
        if (screen instanceof ListActivity) {
            ListAdapter adapter = ((ListActivity) screen).getListAdapter();
            // Checking for a null adapter in the loop condition prints no rows when a list screen
            // has no adapter yet.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Rows are built fresh with a null parent, so they do not depend on what the list
                // currently shows.
                View row = adapter.getView(i, null, null);
                TextView rowTitle = row.findViewById(R.id.item_title);
                TextView rowSubtitle = row.findViewById(R.id.item_subtitle);
                // Rows with an empty title are left out, but the numbering follows the position,
                // so skipped rows leave gaps.
                if (rowTitle != null && rowTitle.getText().length() > 0) {
                    out.append("row ").append(i + 1).append(": ").append(rowTitle.getText());
                    if (rowSubtitle != null && rowSubtitle.getText().length() > 0) {
                        out.append(" (").append(rowSubtitle.getText()).append(')');
                    }
                    out.append('\n');
                }
            }
        }
        LinearLayout tabs = screen.findViewById(R.id.tab_buttons);
        if (tabs != null) {
            out.append("tab bar:");
            for (int i = 0; i < tabs.getChildCount(); i++) {
                CharSequence text = ((Button) tabs.getChildAt(i)).getText();
                // A tab with empty text is the current module, which shows only its image.
                out.append(" [").append(text.length() > 0 ? text : "current module image").append(']');
            }
            out.append('\n');
        }
        System.out.println(out);
    }
}
