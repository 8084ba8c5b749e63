// Stand-in for simpleKML's Serializer (com.ekito.simpleKML): reads KML with the platform's XmlPullParser into the
// flattened Kml model (Point placemarks become markers, LineStrings polylines, Styles and StyleMaps resolved) and
// writes such a model back as KML with the platform's XmlSerializer.
package com.ekito.simpleKML;

import android.util.Xml;

import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.LineStyler;
import com.ekito.simpleKML.map.MarkerDetails;
import com.ekito.simpleKML.map.StyleMarker;
import com.ekito.simpleKML.map.StylePolyline;
import com.ekito.simpleKML.model.HotSpot;
import com.ekito.simpleKML.model.Icon;
import com.ekito.simpleKML.model.IconStyle;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineStyle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Serializer {

    private static final String NS = "http://www.opengis.net/kml/2.2";

    /**
     * Reading keeps only a few parts of the KML: Styles that have an id, the normal style of each
     * StyleMap, and the Point, LineString and LinearRing coordinates of Placemarks with their
     * name, description, styleUrl and data. Every other element is dropped, whereas simpleKML
     * binds the whole document into its model.
     */
    public Kml read(InputStream source) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(source, null);
        return new Reader(parser).read();
    }

    public void write(Kml kml, File out) throws Exception {
        OutputStream stream = new FileOutputStream(out);
        try {
            write(kml, stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Writing emits only Styles, Point placemarks and LineString placemarks, so reading a file and
     * writing it back loses whatever reading dropped, whereas simpleKML writes its whole model.
     */
    private void write(Kml kml, OutputStream stream) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(stream, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("", NS);
        xml.startTag(NS, "kml");
        xml.startTag(NS, "Document");

        Map<String, IconStyle> iconStyles = new LinkedHashMap<>();
        for (IconStyler styler : kml.getIconStyleList()) {
            iconStyles.put(styler.getId(), styler.getIconStyle());
        }
        Map<String, LineStyle> lineStyles = new LinkedHashMap<>();
        for (LineStyler styler : kml.getLineStyleList()) {
            lineStyles.put(styler.getId(), styler.getLineStyle());
        }
        List<String> styleIds = new ArrayList<>(iconStyles.keySet());
        for (String id : lineStyles.keySet()) {
            if (!styleIds.contains(id)) {
                styleIds.add(id);
            }
        }
        for (String id : styleIds) {
            xml.startTag(NS, "Style").attribute(null, "id", id);
            IconStyle iconStyle = iconStyles.get(id);
            if (iconStyle != null) {
                xml.startTag(NS, "IconStyle");
                if (iconStyle.getIcon() != null) {
                    xml.startTag(NS, "Icon");
                    textElement(xml, "href", iconStyle.getIcon().getHref());
                    xml.endTag(NS, "Icon");
                }
                HotSpot hotSpot = iconStyle.getHotSpot();
                if (hotSpot != null) {
                    xml.startTag(NS, "hotSpot");
                    optionalAttribute(xml, "x", hotSpot.getX());
                    optionalAttribute(xml, "y", hotSpot.getY());
                    optionalAttribute(xml, "xunits", hotSpot.getXunits());
                    optionalAttribute(xml, "yunits", hotSpot.getYunits());
                    xml.endTag(NS, "hotSpot");
                }
                xml.endTag(NS, "IconStyle");
            }
            LineStyle lineStyle = lineStyles.get(id);
            if (lineStyle != null) {
                xml.startTag(NS, "LineStyle");
                textElement(xml, "color", lineStyle.getColor());
                textElement(xml, "width", lineStyle.getWidth() == null ? null : String.valueOf(lineStyle.getWidth()));
                xml.endTag(NS, "LineStyle");
            }
            xml.endTag(NS, "Style");
        }

        for (StyleMarker marker : kml.getMarkers()) {
            MarkerDetails details = marker.getMarkerDetails();
            xml.startTag(NS, "Placemark");
            textElement(xml, "name", details.getName());
            textElement(xml, "description", details.getDescription());
            textElement(xml, "styleUrl", marker.getStyleUrl());
            xml.startTag(NS, "ExtendedData");
            dataElement(xml, "category", details.getCategory());
            dataElement(xml, "url", details.getUrl());
            dataElement(xml, "thumbnail", details.getThumbnail());
            xml.endTag(NS, "ExtendedData");
            xml.startTag(NS, "Point");
            List<LatLng> position = new ArrayList<>();
            position.add(marker.getMarkerOptions().getPosition());
            textElement(xml, "coordinates", coordinates(position));
            xml.endTag(NS, "Point");
            xml.endTag(NS, "Placemark");
        }

        for (StylePolyline polyline : kml.getPolylines()) {
            xml.startTag(NS, "Placemark");
            textElement(xml, "styleUrl", polyline.getStyleUrl());
            xml.startTag(NS, "LineString");
            textElement(xml, "coordinates", coordinates(polyline.getPolylineOptions().getPoints()));
            xml.endTag(NS, "LineString");
            xml.endTag(NS, "Placemark");
        }

        xml.endTag(NS, "Document");
        xml.endTag(NS, "kml");
        xml.endDocument();
        xml.flush();
    }

    private static void textElement(XmlSerializer xml, String name, String text) throws IOException {
        if (text != null && !text.isEmpty()) {
            xml.startTag(NS, name).text(text).endTag(NS, name);
        }
    }

    private static void dataElement(XmlSerializer xml, String name, String value) throws IOException {
        if (value != null && !value.isEmpty()) {
            xml.startTag(NS, "Data").attribute(null, "name", name);
            textElement(xml, "value", value);
            xml.endTag(NS, "Data");
        }
    }

    private static void optionalAttribute(XmlSerializer xml, String name, Object value) throws IOException {
        if (value != null) {
            xml.attribute(null, name, String.valueOf(value));
        }
    }

    private static String coordinates(List<LatLng> points) {
        StringBuilder text = new StringBuilder();
        for (LatLng point : points) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(String.format(Locale.US, "%s,%s", point.longitude, point.latitude));
        }
        return text.toString();
    }

    /** One pass over the document. */
    private static final class Reader {
        private final XmlPullParser mParser;
        private final Deque<String> mPath = new ArrayDeque<>();
        // names of the enclosing Folders, innermost first ("" for a Folder without a name)
        private final Deque<String> mFolderNames = new ArrayDeque<>();

        private final List<IconStyler> mIconStylers = new ArrayList<>();
        private final List<LineStyler> mLineStylers = new ArrayList<>();
        private final Map<String, String> mStyleMapNormal = new HashMap<>();
        private final List<Placemark> mPlacemarks = new ArrayList<>();

        private String mStyleId;
        private IconStyle mIconStyle;
        private LineStyle mLineStyle;
        private String mStyleMapId;
        private String mPairKey;
        private String mPairStyleUrl;
        private Placemark mPlacemark;
        private String mDataName;

        Reader(XmlPullParser parser) {
            mParser = parser;
        }

        Kml read() throws XmlPullParserException, IOException {
            for (int event = mParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = mParser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = mParser.getName();
                    String parent = mPath.peek();
                    if (isText(name)) {
                        onText(name, parent, mParser.getAttributeValue(null, "name"), readText());
                    } else {
                        mPath.push(name);
                        onStart(name, parent);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    mPath.pop();
                    onEnd(mParser.getName());
                }
            }
            return build();
        }

        private String grandparent() {
            Iterator<String> path = mPath.iterator();
            if (path.hasNext()) {
                path.next();
            }
            return path.hasNext() ? path.next() : null;
        }

        private static boolean isText(String name) {
            switch (name) {
                case "name":
                case "description":
                case "styleUrl":
                case "key":
                case "color":
                case "width":
                case "href":
                case "coordinates":
                case "value":
                case "SimpleData":
                    return true;
                default:
                    return false;
            }
        }

        /** The text of the current element, nested markup dropped. */
        private String readText() throws XmlPullParserException, IOException {
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                int event = mParser.next();
                if (event == XmlPullParser.TEXT) {
                    text.append(mParser.getText());
                } else if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return text.toString().trim();
        }

        private void onStart(String name, String parent) {
            switch (name) {
                case "Folder":
                    mFolderNames.push("");
                    break;
                case "Style":
                    mStyleId = mParser.getAttributeValue(null, "id");
                    mIconStyle = null;
                    mLineStyle = null;
                    break;
                case "IconStyle":
                    mIconStyle = new IconStyle();
                    break;
                case "LineStyle":
                    mLineStyle = new LineStyle();
                    break;
                case "hotSpot":
                    if ("IconStyle".equals(parent) && mIconStyle != null) {
                        mIconStyle.setHotSpot(new HotSpot(parseFloat(mParser.getAttributeValue(null, "x")),
                                parseFloat(mParser.getAttributeValue(null, "y")),
                                mParser.getAttributeValue(null, "xunits"),
                                mParser.getAttributeValue(null, "yunits")));
                    }
                    break;
                case "StyleMap":
                    mStyleMapId = mParser.getAttributeValue(null, "id");
                    break;
                case "Pair":
                    mPairKey = null;
                    mPairStyleUrl = null;
                    break;
                case "Placemark":
                    mPlacemark = new Placemark(mFolderNames.isEmpty() ? "" : mFolderNames.peek());
                    break;
                case "Data":
                    mDataName = mParser.getAttributeValue(null, "name");
                    break;
                default:
                    break;
            }
        }

        private void onText(String name, String parent, String nameAttribute, String text) {
            if (parent == null) {
                return;
            }
            switch (name) {
                case "name":
                    if ("Placemark".equals(parent) && mPlacemark != null) {
                        mPlacemark.mName = text;
                    } else if ("Folder".equals(parent) && !mFolderNames.isEmpty()) {
                        mFolderNames.pop();
                        mFolderNames.push(text);
                    }
                    break;
                case "description":
                    if ("Placemark".equals(parent) && mPlacemark != null) {
                        mPlacemark.mDescription = text;
                    }
                    break;
                case "styleUrl":
                    if ("Placemark".equals(parent) && mPlacemark != null) {
                        mPlacemark.mStyleUrl = text;
                    } else if ("Pair".equals(parent)) {
                        mPairStyleUrl = text;
                    }
                    break;
                case "key":
                    if ("Pair".equals(parent)) {
                        mPairKey = text;
                    }
                    break;
                case "color":
                    if ("LineStyle".equals(parent) && mLineStyle != null && !text.isEmpty()) {
                        mLineStyle.setColor(text);
                    }
                    break;
                case "width":
                    Float width = parseFloat(text);
                    if ("LineStyle".equals(parent) && mLineStyle != null && width != null) {
                        mLineStyle.setWidth(width);
                    }
                    break;
                case "href":
                    if ("Icon".equals(parent) && "IconStyle".equals(grandparent()) && mIconStyle != null) {
                        mIconStyle.setIcon(new Icon(text));
                    }
                    break;
                case "coordinates":
                    if (mPlacemark != null) {
                        List<LatLng> points = parseCoordinates(text);
                        if ("Point".equals(parent) && !points.isEmpty()) {
                            mPlacemark.mPoints.add(points.get(0));
                        } else if (("LineString".equals(parent) || "LinearRing".equals(parent)) && !points.isEmpty()) {
                            mPlacemark.mLines.add(points);
                        }
                    }
                    break;
                case "value":
                    if ("Data".equals(parent) && mPlacemark != null && mDataName != null) {
                        mPlacemark.mData.put(mDataName.toLowerCase(Locale.US), text);
                    }
                    break;
                case "SimpleData":
                    if (mPlacemark != null && nameAttribute != null) {
                        mPlacemark.mData.put(nameAttribute.toLowerCase(Locale.US), text);
                    }
                    break;
                default:
                    break;
            }
        }

        private void onEnd(String name) {
            switch (name) {
                case "Folder":
                    if (!mFolderNames.isEmpty()) {
                        mFolderNames.pop();
                    }
                    break;
                case "Style":
                    // a Style inside a Placemark or without an id cannot be referred to
                    if (mStyleId != null && !mStyleId.isEmpty()) {
                        if (mIconStyle != null) {
                            mIconStylers.add(new IconStyler(mStyleId, mIconStyle));
                        }
                        if (mLineStyle != null) {
                            mLineStylers.add(new LineStyler(mStyleId, mLineStyle));
                        }
                    }
                    mStyleId = null;
                    break;
                case "Pair":
                    if (mStyleMapId != null && "normal".equals(mPairKey) && mPairStyleUrl != null) {
                        mStyleMapNormal.put(mStyleMapId, mPairStyleUrl);
                    }
                    break;
                case "StyleMap":
                    mStyleMapId = null;
                    break;
                case "Placemark":
                    if (mPlacemark != null) {
                        mPlacemarks.add(mPlacemark);
                    }
                    mPlacemark = null;
                    break;
                case "Data":
                    mDataName = null;
                    break;
                default:
                    break;
            }
        }

        private Kml build() {
            List<StyleMarker> markers = new ArrayList<>();
            List<StylePolyline> polylines = new ArrayList<>();
            for (Placemark placemark : mPlacemarks) {
                String styleUrl = resolveStyleUrl(placemark.mStyleUrl);
                for (LatLng point : placemark.mPoints) {
                    MarkerOptions options = new MarkerOptions().position(point).title(placemark.mName);
                    String category = placemark.data("category");
                    MarkerDetails details = new MarkerDetails(category.isEmpty() ? placemark.mFolderName : category,
                            placemark.mName, placemark.mDescription, placemark.data("url"), placemark.data("thumbnail"));
                    markers.add(new StyleMarker(options, styleUrl, details));
                }
                for (List<LatLng> line : placemark.mLines) {
                    PolylineOptions options = new PolylineOptions();
                    for (LatLng point : line) {
                        options.add(point);
                    }
                    polylines.add(new StylePolyline(options, styleUrl));
                }
            }
            return new Kml(markers, polylines, mIconStylers, mLineStylers);
        }

        /** A styleUrl naming a StyleMap of this document stands for the map's "normal" style. */
        private String resolveStyleUrl(String styleUrl) {
            if (styleUrl.startsWith("#")) {
                String normal = mStyleMapNormal.get(styleUrl.substring(1));
                if (normal != null) {
                    return normal;
                }
            }
            return styleUrl;
        }

        private static List<LatLng> parseCoordinates(String text) {
            List<LatLng> points = new ArrayList<>();
            for (String tuple : text.trim().split("\\s+")) {
                String[] parts = tuple.split(",");
                if (parts.length >= 2) {
                    try {
                        double longitude = Double.parseDouble(parts[0].trim());
                        double latitude = Double.parseDouble(parts[1].trim());
                        points.add(new LatLng(latitude, longitude));
                    } catch (NumberFormatException e) {
                        // a malformed tuple is skipped
                    }
                }
            }
            return points;
        }

        private static Float parseFloat(String text) {
            if (text == null) {
                return null;
            }
            try {
                return Float.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private static final class Placemark {
        final String mFolderName;
        String mName = "";
        String mDescription = "";
        String mStyleUrl = "";
        final Map<String, String> mData = new HashMap<>();
        final List<LatLng> mPoints = new ArrayList<>();
        final List<List<LatLng>> mLines = new ArrayList<>();

        Placemark(String folderName) {
            mFolderName = folderName;
        }

        String data(String key) {
            String value = mData.get(key);
            return value == null ? "" : value;
        }
    }
}
