/*
 * Robolectric tests of the tips module: the list built from Data/content/tips.plist, tip screens
 * with up and down stepping and an outside link, deep links by index, row backgrounds with a blank
 * row at the end, and the plist parser on its own. The list shows the file's five items newest day
 * first, so row 0 is Day 5 while the parser's first item is Day 1. Tip screens are addressed by
 * item_index into that list together with list_item_count.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdContentParser;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.wtebaby.R;

import java.util.List;

import org.junit.Test;

public class TipsTest extends AppTestCase {

    @Test
    public void tipsListOpensATipThatStepsToItsNeighbours() {
        TipsActivity tips = (TipsActivity) openStartModule();
        ListView list = tips.getListView();
        assertEquals("Tummy time", text(row(list, 0), R.id.item_title));
        assertEquals("Day 5", text(row(list, 0), R.id.item_subtitle));

        // Row 1 is Day 4, the second entry in the list.
        click(list, 1);
        Activity tip = next(tips);
        assertEquals("Tip for Day 4", text(tip, R.id.title));
        assertEquals("Back to sleep", text(tip, R.id.item_title));
        assertTrue(text(tip, R.id.item_copy).startsWith("Always put your baby to sleep on the back"));

        // Down moves one row on to Day 3: the current tip finishes and the next one is started in
        // its place.
        tip.findViewById(R.id.option_down_button).performClick();
        assertTrue(tip.isFinishing());
        Activity following = next(tip);
        assertEquals("Tip for Day 3", text(following, R.id.title));

        following.findViewById(R.id.item_linktext).performClick();
        Intent browser = shadowOf(following).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link opens in a browser through ACTION_VIEW, using the tip's linkurl from the plist.
        assertEquals("http://localhost:8089/tips/day-3", browser.getDataString());

        following.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(following.isFinishing());
    }

    @Test
    public void aDeepLinkOpensTheNamedTip() {
        openStartModule();
        Intent intent = new Intent(context(), TipsActivity.class)
                .putExtra("module_pname", "module_v2_0").putExtra("sub_page_index1", "2");
        Activity tips = start(intent);
        Activity tip = next(tips);
        assertEquals("Tip for Day 3", text(tip, R.id.title));
        // No further activity is started after turn(tips), so the deep link is not followed a
        // second time.
        turn(tips);
        assertNull(shadowOf(tips).getNextStartedActivity());
    }

    @Test
    public void upAndDownAreDisabledAtTheEndsOfTheList() {
        openStartModule();
        Activity first = start(tipIntent(0));
        // Index 0 has no row above it, and index 4 of a five-item list has none below it, so those
        // buttons are disabled and tapping them does nothing.
        assertFalse(first.findViewById(R.id.option_up_button).isEnabled());
        assertTrue(first.findViewById(R.id.option_down_button).isEnabled());
        Activity last = start(tipIntent(4));
        assertTrue(last.findViewById(R.id.option_up_button).isEnabled());
        assertFalse(last.findViewById(R.id.option_down_button).isEnabled());
        last.findViewById(R.id.option_down_button).performClick();
        assertFalse(last.isFinishing());
    }

    @Test
    public void rowsGetTopMiddleAndBottomBackgroundsAndABlankLastRowThatOpensNothing() {
        TipsActivity tips = (TipsActivity) openStartModule();
        ListView list = tips.getListView();
        // The first row gets the top background, the last row (4) the bottom one, and a row in
        // between, here row 2, the middle one.
        assertEquals(drawable("rounded_bg_top"), background(row(list, 0)));
        assertEquals(drawable("rounded_bg_middle"), background(row(list, 2)));
        assertEquals(drawable("rounded_bg_bottom"), background(row(list, 4)));
        // Row 5 is an extra blank row past the five items, with a transparent (0) colour, no title
        // and no click action.
        View blank = row(list, 5);
        assertEquals(0, ((ColorDrawable) blank.getBackground()).getColor());
        assertEquals("", text(blank, R.id.item_title));
        click(list, 5);
        assertNull(shadowOf(tips).getNextStartedActivity());

        // Pointing TipsMain's content_file_name at a file that does not exist and reloading the
        // items leaves only the blank row, so empty content still gives one row.
        context().getSharedPreferences("TipsMain", 0).edit().putString("content_file_name", "none.plist").commit();
        BaseApplication.getInstance().getSbdSettings().initializeListItems();
        ListView empty = ((TipsActivity) start(new Intent(context(), TipsActivity.class).putExtra("module_pname", "module_v2_0"))).getListView();
        assertEquals(1, empty.getAdapter().getCount());
        assertEquals("", text(row(empty, 0), R.id.item_title));
    }

    @Test
    public void theContentPlistIsReadIntoItemsInFileOrder() {
        // Parses the plist directly, without any activity, and checks that the first entry in the
        // file is Day 1, with every field mapped and no subcategories.
        SbdContentParserHandlerTipsGlossary handler = new SbdContentParserHandlerTipsGlossary(false);
        new SbdContentParser(context(), "Data/content/tips.plist", handler).parse();
        List<SbdContentParserHandlerTipsGlossary.ListItem> items = handler.getListItems();
        assertEquals(5, items.size());
        SbdContentParserHandlerTipsGlossary.ListItem first = items.get(0);
        assertEquals("Skin to skin", first.title);
        assertEquals("Day 1", first.date);
        assertEquals("tip_thumb.png", first.thumbnail);
        assertEquals("tip_image.png", first.image);
        assertEquals("Read more about the first week", first.linktext);
        assertEquals("http://localhost:8089/tips/day-1", first.linkurl);
        assertEquals(0, first.getSubcategories().length);
    }

    /**
     * Opens a tip screen at the given position in a five-item list, without going through the list
     * screen.
     */
    private static Intent tipIntent(int index) {
        return new Intent(context(), ItemDescriptionActivity.class).putExtra("module_pname", "module_v2_0")
                .putExtra("item_index", index).putExtra("list_item_count", 5);
    }

    private static int drawable(String name) {
        return BaseApplication.getResourceFromDrawableName(name, context());
    }

    /**
     * The resource id the row's background drawable was built from, compared with the id looked up
     * by drawable name.
     */
    private static int background(View row) {
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }
}
