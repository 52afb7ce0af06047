/*
 * Holds the user's favorite POIs on the map and opens the POI screen when one is clicked. The
 * constructor starts a background task that reads the favorites and has each node add itself to
 * this source. A click reads the element's integer "id" metadata and passes it to the activity on
 * the UI thread.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.os.AsyncTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.overlay.ElementDataSource;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.FavoriteHelper;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex7.vectorelements.VectorElement;

class FavoriteLayer extends ElementDataSource implements ElementClickListener {
    private final Context activity;

    public FavoriteLayer(Context context) {
        super(MapView.projection);
        this.activity = context;
        // The load starts as soon as the source is built, so favorites appear on the map some time
        // after construction.
        PoiLoadTask task = new PoiLoadTask();
        task.execute();
    }

    @Override
    public boolean onElementClicked(final VectorElement element) {
        try {
            ((MainActivity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int id = Integer.parseInt(element.getMetaDataElement("id"));
                    ((MainActivity) activity).showPoi(id);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false even after posting showPoi, so the click is not reported as consumed.
        return false;
    }

    private class PoiLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... values) {
            for (POINode node : FavoriteHelper.getFavorites(activity)) {
                node.addToMap(activity, FavoriteLayer.this);
            }
            return null;
        }
    }

}
