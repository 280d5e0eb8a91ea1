/*
 * Builds a list of ListItem objects from SAX-style start and end callbacks, keeping track of dict
 * nesting by depth. A dict at depth 1 is a list item and a dict at depth 2 is a subcategory of it.
 * The last key seen decides which field the next string sets. Subcategories are attached only when
 * the handler was built for a glossary, and the caller reads the result through getListItems.
 */
package com.prilaria.android.baseapp.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Tips or Glossary content plist: an array of dicts, one a list item. A glossary item
 * holds its subcategories as an array of dicts under the key "subcategories".
 */
public class SbdContentParserHandlerTipsGlossary extends SbdTextHandler {

    public static class ListItem {
        public String title;
        public String date;
        public String thumbnail;
        public String phase;
        public String image;
        public String copy;
        public String linktext;
        public String linkurl;

        /**
         * Filled only by the enclosing handler, and only for glossary content.
         */
        private final List<ListItem> subcategories = new ArrayList<ListItem>();

        /**
         * Returns a new array on each call, so changing the array does not change the item.
         */
        public ListItem[] getSubcategories() {
            return subcategories.toArray(new ListItem[subcategories.size()]);
        }

        /**
         * Keys other than the eight listed are ignored, and a repeated key overwrites the earlier
         * value.
         */
        private void set(String key, String value) {
            if (key.equals("title")) {
                title = value;
            } else if (key.equals("date")) {
                date = value;
            } else if (key.equals("thumbnail")) {
                thumbnail = value;
            } else if (key.equals("phase")) {
                phase = value;
            } else if (key.equals("image")) {
                image = value;
            } else if (key.equals("copy")) {
                copy = value;
            } else if (key.equals("linktext")) {
                linktext = value;
            } else if (key.equals("linkurl")) {
                linkurl = value;
            }
        }
    }

    /**
     * When false, subcategory dicts are still parsed but thrown away when they close.
     */
    private final boolean isGlossary;
    private final List<ListItem> listItems = new ArrayList<ListItem>();
    /** 1 inside a list item's dict, 2 inside a subcategory's dict. */
    private int dictDepth = 0;
    private ListItem item;
    private ListItem subcategory;
    private String key;

    public SbdContentParserHandlerTipsGlossary(boolean isGlossary) {
        this.isGlossary = isGlossary;
    }

    public List<ListItem> getListItems() {
        return listItems;
    }

    @Override
    protected void onStart(String name) {
        if (name.equals(SbdContentParser.DICT)) {
            dictDepth++;
            // The outer array is not a dict, so the first dict inside it is at depth 1 and opens a
            // new list item.
            if (dictDepth == 1) {
                item = new ListItem();
            } else if (dictDepth == 2) {
                // A depth-2 dict always gets a new subcategory, whether or not it will be kept.
                subcategory = new ListItem();
            }
        }
    }

    @Override
    protected void onEnd(String name, String text) {
        if (name.equals(SbdContentParser.KEY)) {
            key = text;
        } else if (name.equals(SbdContentParser.STRING)) {
            // Strings outside any dict, at depth 0, or nested deeper than 2 are dropped.
            if (dictDepth == 1) {
                item.set(key, text);
            } else if (dictDepth == 2) {
                subcategory.set(key, text);
            }
        } else if (name.equals(SbdContentParser.DICT)) {
            if (dictDepth == 1) {
                listItems.add(item);
            } else if (dictDepth == 2 && isGlossary) {
                item.subcategories.add(subcategory);
            }
            // Depth drops only after the dict is handled, so the checks above still see the depth
            // of the dict being closed.
            dictDepth--;
        }
    }
}
