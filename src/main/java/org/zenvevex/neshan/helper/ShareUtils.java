/*
 * Turns a map position or a POI into text for sharing. buildLocationCode converts the position to
 * WGS84 and encodes it as an 11-character location code. It shortens that code with a prefix list
 * from resources and joins it with string resources into a link. shareToBot and shareLocation
 * build the message from that link or from describeNode or describePosition, and hand it to
 * AppHelper or to the system chooser.
 */
package org.zenvevex.neshan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.GeoModel;
import org.zenvevex.neshan.tools.OpenLocationCode;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

public class ShareUtils {

    /**
     * Produces the telegram_link resource, then olc_prefix (with "/MAP" appended when lrmStatus is
     * true), then "/", then the shortened code passed through unmapCode, then a prefix digit.
     */
    public static String buildLocationCode(Context context, MapPos position, boolean lrmStatus) {
        int digit = 0; String olcCode = context.getResources().getString(R.string.telegram_link);
        MapPos location = MapView.projection.toWgs84(position);
        // The code is built from latitude then longitude, and 22 / 2 is 11.
        OpenLocationCode encoder = new OpenLocationCode(location.getY(), location.getX(), 22 / 2);
        String code = encoder.getCode().toUpperCase(); String olc = context.getResources().getString(R.string.olc_prefix);
        if (lrmStatus) olc += "/MAP"; String locationCode = code;
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.olc_prefixes);
        // The loop does not stop at a match, so the last matching prefix wins; if the third entry
        // matches, digit becomes 3 and that prefix is cut off the code, and with no match digit
        // stays 0 and the full code is used.
        for (int i = 0 ; i < imgs.length() ; i ++) {
            String olcPrefix = imgs.getString(i);
            if (!StringUtils.hasText(olcPrefix)) continue;
            else if (code.startsWith(olcPrefix.toUpperCase())) {
                digit = i + 1; locationCode = code.substring(olcPrefix.length());
            }
        }
        imgs.recycle();
        return olcCode + olc + "/" + OpenLocationCode.unmapCode(locationCode) + digit;
    }

    /**
     * The message contains the location link, then a short description without a URL, then a fixed
     * handle line.
     */
    public static void shareToBot(Activity activity, MapPos position, POINode poiNode , String title, boolean lrmStatus) {
        String location = buildLocationCode(activity, position, lrmStatus) + "\n";
        if (poiNode != null) {
            location += describeNode(poiNode, false) + "\n";
        } else {
            location += describePosition(position, title, false) + "\n";
        }
        location += "@ExamplePlacesHelper";
        AppHelper.shareToTelegram(activity, location);
    }

    /**
     * Always sends the description with its URL through the system chooser, whatever all is set
     * to.
     */
    public static void shareLocation(Activity activity, MapPos position, POINode poiNode, String title, boolean all) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        if (poiNode != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, describeNode(poiNode, true));
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, describePosition(position, title, true));}
        Intent intent = Intent.createChooser(emailIntent, activity.getResources().getString(R.string.share));
        activity.startActivity(intent);
    }

    /**
     * Writes name and description each on their own line only when hasText accepts them; when all
     * is true, the URL from GeoModel, built from the node's position and rank, is appended.
     */
    public static String describeNode(POINode poiNode, boolean all) {
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.hasText(poiNode.getName())) stringBuilder.append(poiNode.getName()).append('\n');
        if (StringUtils.hasText(poiNode.getDescription())) stringBuilder.append(poiNode.getDescription()).append('\n');
        if (all) {
            GeoModel geoModel = new GeoModel(poiNode.getPosition(), poiNode.getRank());
            stringBuilder.append(geoModel.toGoogleUrl());}
        return stringBuilder.toString();
    }

    /**
     * Writes the title line only when hasText accepts it; when all is true, the URL for the bare
     * position is appended.
     */
    public static String describePosition(MapPos position, String title, boolean all) {
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.hasText(title)) stringBuilder.append(title).append('\n');
        if (all) {
            GeoModel geoModel = new GeoModel(position);
            stringBuilder.append(geoModel.toGoogleUrl());}
        return stringBuilder.toString();
    }
}
