package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.view.View;

/**
 * Changes the content view behind the sheet as the sheet moves, and gives the alpha of the dim
 * view over the content. translation is the sheet's visible height, maxTranslation its height when
 * fully expanded and peekedTranslation its height at the current peek.
 */
public interface SheetViewTransformer {

    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
