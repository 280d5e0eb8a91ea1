/*
 * Opens one asset and runs Android's SAX-based Xml.parse over it as UTF-8, sending every event to
 * the handler given at construction, which holds whatever is built. IO and SAX errors are logged
 * with the asset path and not rethrown, so after a failure the handler keeps whatever it had built
 * up to that point.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParser {

    public static final String LOGTAG = SbdContentParser.class.getSimpleName();

    /**
     * Element and value names used in property-list XML.
     */
    public static final String PLIST = "plist";
    public static final String DICT = "dict";

    public static final String KEY = "key";
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    public static final String STRING = "string";

    public static final String ARRAY = "array";

    private String assetPath = null;
    private DefaultHandler parserHandler = null;

    private Context applicationContext = null;

    public SbdContentParser(Context appContext, String assetPath, DefaultHandler parserHandler) {
        // Keeps the application context rather than the caller's context.
        this.applicationContext = appContext.getApplicationContext();
        this.assetPath = assetPath;
        this.parserHandler = parserHandler;
    }

    public void parse() {
        AssetManager assetManager = applicationContext.getAssets();

        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(assetPath);
            // The handler's callbacks run synchronously inside this call.
            Xml.parse(inputStream, Xml.Encoding.UTF_8, parserHandler);
        } catch (IOException e) {
            Log.e(LOGTAG, assetPath, e);
        } catch (SAXException e) {
            Log.e(LOGTAG, assetPath, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(LOGTAG, assetPath, e);
                }
            }
        }
    }
}
