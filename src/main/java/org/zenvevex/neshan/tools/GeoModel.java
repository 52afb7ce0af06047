/*
 * Resolves a location or a route from an incoming link and writes it back out as map URLs. The
 * intent constructor parses the URI at once. A link on the domain named by the
 * telegram_link_domain resource is decoded as a short OpenLocationCode; any other link is read
 * from its q, daddr, saddr and i parameters. The positions are then converted from WGS84 into the
 * map projection and handed to the callback. Position A is the destination and B the source, and
 * the URL builders convert both back to WGS84 and write latitude,longitude with optional titles in
 * parentheses.
 */
package org.zenvevex.neshan.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

public class GeoModel {

    /**
     * parseIntent chooses location or point for short-code links, parseUri sets direction when
     * daddr is present, and otherwise the default location stays.
     */
    public enum Mode {
        location, direction, point
    }

    public Mode mode = Mode.location;

    public MapPos positionA;
    public String titleA;
    public MapPos positionB;
    public String titleB;
    /**
     * Read from the i query parameter and written back into the generated URLs; it is 0 when the
     * parameter is missing or not a number, and toGoogleUrl then leaves it out.
     */
    public int index = 0;
    public String message;
    private Callback callback;

    public GeoModel() {

    }

    public GeoModel(Context context, Intent intent, Callback callback) {
        // The callback has to be set before parsing, because parsing calls it synchronously and
        // onResolved therefore runs before this constructor returns.
        this.callback = callback;
        parseIntent(context, intent);
    }

    /**
     * These constructors store positions as given, without projecting them, and leave the callback
     * null; the URL builders treat every position as already being in map projection coordinates.
     */
    public GeoModel(MapPos latLng) {
        positionA = latLng;
    }

    public GeoModel(MapPos latLng, int index) {
        positionA = latLng;
        this.index = index;
    }


    public GeoModel(MapPos positionA, String titleA, MapPos positionB, String titleB, int index) {
        this.positionA = positionA;
        this.titleA = titleA;
        this.positionB = positionB;
        this.titleB = titleB;
        this.index = index;
    }

    private void parseIntent(Context context, Intent intent) {
        String url = intent.getData().toString();
        if (url.contains(context.getResources().getString(R.string.telegram_link_domain))) {
            // The last character of the URL is a 1-based index into the olc_prefixes array, and
            // the seven characters before it form the code body. Example: a URL ending in ABCDEFG2
            // picks the second prefix and passes ABCDEFG to mapCode. A last character that is not
            // a digit makes parseInt throw.
            int index = Integer.parseInt(url.substring(url.length() - 1)) - 1;
            TypedArray array = context.getResources().obtainTypedArray(R.array.olc_prefixes);
            String areaPrefix = array.getString(index);
            array.recycle();
            String olCode = OpenLocationCode.mapCode(url.substring(url.length() - 8, url.length() - 1));
            olCode = areaPrefix + olCode;
            olCode = olCode.toUpperCase();
            // The prefixed code is split after its eighth character, where the plus separator
            // goes, so prefix and body together need at least eight characters. The centre of the
            // decoded area becomes position A, with longitude as x and latitude as y.
            OpenLocationCode.CodeArea olc = OpenLocationCode.decodeCode(olCode.substring(0, 8) + "+" + olCode.substring(8));
            positionA = new MapPos(olc.getCenterLongitude(), olc.getCenterLatitude());
            // A URL containing /MAP opens in location mode, and any other URL opens in point mode.
            if (url.contains("/MAP"))
                mode = Mode.location;
            else
                mode = Mode.point;
            notifyCallback();
        } else {
            parseUri(intent.getData());
        }
    }

    /**
     * Precedence: q fills A, daddr overrides A and switches to direction mode, saddr fills B, and
     * a match on the whole URI fills A last when none of them did. A is the destination and B the
     * source.
     */
    private void parseUri(Uri data) {
        // A geo: URI is opaque, and only a hierarchical one has query parameters to read.
        if (data.isOpaque())
            data = Uri.parse(data.getScheme() + "://" + data.getEncodedSchemeSpecificPart());

        String q = data.getQueryParameter("q");
        String saddr = data.getQueryParameter("saddr");
        String daddr = data.getQueryParameter("daddr");

        try {
            // A missing i parameter comes back as null, and parseInt throws on null as well as on
            // non-numeric text, so both cases fall back to index 0.
            index = Integer.parseInt(data.getQueryParameter("i"));
        } catch (Exception ex) {
            ex.printStackTrace();
            index = 0;
        }

        // Group 1 is the latitude and group 2 the longitude, each written as two integer digits
        // and a fraction; group 4 is the optional title inside parentheses. Example: 29.61,52.53
        // (Shop) gives latitude 29.61, longitude 52.53 and title Shop. The pattern always has four
        // groups, so the groupCount checks below always pass, and group(groupCount()) is group 4.
        // MapPos takes x first, so longitude comes before latitude.
        Pattern latAndLngPattern = Pattern.compile(".*(\\d{2}\\.\\d+),(\\d{2}\\.\\d+)[ ]?(\\((.+)\\))*");

        if (StringUtils.hasText(q)) {
            Matcher matcher = latAndLngPattern.matcher(q);

            if (matcher.matches()){
                if (matcher.groupCount() > 1) {
                    if (StringUtils.hasText(matcher.group(1)) && StringUtils.hasText(matcher.group(2))) {
                        positionA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
                    }
                }

                if (matcher.groupCount() > 2) {
                    if (StringUtils.hasText(matcher.group(matcher.groupCount()))) {
                        titleA = matcher.group(matcher.groupCount());
                    }
                }
            }
        }

        if (StringUtils.hasText(daddr)) {
            // Any non-empty daddr switches to direction mode even when it fails to match the
            // pattern; in that case position A keeps whatever q set.
            mode = Mode.direction;

            Matcher matcher = latAndLngPattern.matcher(daddr);
            if (matcher.matches()){
                if (matcher.groupCount() > 1) {
                    if (StringUtils.hasText(matcher.group(1)) && StringUtils.hasText(matcher.group(2))) {
                        positionA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
                    }
                }

                if (matcher.groupCount() > 2) {
                    if (StringUtils.hasText(matcher.group(matcher.groupCount()))) {
                        titleA = matcher.group(matcher.groupCount());
                    }
                }
            }
        }

        // During parsing, position B and its title come from saddr alone.
        if (StringUtils.hasText(saddr)) {

            Matcher matcher = latAndLngPattern.matcher(saddr);

            if (matcher.matches()) {
                if (matcher.groupCount() > 1) {
                    if (StringUtils.hasText((matcher.group(1))) && StringUtils.hasText(matcher.group(2))) {
                        positionB = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
                    }
                }

                if (matcher.groupCount() > 2) {
                    if (StringUtils.hasText(matcher.group(matcher.groupCount()))) {
                        titleB = matcher.group(matcher.groupCount());
                    }
                }
            }
        }

        Matcher matcher = latAndLngPattern.matcher(data.toString());
        if (positionA == null && matcher.matches()) {
            if (matcher.groupCount() > 1) {
                if (StringUtils.hasText(matcher.group(1)) && StringUtils.hasText(matcher.group(2))) {
                    positionA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
                }
            }

            if (matcher.groupCount() > 2) {
                if (StringUtils.hasText(matcher.group(matcher.groupCount()))) {
                    titleA = matcher.group(matcher.groupCount());
                }
            }
        }


        notifyCallback();

    }

    /**
     * Converts A and B from WGS84 to the map projection in place, so it has to run exactly once
     * per parse, because a second call would project values that are already projected.
     */
    private void notifyCallback() {

        if (positionA != null) {
            positionA = MapView.projection.fromWgs84(positionA);
        }
        if (positionB != null) {
            positionB = MapView.projection.fromWgs84(positionB);
        }

        if (callback != null) {
            callback.onResolved(this);
        }
    }

    /**
     * The comparison happens in map projection coordinates, so the position must already be
     * projected; a null position counts as out of bounds.
     */
    private boolean isInBounds(MapPos pos) {

        return pos != null && AppConfig.MapBounds2.getBounds().contains(pos);
    }

    public boolean hasPositionA() {
        return isInBounds(positionA);
    }

    public boolean hasBothPositions() {
        return isInBounds(positionA) && isInBounds(positionB);
    }

    /**
     * Writes latitude, then longitude, with six decimals, and Locale.ENGLISH keeps the dot as the
     * decimal separator whatever the device language. Example: index 2 with A at 29.61,52.53 gives
     * i=2&q=29.610000,52.530000. Returns null when there is no position A.
     */
    public String toGoogleUrl() {
        String url = null;
        if (positionA != null) {
            final MapPos geoPoint = MapView.projection.toWgs84(positionA);
            if (index != 0) {
                url = String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?i=%d&q=%f,%f",
                        index, geoPoint.getY(), geoPoint.getX());
            } else {
                url = String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?q=%f,%f",
                        geoPoint.getY(), geoPoint.getX());
            }
        }
        return url;
    }

    /**
     * Position A goes into daddr and B into saddr, matching how parseUri reads them, so a parsed
     * link produces the same pair again. The four branches add a parenthesized title only where
     * that title has text, and titles go in without URL encoding. The last branch covers the
     * remaining combination, so null comes back only when a position is missing.
     */
    public String toGoogleRouteUrl() {

        if (positionA != null && positionB != null) {
            final MapPos sourcePoint = MapView.projection.toWgs84(positionA);
            final MapPos destinationPoint = MapView.projection.toWgs84(positionB);

            if (StringUtils.hasText(titleA) && StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?"
                                + "daddr=%f,%f(%s)&saddr=%f,%f(%s)&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), titleA, destinationPoint.getY(), destinationPoint.getX(), titleB, index);
            } else if (StringUtils.hasText(titleA) && !StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?"
                                + "daddr=%f,%f(%s)&saddr=%f,%f&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), titleA, destinationPoint.getY(), destinationPoint.getX(), index);
            } else if (!StringUtils.hasText(titleA) && StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?"
                                + "daddr=%f,%f&saddr=%f,%f(%s)&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), destinationPoint.getY(), destinationPoint.getX(), titleB, index);
            } else if (!StringUtils.hasText(titleA) && !StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?"
                                + "daddr=%f,%f&saddr=%f,%f&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), destinationPoint.getY(), destinationPoint.getX(), index);
            }
        }

        return null;
    }

    /**
     * Same query layout as toGoogleRouteUrl, but on the app's own share host, with the olc_prefix
     * string resource appended to the host before the query.
     */
    public String toShareUrl(Context context) {
        if (positionA != null && positionB != null) {
            final MapPos sourcePoint = MapView.projection.toWgs84(positionA);
            final MapPos destinationPoint = MapView.projection.toWgs84(positionB);

            String url = "http://nav.example" + context.getString(R.string.olc_prefix) + "?";
            if (StringUtils.hasText(titleA) && StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        url + "daddr=%f,%f(%s)&saddr=%f,%f(%s)&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), titleA, destinationPoint.getY(), destinationPoint.getX(), titleB, index);
            } else if (StringUtils.hasText(titleA) && !StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        url + "daddr=%f,%f(%s)&saddr=%f,%f&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), titleA, destinationPoint.getY(), destinationPoint.getX(), index);
            } else if (!StringUtils.hasText(titleA) && StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        url + "daddr=%f,%f&saddr=%f,%f(%s)&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), destinationPoint.getY(), destinationPoint.getX(), titleB, index);
            } else if (!StringUtils.hasText(titleA) && !StringUtils.hasText(titleB)) {
                return String.format(Locale.ENGLISH,
                        url + "daddr=%f,%f&saddr=%f,%f&i=%d",
                        sourcePoint.getY(), sourcePoint.getX(), destinationPoint.getY(), destinationPoint.getX(), index);
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "GeoModel{" +
                "mode=" + mode +
                ", mapPosA=" + positionA +
                ", titleA='" + titleA + '\'' +
                ", mapPosB=" + positionB +
                ", titleB='" + titleB + '\'' +
                ", i=" + index +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * onResolved receives the model with its positions already projected, once for each parsed
     * intent.
     */
    public interface Callback {

        void onResolved(GeoModel model);
    }
}
