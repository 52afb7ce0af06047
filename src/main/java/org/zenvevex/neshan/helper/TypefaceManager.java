/*
 * Applies the font from the asset path in R.string.font_path to every TextView in an activity's
 * content. applyFont starts at the first child of android.R.id.content, and applyFontToViews
 * recurses through nested ViewGroups. getTypeface loads from the application context saved by the
 * first getInstance call.
 */
package org.zenvevex.neshan.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.shiraz.R;

public class TypefaceManager {

    /**
     * instance and appContext are set together on the first getInstance call and never replaced.
     */
    private static TypefaceManager instance;
    private static Context appContext;

    /**
     * The application context of the first context passed is kept for all later calls. Contexts passed afterwards are
     * ignored.
     */
    public static TypefaceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TypefaceManager();
            appContext = context.getApplicationContext();
        }
        return instance;
    }




    public static void applyFont(Activity activity){
        // The first child of the content frame is the layout given to setContentView. It must be a
        // ViewGroup, or the cast throws.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) root.getChildAt(0);

        applyFontToViews(activity, rootView);
    }
    public static void applyFontToViews(Context context, ViewGroup rootView){
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            // Containers are only descended into. Any TextView subclass, such as Button or
            // EditText, receives the font.
            if (view instanceof ViewGroup) {
                applyFontToViews(context, (ViewGroup)view);
            } else if (view instanceof TextView){
                ((TextView)view).setTypeface(TypefaceManager.getInstance(context).getTypeface());

            }
        }
    }


    /**
     * Builds a new Typeface from the asset on every call, so each TextView in a walk loads the
     * font again. getInstance must have run first, or appContext is null.
     */
    public Typeface getTypeface(){
        return Typeface.createFromAsset(appContext.getAssets(), appContext.getResources().getString(R.string.font_path));
    }



}
