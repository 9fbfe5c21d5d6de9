/*
 * Parses a chart-set header into an ActivationResponse with an XML pull parser. The stream comes
 * from a file opened by the constructor or from the caller. read walks the start tags once and
 * requires the first to be chartSet. It then fills fields from any token, activation or keyInfo
 * tag below it; a later tag with the same name replaces the earlier one. close releases the stream
 * in both cases.
 */
package de.taldevan.marinenavigator;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a chart-set header, e.g.
 * <pre>
 * &lt;chartSet name="Baltic" activationUrl="http://..."&gt;
 *   &lt;token deviceId="uuid"/&gt;
 *   &lt;activation installId="uuid"/&gt;
 *   &lt;keyInfo algorithm="AES" key="hex"/&gt;
 * &lt;/chartSet&gt;
 * </pre>
 * read() returns null when the document cannot be read.
 */
public class HeaderReader
{
    private static final String TAG = HeaderReader.class.getName();

    private InputStream in;

    public HeaderReader(File file)
    {
        try
        {
            in = new FileInputStream(file);
        } catch (IOException e)
        {
            // in stays null here, and read then returns null.
            Log.e(TAG, "Cannot open " + file.getPath());
        }
    }

    public HeaderReader(InputStream in)
    {
        this.in = in;
    }

    public ActivationResponse read()
    {
        if (in == null)
            return null;
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            ActivationResponse header = new ActivationResponse();
            boolean root = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                // Only the first start tag is checked as the root; any other name makes the whole
                // header null.
                if (!root)
                {
                    if (!"chartSet".equals(tag))
                        return null;
                    root = true;
                    header.activationUrl = parser.getAttributeValue(null, "activationUrl");
                } else if ("token".equals(tag))
                {
                    header.token = new HeaderData.Token();
                    // UUID.fromString throws on a missing or malformed id, and the catch below
                    // then turns the whole header into null.
                    header.token.deviceId = UUID.fromString(parser.getAttributeValue(null, "deviceId"));
                } else if ("activation".equals(tag))
                {
                    header.activation = new ActivationResponse.Activation();
                    header.activation.installId = UUID.fromString(parser.getAttributeValue(null, "installId"));
                } else if ("keyInfo".equals(tag))
                {
                    String algorithm = parser.getAttributeValue(null, "algorithm");
                    // The key attribute is hex text turned into bytes, and a missing algorithm
                    // defaults to AES.
                    header.keyInfo.key = new SecretKeySpec(AppUtils.hexToBytes(parser.getAttributeValue(null, "key")),
                                                           algorithm == null ? "AES" : algorithm);
                }
            }
            // A document without any start tag leaves root false, so it is rejected like a wrong
            // root.
            return root ? header : null;
        } catch (Exception e)
        {
            Log.e(TAG, "Cannot read header", e);
            return null;
        }
    }

    public void close()
    {
        try
        {
            if (in != null)
                in.close();
        } catch (IOException e)
        {
            Log.e(TAG, "Cannot close header", e);
        }
    }
}
