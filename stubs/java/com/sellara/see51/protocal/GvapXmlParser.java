/*
 * Stand-in for the camera SDK's parser of the cloud's device-status XML
 * (<devices><device id=".." status=".." username=".." url=".." name=".."/></devices>).
 */
package com.sellara.see51.protocal;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceSee51Info;

public class GvapXmlParser {

    private GvapXmlParser() {
    }

    /**
     * Copies status, owner, play URL and name of every listed device found in the XML into its
     * see51 info (made when missing). Devices not in the list are skipped; empty or broken XML
     * changes nothing past the point where it breaks.
     */
    public static void parseDevInfo(String xml, DeviceList list) {
        if (xml == null || list == null || xml.trim().length() == 0) return;
        try {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(new StringReader(xml));
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG || !"device".equals(p.getName())) continue;
                String id = p.getAttributeValue(null, "id");
                Device dev = id == null ? null : list.getDevice(id);
                if (dev == null) continue;
                DeviceSee51Info info = dev.getSee51Info();
                if (info == null) {
                    info = new DeviceSee51Info(id);
                    dev.setSee51Info(info);
                }
                info.setStatus(toInt(p.getAttributeValue(null, "status")));
                info.setUsername(text(p.getAttributeValue(null, "username")));
                info.setPlayURL(text(p.getAttributeValue(null, "url")));
                String name = p.getAttributeValue(null, "name");
                if (name != null && name.length() > 0) {
                    info.setDeviceName(name);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
