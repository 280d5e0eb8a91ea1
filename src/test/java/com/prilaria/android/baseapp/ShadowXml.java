/*
 * Robolectric shadow that sends both android.util.Xml.parse overloads it implements through one
 * private helper. The helper builds a namespace-aware JDK SAX reader for each call and drives the
 * caller's ContentHandler.
 */
package com.prilaria.android.baseapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat, which android.util.Xml's SAX parse runs on; this shadow hands
 * the same parse to the JDK's SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The enum name becomes a charset label by swapping underscores for hyphens; for example,
        // UTF_8 becomes "UTF-8".
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, handler);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            parse(new InputSource(new StringReader(xml)), handler);
        } catch (IOException e) {
            // Reading from a string is not expected to fail, and this overload may only throw
            // SAXException, so any IOException is turned into an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // A parser setup failure is rethrown as SAXException, so callers see only the
            // exceptions Xml.parse declares.
            throw new SAXException(e);
        }
    }
}
