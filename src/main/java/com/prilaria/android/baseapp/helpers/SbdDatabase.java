/*
 * Stores forum drafts in one SQLite table. A draft moves between callers as a column-name map with
 * fixed Java types: Long for id and dateCreated, Integer for type and folderIdIndex, and String
 * for the rest. The three column arrays drive the table schema, the reading in getDrafts and the
 * writing in toValues, so a new column must go into one of them. insertDraft writes the new row id
 * back into the map, and updateDraft and deleteDraft find a row by that id.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's database: the forum drafts, one row a saved topic (type 0) or reply (type 1). A draft
 * is handed around as a map from column name to value.
 */
public class SbdDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sbd.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DRAFTS = "drafts";

    /**
     * Read with getLong; id is never written by toValues, so SQLite assigns it on insert.
     */
    private static final String[] LONG_COLUMNS = { "id", "dateCreated" };
    /**
     * Read with getInt, and must be Integer in a draft map, or toValues throws ClassCastException.
     */
    private static final String[] INTEGER_COLUMNS = { "type", "folderIdIndex" };
    /**
     * Each name becomes a TEXT column in onCreate and a String entry in each draft map.
     */
    private static final String[] TEXT_COLUMNS = { "creator", "parentId", "repliedTo", "body", "link", "module",
            "author", "topicName", "folderIds", "folderNames", "folderDisplayNames" };

    public SbdDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id, dateCreated and integer columns are typed here by hand; the text columns are
        // appended from TEXT_COLUMNS below.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + DRAFTS
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, dateCreated INTEGER, type INTEGER, folderIdIndex INTEGER");
        for (String column : TEXT_COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The drafts of the given type, or all of them for -1, the newest first.
     */
    public ArrayList<Map<String, Object>> getDrafts(int type) {
        ArrayList<Map<String, Object>> drafts = new ArrayList<Map<String, Object>>();
        // A type of -1 removes the WHERE clause; any other value, such as 0 for topics, is bound
        // as a parameter. Ties in dateCreated are broken by the higher id first.
        Cursor cursor = getReadableDatabase().query(DRAFTS, null, type == -1 ? null : "type = ?",
                type == -1 ? null : new String[] { String.valueOf(type) }, null, null, "dateCreated DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> draft = new HashMap<String, Object>();
                for (String column : LONG_COLUMNS) {
                    int i = cursor.getColumnIndexOrThrow(column);
                    // isNull is checked first because getLong returns 0 for a NULL value, and the
                    // map keeps null instead.
                    draft.put(column, cursor.isNull(i) ? null : cursor.getLong(i));
                }
                for (String column : INTEGER_COLUMNS) {
                    int i = cursor.getColumnIndexOrThrow(column);
                    draft.put(column, cursor.isNull(i) ? null : cursor.getInt(i));
                }
                for (String column : TEXT_COLUMNS) {
                    draft.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                drafts.add(draft);
            }
        } finally {
            cursor.close();
        }
        return drafts;
    }

    /**
     * Stores a new draft and puts its row id into the map under "id".
     */
    public void insertDraft(Map<String, Object> draft) {
        // SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id as it
        // is.
        long id = getWritableDatabase().insert(DRAFTS, null, toValues(draft));
        draft.put("id", id);
    }

    public void updateDraft(Map<String, Object> draft) {
        // The row is matched on the map's id, so a draft must have been inserted or read back
        // first; all non-id columns are overwritten, including with nulls.
        getWritableDatabase().update(DRAFTS, toValues(draft), "id = ?", new String[] { String.valueOf(draft.get("id")) });
    }

    public void deleteDraft(long id) {
        getWritableDatabase().delete(DRAFTS, "id = ?", new String[] { String.valueOf(id) });
    }

    private static ContentValues toValues(Map<String, Object> draft) {
        ContentValues values = new ContentValues();
        // The value must be a Long, or null; for example, an Integer here throws
        // ClassCastException.
        values.put("dateCreated", (Long) draft.get("dateCreated"));
        for (String column : INTEGER_COLUMNS) {
            values.put(column, (Integer) draft.get(column));
        }
        for (String column : TEXT_COLUMNS) {
            values.put(column, (String) draft.get(column));
        }
        return values;
    }
}
