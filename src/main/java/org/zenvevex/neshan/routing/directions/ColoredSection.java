/*
 * Builds a route section whose map color comes from its own JSON rather than from the caller.
 * parse reads an optional Base64 color under "cl" and an optional polyline group under "g". Both
 * style factories ignore the color passed in and use getColor3 instead. Without a group, the
 * section shows the walking icon.
 */
package org.zenvevex.neshan.routing.directions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.styles.LineStyle;

public class ColoredSection extends RouteInstruction {

    /**
     * These fields have no initializers, so values that parse sets during super(...) are not
     * overwritten afterwards.
     */
    private String color;
    private String group;

    public ColoredSection(Context context, JSONObject jObj) throws JSONException {
        super(context, jObj);
    }

    @Override
    public LineStyle createRouteStyle(int color) {
        return super.createRouteStyle(getColor3());
    }

    @Override
    public LineStyle createOutlineStyle(int color) {
        return super.createOutlineStyle(getColor3());
    }

    @Override
    protected void parse(JSONObject jObj) throws JSONException {
        super.parse(jObj);

        if (jObj.has("cl"))
            color = new String(Base64.decode(jObj.getString("cl"), Base64.DEFAULT));

        // An empty "g" counts as absent: group stays null and the polyline is left unchanged.
        if (jObj.has("g") && !jObj.getString("g").equals("")) {
            group = jObj.getString("g");
            setPolyline(group);
        }
    }

    @Override
    public int getIconResId() {
        return  (group == null || group.equals("") ) ? R.drawable.ic_directions_walk : super.getIconResId();
    }

    @Override
    public int getColor3() {
        int argb;
        try {
            // For example, "#1E90FF" parses to 0xFF1E90FF and becomes 0xA01E90FF; a string that
            // parseColor rejects goes to the catch and falls back to the theme color.
            if (color == null) {
                argb = context.getResources().getColor(R.color.theme_color);
            } else {
                // keep the RGB part and apply a fixed alpha
                argb = (Color.parseColor(color) & 0xffffff) | 0xa0000000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            argb = context.getResources().getColor(R.color.theme_color);
        }
        return argb;
    }

    @Override
    protected Bitmap createFlagBitmap(int group) {
        // Only group values 8 and 9 get the bike start and end markers; every other value gets the
        // flag.
        if(group==8)
            return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_start));
        else if(group==9)
            return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_end));
        else
            return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }
}
