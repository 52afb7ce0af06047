package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.res.Configuration;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.fragments.MapFragment;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetFragment;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.ScreenPos;

/**
 * Base class for all bottom sheet fragments in main activity, contains common helper methods
 */
public abstract class MainBottomSheetFragment extends BottomSheetFragment {

    /**
     * @return true if it has a MainActivity as parent and BottomSheet in MainActivity is shown
     */
    protected boolean isMainSheetActive() {
        // The checks run left to right, so the MainActivity cast in the last clause happens only
        // after the instanceof test has passed.
        return getActivity() != null && isAdded() &&
                getActivity() instanceof MainActivity &&
                ((MainActivity) getActivity()).getBottomSheet().isSheetShown();
    }

    /**
     * Same as {@link #isMainSheetActive()} with '!'
     */
    protected boolean isMainSheetInactive() {
        return !isMainSheetActive();
    }

    /**
     * collapses MainActivity bottom sheet
     */
    protected void collapseSheet() {
        ((MainActivity) getActivity()).getBottomSheet().peekSheet();
    }

    /**
     * expands MainActivity bottom sheet
     */
    protected void expandSheet() {
        ((MainActivity) getActivity()).getBottomSheet().expandSheet();
    }

    /**
     * @return MapFragment in MainActivity if it is active
     * @see #isMainSheetActive()
     */
    protected MapFragment getMapFragment() {
        // Returns null whenever the sheet is inactive; callers must check the result before use.
        return isMainSheetActive() ? ((MainActivity) getActivity()).getMapFragment() : null;
    }

    /**
     * @return MapView packaged in MainActivity if it is active
     * @see #isMainSheetActive()
     */
    protected MapView getMapView() {
        return isMainSheetActive() ? ((MainActivity) getActivity()).getMapView() : null;
    }

    /**
     * resets the peek active index of MainActivity bottom sheet after a configuration change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isMainSheetActive()) {
            ((MainActivity) getActivity()).getBottomSheet().setPeekActiveIndex(0);
        }
    }

    protected void centerOnPosition(MapPos pos, int mapPadding, float minZoom, boolean pretendExpansion) {
        if (isMainSheetInactive()) return;
        // set zoom level to minimum desired and center location on half top space of map container
        MapView mv = getMapView();
        // The zoom is set instantly to the target level so that the screen offset below is
        // measured at the zoom the camera ends at. It is then restored, so moveTo animates
        // from the original zoom.
        float initialZoom = mv.getZoom();
        mv.setZoom(pretendExpansion ? Math.max(minZoom, initialZoom) : initialZoom, 0.0F);
        // Example: with mapPadding 200, the point 100 px below pos becomes the new center, leaving
        // pos 100 px above the middle of the map.
        int adjustedPaddingBottom = mapPadding / 2;
        int adjustedY = (int) mv.mapToScreen(pos).getY() + adjustedPaddingBottom;
        int adjustedX = (int) mv.mapToScreen(pos).getX();
        MapPos adjustedPos = mv.screenToMap(new ScreenPos(adjustedX, adjustedY));
        mv.setZoom(initialZoom, 0.0F);
        mv.moveTo(adjustedPos, pretendExpansion ? Math.max(minZoom, mv.getZoom()) : mv.getZoom(), 0.5F);
    }

    protected void centerOnPositionDefaultZoom(MapPos pos, int padding, boolean pretendExpansion) {
        // Uses 16 as the minimum zoom, which applies only when pretendExpansion is true.
        centerOnPosition(pos, padding, 16, pretendExpansion);
    }
}
