package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes Settings.plist into pref sets. In the root dict, a key naming a dict becomes a pref set
 * of that name, and a key naming an array of module dicts becomes the pref sets module_v2_0,
 * module_v2_1, ... Values keep their plist type, except that keys ending in "_color" are stored
 * as ints, "_size" as floats and "_index" as ints. The names and counts go to
 * __parsed_settings_state_prefs_v2__, with ___ok___ = 41121 once the whole plist was read.
 */
public class SbdContentParserHandlerSettings extends SbdTextHandler {

    private static final String STATE_PREFS = "__parsed_settings_state_prefs_v2__";
    static final int PARSE_OK = 41121;

    private final Context context;
    private final List<String> prefSetNames = new ArrayList<String>();
    private int moduleCount = 0;
    /** 1 inside the root dict, 2 inside a pref set's dict. */
    private int dictDepth = 0;
    private boolean inModuleArray = false;
    private String key;
    private SharedPreferences.Editor editor;

    public SbdContentParserHandlerSettings(Context context) {
        this.context = context;
    }

    @Override
    public void startDocument() {
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().remove("___ok___").commit();
    }

    @Override
    protected void onStart(String name) {
        if (name.equals(SbdContentParser.DICT)) {
            dictDepth++;
            if (dictDepth == 2) {
                String prefSetName;
                if (inModuleArray) {
                    prefSetName = String.format("module_v2_%d", moduleCount++);
                } else {
                    prefSetName = key;
                    prefSetNames.add(prefSetName);
                }
                editor = context.getSharedPreferences(prefSetName, Context.MODE_PRIVATE).edit();
            }
        } else if (name.equals(SbdContentParser.ARRAY) && dictDepth == 1) {
            inModuleArray = true;
        }
    }

    @Override
    protected void onEnd(String name, String text) {
        if (name.equals(SbdContentParser.KEY)) {
            key = text;
        } else if (editor != null && name.equals(SbdContentParser.STRING)) {
            putString(key, text);
        } else if (editor != null && (name.equals(SbdContentParser.TRUE) || name.equals(SbdContentParser.FALSE))) {
            editor.putBoolean(key, name.equals(SbdContentParser.TRUE));
        } else if (name.equals(SbdContentParser.DICT)) {
            if (dictDepth == 2) {
                editor.commit();
                editor = null;
            }
            dictDepth--;
        } else if (name.equals(SbdContentParser.ARRAY) && dictDepth == 1) {
            inModuleArray = false;
        } else if (name.equals(SbdContentParser.PLIST)) {
            SharedPreferences.Editor state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit();
            state.putInt("pref_set_count", prefSetNames.size());
            for (int i = 0; i < prefSetNames.size(); ++i) {
                state.putString(String.format("pref_set_v2_%d", i), prefSetNames.get(i));
            }
            state.putInt("module_count", moduleCount);
            state.putInt("___ok___", PARSE_OK);
            state.commit();
        }
    }

    private void putString(String key, String value) {
        if (key.endsWith("_color")) {
            editor.putInt(key, Color.parseColor(value));
        } else if (key.endsWith("_size")) {
            editor.putFloat(key, Float.parseFloat(value));
        } else if (key.endsWith("_index")) {
            editor.putInt(key, Integer.parseInt(value));
        } else {
            editor.putString(key, value);
        }
    }
}
