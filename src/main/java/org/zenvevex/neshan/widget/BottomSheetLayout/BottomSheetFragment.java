package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewParent;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex7.datasources.LocalVectorDataSource;

/**
 * Base of the fragments shown as sheet content. BottomSheetLayout finds the fragment under its
 * tag and calls the onSheet… and onPeekIndexChanged methods, which pass the sheet's state on to
 * the hooks that subclasses override: a peek index reached goes to onStateChange, progress while
 * the sheet moves goes to onSlide, and full expansion goes to onPeekState.
 */
public abstract class BottomSheetFragment extends Fragment {

    /**
     * One set for all sheets, so a sheet can clear what an earlier sheet drew on the map.
     */
    private static final SheetLayers sheetLayers = new SheetLayers();

    /**
     * Called when the sheet has settled at its first peek after being shown.
     */
    public void onSheetShown() {
    }

    /**
     * Called when the sheet reaches a peek index, at the end of a peek animation or while a drag
     * passes one.
     */
    public void onPeekIndexChanged(int peekIndex) {
        onStateChange(peekIndex);
    }

    /**
     * peekTarget is the peek index the sheet moves toward (one past the last peek when it moves
     * toward full expansion), and percent how far it has come from the peek below.
     */
    public void onSheetScrolled(int peekTarget, int percent) {
        onSlide(peekTarget, percent);
    }

    public void onSheetExpanded() {
        onPeekState();
    }

    /**
     * Called when a dismiss starts, before the sheet hides.
     */
    public void onSheetDismissing() {
    }

    @Override
    public void onResume() {
        super.onResume();
        onViewResumed();
    }

    /**
     * The sheet has reached peek index state.
     */
    public void onStateChange(int state) {
    }

    /**
     * The sheet moves toward peek index state (past the last peek: full expansion) and is value
     * percent of the way there.
     */
    public void onSlide(int state, int value) {
    }

    /**
     * The sheet is fully expanded.
     */
    public void onPeekState() {
    }

    /**
     * The fragment has resumed.
     */
    public void onViewResumed() {
    }

    /**
     * Dismisses the BottomSheetLayout that holds this fragment's view. Does nothing when the view
     * is not in one.
     */
    public void dismissSheet() {
        View view = getView();
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null && !(parent instanceof BottomSheetLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((BottomSheetLayout) parent).dismiss();
        }
    }

    /**
     * The map layers that sheets draw on.
     */
    public SheetLayers getLayerManager() {
        return sheetLayers;
    }

    /**
     * Holds the highlight layer that sheets draw on. It is put on the main map, through the
     * LayerController, under the key "__highlight".
     */
    public static class SheetLayers {
        private LocalVectorDataSource highlightLayer;

        /**
         * Creates the layer on first use, and adds it to the map again when it is not on it
         * (before LayerController exists, it is on no map).
         */
        public synchronized LocalVectorDataSource getHighlightLayer() {
            if (highlightLayer == null) {
                highlightLayer = new LocalVectorDataSource(MapView.projection);
            }
            LayerController controller = LayerController.getInstance(null);
            if (controller != null) {
                controller.getLayers().addSourceLayer(highlightLayer, "__highlight", false);
            }
            return highlightLayer;
        }

        /**
         * Removes everything drawn on the highlight layer.
         */
        public synchronized void clear() {
            if (highlightLayer != null) {
                highlightLayer.removeAll();
            }
        }
    }
}
