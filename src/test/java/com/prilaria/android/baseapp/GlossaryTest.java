/*
 * Walks the glossary module from the category list to a subcategory list to a single entry, using
 * the stepping buttons on an entry, intent extras that open a category and entry directly, and the
 * plist parser behind these screens. The parser test gives the counts the screen tests rely on:
 * there are three categories, Feeding holds three subcategories, the second category holds two,
 * and the third ends with Reflux at index 2.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdContentParser;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.wtebaby.R;

import java.util.List;

import org.junit.Test;

public class GlossaryTest extends AppTestCase {

    @Test
    public void categoriesOpenTheirSubcategoriesAndEntries() {
        GlossaryActivity glossary = (GlossaryActivity) openTab(openStartModule(), 1);
        assertEquals("Baby Glossary", text(glossary, R.id.title));
        ListView categories = glossary.getListView();
        assertEquals("Feeding", text(row(categories, 0), R.id.item_title));
        assertEquals("Birth to 12 months", text(row(categories, 0), R.id.item_subtitle));
        // A category with no phase in the plist gets no subtitle view.
        assertNull(row(categories, 1).findViewById(R.id.item_subtitle));
        // Index 3 lies past the three categories, so it opens nothing.
        click(categories, 3);
        assertNull(shadowOf(glossary).getNextStartedActivity());

        click(categories, 2);
        GlossarySubcategoryActivity health = (GlossarySubcategoryActivity) next(glossary);
        assertEquals("Health", text(health, R.id.title));
        assertEquals("Jaundice", text(row(health.getListView(), 1), R.id.item_title));
        // Likewise, index 3 lies past Health's three subcategories.
        click(health.getListView(), 3);
        assertNull(shadowOf(health).getNextStartedActivity());

        click(health.getListView(), 1);
        Activity entry = next(health);
        assertEquals("Health", text(entry, R.id.title));
        assertEquals("Jaundice", text(entry, R.id.item_title));
        assertEquals("Yellowish skin in the first days, from bilirubin.", text(entry, R.id.item_copy));
        assertEquals("More about jaundice", text(entry, R.id.item_linktext));

        // Down moves to the next subcategory, from Jaundice at 1 to Reflux at 2; that is the last
        // one, so down is disabled there while up is not.
        entry.findViewById(R.id.option_down_button).performClick();
        Activity last = next(entry);
        assertEquals("Reflux", text(last, R.id.item_title));
        assertFalse(last.findViewById(R.id.option_down_button).isEnabled());
        assertTrue(last.findViewById(R.id.option_up_button).isEnabled());

        health.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(health.isFinishing());
    }

    @Test
    public void aDeepLinkOpensTheNamedCategoryAndEntry() {
        openStartModule();
        // The indexes are passed as strings: 2 picks Health and 1 picks Jaundice, and each screen
        // starts the next in turn.
        Intent intent = new Intent(context(), GlossaryActivity.class).putExtra("module_pname", "module_v2_1")
                .putExtra("sub_page_index1", "2").putExtra("sub_page_index2", "1");
        Activity glossary = start(intent);
        Activity category = next(glossary);
        assertEquals("Health", text(category, R.id.title));
        Activity entry = next(category);
        assertEquals("Jaundice", text(entry, R.id.item_title));

        // After both screens are rotated, the glossary does not replay the link and starts
        // nothing.
        turn(category);
        turn(glossary);
        assertNull(shadowOf(glossary).getNextStartedActivity());
    }

    @Test
    public void upStopsAtTheFirstSubcategoryOfTheCategory() {
        openStartModule();
        // Index 1 is the Sleep category, and item_index 0 is the first of the two subcategories
        // given by list_item_count, so up is disabled while down is enabled.
        Activity entry = start(new Intent(context(), ItemDescriptionActivity.class).putExtra("module_pname", "module_v2_1")
                .putExtra("glossary_list_item_index", 1).putExtra("item_index", 0).putExtra("list_item_count", 2));
        assertEquals("Sleep", text(entry, R.id.title));
        assertEquals("Swaddling", text(entry, R.id.item_title));
        assertFalse(entry.findViewById(R.id.option_up_button).isEnabled());
        assertTrue(entry.findViewById(R.id.option_down_button).isEnabled());
    }

    @Test
    public void subcategoriesAreReadUnderTheirCategory() {
        // Reads the glossary plist from the app's data files with the handler's flag set to true.
        SbdContentParserHandlerTipsGlossary handler = new SbdContentParserHandlerTipsGlossary(true);
        new SbdContentParser(context(), "Data/content/glossary.plist", handler).parse();
        List<SbdContentParserHandlerTipsGlossary.ListItem> categories = handler.getListItems();
        assertEquals(3, categories.size());
        assertEquals("Feeding", categories.get(0).title);
        assertEquals(3, categories.get(0).getSubcategories().length);
        assertEquals("Latch", categories.get(0).getSubcategories()[1].title);
        assertEquals("glossary_image.png", categories.get(0).getSubcategories()[1].image);
        assertNull(categories.get(1).phase);
        assertEquals(2, categories.get(1).getSubcategories().length);
        assertEquals("Reflux", categories.get(2).getSubcategories()[2].title);
    }
}
