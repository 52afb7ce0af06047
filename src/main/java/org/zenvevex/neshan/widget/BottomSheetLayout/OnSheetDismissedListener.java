package org.zenvevex.neshan.widget.BottomSheetLayout;

/**
 * Told when a dismissed sheet has finished hiding and its view has been removed.
 */
public interface OnSheetDismissedListener {

    void onSheetDismissed(BottomSheetLayout bottomSheetLayout);
}
