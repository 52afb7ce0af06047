package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.view.View;

/**
 * Transformer base that dims the content in step with the sheet: no dim while it is hidden and
 * MAX_DIM_ALPHA when it is fully expanded.
 */
public abstract class BaseViewTransformer implements SheetViewTransformer {

    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return translation / maxTranslation * MAX_DIM_ALPHA;
    }
}
