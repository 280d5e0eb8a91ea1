package com.prilaria.android.baseapp.helpers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for the plist and feed handlers: hands each element's name, and at its end its
 * trimmed text, to the subclass.
 */
abstract class SbdTextHandler extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();

    private static String name(String localName, String qName) {
        return (localName != null && localName.length() > 0) ? localName : qName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        onStart(name(localName, qName));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        onEnd(name(localName, qName), text.toString().trim());
        text.setLength(0);
    }

    protected abstract void onStart(String name);

    protected abstract void onEnd(String name, String text);
}
