/*
 * Reads only the four attributes of the "resources" element of an obb config XML through SAX,
 * without reading the file list. The handler fills result when it meets that element. Once all
 * four attributes are found, it throws MySAXTerminatorException to stop the parser, and
 * parse(InputStream) turns that exception into its return value. Reaching the end of the document
 * normally, or meeting "resources" without all four attributes, ends in a RuntimeException.
 */
package com.misarel.happyfish.obbUpdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ObbResourceSimpleConfig {

    /**
     * Used as a stop signal, not as an error; only parse(InputStream) catches it.
     */
    static class MySAXTerminatorException extends SAXException {
    }

    /**
     * Filled by the handler; the defaults of 0 and "" stay only on a result that was never
     * completed.
     */
    public long resourcesSize = 0;

    public String resourcesMd5 = "";

    public String resourcesHeadMd5 = "";

    public String resourcesTailMd5 = "";

    public static ObbResourceSimpleConfig parse(Context context, String filePath)
            throws Exception {
        ObbResourceSimpleConfig obbConfig = null;
        final AssetManager am = context.getAssets();
        InputStream inputStream = null;
        try {
            // Unlike ObbResourceConfig.parse, the path is used as given, with no "assets/" prefix
            // removed.
            inputStream = am.open(filePath);
            obbConfig = parse(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return obbConfig;
    }

    public static ObbResourceSimpleConfig parse(InputStream inputStream)
            throws Exception {
        long t0 = System.currentTimeMillis();
        ObbResourceSimpleConfigParseHandler parseHandler = new ObbResourceSimpleConfigParseHandler();
        try {
            // Exceptions the handler throws come back out of this call, so the lines after it run
            // only if the document ends without a complete "resources" element.
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(new InputSource(inputStream), parseHandler);
            // the document ended without a complete "resources" element
            throw new RuntimeException("bad obbConfig.xml");
        } catch (MySAXTerminatorException sae) {
            return parseHandler.result;
        } finally {
            // Runs on every exit, so the time is logged for success and for failure alike.
            long t1 = System.currentTimeMillis();
            Log.d(TAG, "parse, SAXParser cost:" + (t1 - t0) + "ms");
        }
    }

    private static final String TAG = "ObbResourceSimpleConfig";

    static class ObbResourceSimpleConfigParseHandler extends DefaultHandler {

        public ObbResourceSimpleConfig result;

        public boolean parseSucc = false;

        public void startDocument() {
            // A fresh result for each document, so a reused handler does not carry over values.
            result = new ObbResourceSimpleConfig();
            parseSucc = false;
        }

        public void startElement(String uri, String localName,
                String elementName, Attributes attributes) throws SAXException {
            // Compared on the qualified name, so a "resources" element at any depth triggers this;
            // all other elements are ignored.
            if (elementName.equals("resources")) {
                int neededFiledCount = 0;
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attrName = attributes.getQName(i);
                    String attrValue = attributes.getValue(i);
                    if (attrName.equals("totalSize")) {
                        ++neededFiledCount;
                        // A non-numeric value makes parseLong throw NumberFormatException, which
                        // ends the parse as a failure.
                        result.resourcesSize = Long.parseLong(attrValue);
                    } else if (attrName.equals("md5")) {
                        ++neededFiledCount;
                        result.resourcesMd5 = attrValue;
                    } else if (attrName.equals("md5_headMB")) {
                        ++neededFiledCount;
                        result.resourcesHeadMd5 = attrValue;
                    } else if (attrName.equals("md5_tailMB")) {
                        ++neededFiledCount;
                        result.resourcesTailMd5 = attrValue;
                    }
                }

                // Well-formed XML cannot repeat an attribute, so a count of 4 means each wanted
                // attribute appeared once; extra attributes are not counted. For example,
                // totalSize and md5 alone give 2, which goes to the error branch.
                if (neededFiledCount == 4) {
                    parseSucc = true;
                    // stop parsing early, all needed attributes are read
                    throw new MySAXTerminatorException();
                } else {
                    Log.e(TAG,
                            "error, can't find need attribute in obbConfig.xml ,attr count:"
                                    + attributes.getLength());
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Log.e(TAG,
                                "attr:  " + attributes.getQName(i) + " : "
                                        + attributes.getValue(i));
                    }
                    // This is not a MySAXTerminatorException, so parse does not catch it and the
                    // caller receives it.
                    throw new RuntimeException("bad obbConfig.xml");
                }
            }
        }
    }
}
