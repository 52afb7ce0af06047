/*
 * Extends the driving segment for bike routes. An instruction array whose first field is not an
 * integer, or that otherwise fails base parsing, marks the segment disabled and becomes a summary
 * built from distance and duration. Only enabled segments read the stroke color metadata and draw
 * a path. Disabled ones use the walking icon and separate start and end marker icons.
 */
package org.zenvevex.neshan.routing.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.styles.LineStyle;

public class BikeSegment extends BaseSegment {
    private String strokeColor = null;

    /**
     * super runs parseFields first, so isEnabled already reflects whether base parsing succeeded.
     */
    public BikeSegment(Context context, JSONArray fields, JSONObject data) throws JSONException {
        super(context, fields);
        if (isEnabled()) {
            parseMetadata(data);
            parsePathPoints(data);
        }
    }

    /**
     * Falls back to a light grey when metadata or strokeColor is missing.
     */
    private void parseMetadata(JSONObject data) {
        try {
            JSONObject metadata = data.getJSONObject("metadata");
            strokeColor = metadata.getString("strokeColor");
        } catch (JSONException e) {
            strokeColor = "#cccccc";
        }
    }

    /**
     * Ignores the passed color; parseMetadata always sets strokeColor before parsePathPoints calls
     * this.
     */
    @Override
    protected LineStyle buildLineStyle(int color) {
        return super.buildLineStyle(Color.parseColor(strokeColor));
    }

    @Override
    protected void parseFields(JSONArray instruction) throws JSONException {
        try {
            // This read is only a probe: a non-integer at position 0 throws here, and a
            // JSONException from the base parse is caught the same way.
            instruction.getInt(0);
            super.parseFields(instruction);
        } catch (JSONException e) {
            setDisabled(true);
            parseBikeInstruction(instruction);
        }
    }

    private void parseBikeInstruction(JSONArray instruction) throws JSONException {
        // Positions 2 and 3 hold the distance and duration text passed into the bike template.
        String distance = instruction.getString(2);
        String duration = instruction.getString(3);
        if ("مبدا".equals(instruction.getString(1))) {
            this.instruction = String.format(context.getResources().getStringArray(R.array.bike_instruction_direction_name)[0], distance, duration);
        } else {
            this.instruction = String.format(context.getResources().getStringArray(R.array.bike_instruction_direction_name)[0], distance, duration);
        }
        this.strokeColor = "#cccccc";
    }

    @Override
    public int getDuration() {
        return isEnabled() ? super.getDuration() : R.drawable.ic_directions_walk;
    }

    @Override
    public int getColor2() {
        int color;
        try {
            if (strokeColor == null) {
                color = context.getResources().getColor(R.color.theme_color);
            } else {
                // Keeps the RGB of strokeColor and forces alpha 0xa0; for example, "#ff0000" gives
                // 0xa0ff0000, while an unparsable color falls back to the theme color.
                color = 0xa0000000 | (Color.parseColor(strokeColor) & 0xffffff);
            }
        } catch (Exception e) {
            e.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }
        return color;
    }

    @Override
    protected Bitmap createIconBitmap(int index) {
        if (isEnabled()) {
            return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        } else {
            if (index == 0) {
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_start));
            } else {
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_end));
            }
        }
    }
}
