/*
 * Serves as the data source for the per-zoom event layers built by EventLayer, and turns a click
 * on an event marker into a details popup. A click is accepted only for a Point element tagged
 * with "__class_name" "EventLayer". The Title, Description and Type metadata written with that tag
 * are read back, the type is mapped to a drawable, and the activity shows the details on the UI
 * thread.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.overlay.ElementDataSource;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.request.EventEntity;
import org.zenvevex7.vectorelements.VectorElement;

public class EventClickHandler extends ElementDataSource implements ElementClickListener {
    /**
     * Must be a MainActivity, since both runOnUiThread and showEventDetails are reached through a
     * cast to it.
     */
    private final Context activity;

    public EventClickHandler(Context activity) {
        super(MapView.projection);
        this.activity = activity;
    }

    @Override
    public boolean onElementClicked(final VectorElement element) {
        // The instanceof test runs first, so lines and polygons never have their metadata read and
        // fall through to false; only the generated marker points open details, and returning true
        // claims the click.
        if (element instanceof org.zenvevex7.vectorelements.Point &&
                element.getMetaDataElement("__class_name")
                        .equalsIgnoreCase("EventLayer")) {
            ((MainActivity) this.activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = element.getMetaDataElement("Title");
                    String description = element.getMetaDataElement("Description");
                    // The stored type name is turned back into the enum with valueOf, which throws
                    // for a string that is not one of its constants.
                    int typeDrawable = iconForType(EventEntity.EventType.valueOf(element.getMetaDataElement("Type")));
                    ((MainActivity) activity).showEventDetails(title, description, typeDrawable, element.getGeometry().getCenterPos());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Several types share one icon; for example, Parade and WayBlocked both get event_blocked.
     */
    private int iconForType(EventEntity.EventType type) {
        int res = 0;
        switch (type) {
            case RoadBuildingOperations:
            case ConstructionOperations:
            case DrillingOperations:
                res = R.drawable.event_construction;
                break;
            case WayBlocked:
            case Parade:
            case ReligiousBoards:
                res = R.drawable.event_blocked;
                break;
            case Accident:
            case Warning:
                res = R.drawable.event_alert;
                break;
            case SpacialEventGreen:
                res = R.drawable.event_spacial_green;
                break;
            case SpacialEventRed:
                res = R.drawable.event_spacial_red;
                break;
            case SpacialEventOrange:
                res = R.drawable.event_spacial_orange;
                break;
            case SpacialEventPurple:
                res = R.drawable.event_spacial_purple;
                break;
        }
        // A type with no case, such as CustomType, returns the initial 0 rather than a drawable
        // id.
        return res;
    }
}
