/*
 * Fills a point-of-interest bottom sheet after the base sheet has been populated. It adds headers
 * and an icon, validation buttons or a review row for unconfirmed points, creator and editor rows,
 * edit and report options, and an image preview fetched from the server. populatePoiSheet drives
 * everything, and layer id 20000 follows its own path: it gets a different icon source, no
 * validation, creator or report rows, and no gallery. The gallery views are created hidden before
 * loadImages runs, and its asynchronous callback later shows them. The image id list travels from
 * that callback to the preview's click handler through the tag on imageCountView.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.model.a.ButtonItem;
import org.zenvevex.neshan.model.a.ListItem;
import org.zenvevex.neshan.model.a.OptionItem;
import org.zenvevex.neshan.model.a.RowAction;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.request.PointDetailEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends PoiBottomSheetFragment by overriding its click-listener and sheet-population hooks; rows
 * are appended through base helpers such as addRowItem, addListItem and addContentView.
 */
public class PointDetailFragment2 extends PoiBottomSheetFragment {

    private boolean loaded = false;
    private int pendingCount = 0;
    private String pendingText = "";
    private boolean expanded2 = false;
    private TextView imageCountView;
    private ImageView imageView;
    private View galleryView;
    /**
     * Holds the last successful comments response; its images list supplies the preview URL, the
     * count label and the ids passed to the gallery.
     */
    private PointDetailEntity imagesResponse;
    /**
     * Separator placed under the gallery preview; it stays hidden until a response with at least
     * one image arrives.
     */
    private View imageContainer;
    private LinearLayout thumbnailContainer;

    @Override
    protected void setupClickListeners() {
        // The base listeners are installed first; the bottom-reached callback registered
        // afterwards does no work.
        super.setupClickListeners();

        getMainScrollView().setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                // Nothing to do
            }
        });
    }

    @Override
    protected boolean populatePoiSheet() {
        // A false from the base stops population here and is passed on, so none of the rows below
        // are added.
        if (!super.populatePoiSheet()) {
            return false;
        }

        setHeader1(poiInfo.poi.getName(), R.color.theme_color, R.color.white);
        setHeader2(poiInfo.poi.getDescription(), R.color.deep_gray, R.color.white);

        // Layer 20000 loads its icon by poiInfo.name with the address as caption at full opacity.
        // Other layers load by the point's icon name and draw at 0.5 when the point is
        // transparent.
        if (poiInfo.poi.getLayerId() == 20000)
            setIcon(LayerResources.loadIcon(getContext(), poiInfo.name), poiInfo.address, 1f);
        else
            setIcon(LayerResources.loadIcon(getActivity(), poiInfo.poi.getIconName()), null, (poiInfo.poi.isTransparent()) ? .5f : 1f);

        // These two flags pick the validation UI: validated without peers shows the action bar
        // below, and validated with peers shows the review row instead.
        boolean validated = poiInfo.poi.canValidate(getContext());
        boolean needsReview = poiInfo.poi.hasGroupPeers(getContext());

        // Validation actions for pending points
        if (poiInfo.poi.isTransparent() && validated && !needsReview && poiInfo.poi.getLayerId() != 20000) {
            // The action bar also requires a transparent point outside layer 20000; its reject,
            // unsure and confirm buttons each end by calling swapActionLayout.
            setSubheader2("(مکان تایید نشده است)", R.color.warning, R.color.warning);
            showActionBar("صحت مکان مورد تایید است؟",
                    "صحت این مکان نیازمند ارزیابی است",
                    new ButtonItem("رد مکان", R.color.validatation_red, new Runnable() {
                        @Override
                        public void run() {
                            // With a profile, the reject job is queued at once; without one, the
                            // same two steps are handed to a RegistrationDialog as its runnable
                            // instead of running now.
                            if (ProfileManager.hasProfile(getContext())) {
                                JobManager.getInstance(getContext()).addValidateJob(poiInfo.poi.getId(), false);
                                swapActionLayout();
                            } else {
                                new RegistrationDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        JobManager.getInstance(getContext()).addValidateJob(poiInfo.poi.getId(), false);
                                        swapActionLayout();
                                    }
                                }).show4();
                            }
                        }
                    }), new ButtonItem("نمی دانم", R.color.deep_gray, new Runnable() {
                        @Override
                        public void run() {
                            swapActionLayout();
                            // After 600 ms, the view stored under "reviewHandler" in extras is
                            // animated to 32 dp; the null check skips the animation when no such
                            // view was passed in.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extras.get("reviewHandler") != null)
                                        DensityUtils.animateHeight((View) extras.get("reviewHandler"), 75, DensityUtils.dpToPx(getActivity(), 32));
                                }
                            }, 600);
                        }
                    }), new ButtonItem("تایید", R.color.validatation_green, new Runnable() {
                        @Override
                        public void run() {
                            // Mirrors the reject button but queues the validate job with true.
                            if (ProfileManager.hasProfile(getContext())) {
                                JobManager.getInstance(getContext()).addValidateJob(poiInfo.poi.getId(), true);
                                swapActionLayout();
                            } else {
                                new RegistrationDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        JobManager.getInstance(getContext()).addValidateJob(poiInfo.poi.getId(), true);
                                        swapActionLayout();
                                    }
                                }).show4();
                            }
                        }
                    }));
        }

        // Show review row if needs review and validated
        if (needsReview && validated && poiInfo.poi.getLayerId() != 20000) {
            // Tapping the review row opens the point editor for this id and then reloads the same
            // point into the sheet.
            addRowItem(new RowAction("صحت این مکان نیازمند ارزیابی است", 0, 0, 0, R.color.warning, R.color.white, Gravity.CENTER, new Runnable() {
                @Override
                public void run() {
                    ActivityNavigator.openPointEdit((AppCompatActivity) getActivity(), poiInfo.poi.getId());
                    loadPoi(poiInfo.poi.getId());
                }
            }), true);
        }

        addSeparator(true);

        // Creator and editor rows
        if (poiInfo.poi.getLayerId() != 20000) {

            // Each row is added only for a non-zero id; the trailing separator appears only when
            // at least one of the two rows was added.
            if (poiInfo.poi.getPlayerId() != 0) {
                createActionRow(new ListItem("ثبت شده توسط:", poiInfo.poi.getPlayerName(), R.drawable.ic_add_location_white_18dp, new Runnable() {

                    @Override
                    public void run() {
                        ProfileManager.loadProfile(getActivity(), poiInfo.poi.getPlayerId());
                    }
                }));
            }

            if (poiInfo.poi.getEditorId() != 0) {
                createActionRow(new ListItem("ویرایش شده توسط:", poiInfo.poi.getEditorName(), R.drawable.ic_edit_location_white_18dp, new Runnable() {

                    @Override
                    public void run() {
                        ProfileManager.loadProfile(getActivity(),  poiInfo.poi.getEditorId());
                    }
                }));
            }

            if (poiInfo.poi.getPlayerId() != 0 || poiInfo.poi.getEditorId() != 0) {
                addSeparator(true);
            }

        }

        // Bottom padding
        addPeekOffset(8);


        // Edit action
        if (poiInfo.poi.canEdit(getContext()) || poiInfo.poi.getLayerId() == 20000) {
            // Offered when the user can edit the point, or always for layer 20000.
            addListItem(new OptionItem("ویرایش یا تکمیل اطلاعات", R.drawable.ic_mode_edit_white_18dp, new Runnable() {
                @Override
                public void run() {
                    MapView mapView = getMapView();
                    UserProfile pi = UserProfile.getInstance(getContext());
                    // The mode argument is 8 for layer 20000 or the user's own point, 2 for
                    // level-2 users and 3 for level 3 and above. A user below level 2 tapping
                    // someone else's point matches no branch, so nothing opens.
                    if (poiInfo.poi.getLayerId() == 20000 || poiInfo.poi.getPlayerId() == pi.getPlayerId()) {
                        ActivityNavigator.openAddPoint(getContext(), 8, poiInfo.poi.getPosition().getX(), poiInfo.poi.getPosition().getY(), poiInfo.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    } else {
                        if (pi.getUserLevel() == 2) {
                            ActivityNavigator.openAddPoint(getContext(), 2, poiInfo.poi.getPosition().getX(), poiInfo.poi.getPosition().getY(), poiInfo.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                        } else if (pi.getUserLevel() >= 3) {
                            ActivityNavigator.openAddPoint(getContext(), 3, poiInfo.poi.getPosition().getX(), poiInfo.poi.getPosition().getY(), poiInfo.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                        }
                    }
                }
            }), false);
        }

        // Report a problem
        if (poiInfo.poi.getName() != null && !poiInfo.poi.isTransparent() && poiInfo.poi.getLayerId() != 20000) {
            // Reporting needs a non-null name and a confirmed (non-transparent) point; the report
            // receives the text "name - description".
            addListItem(new OptionItem("گزارش اشکال برای این مکان", R.drawable.ic_report_white_18dp, new Runnable() {
                @Override
                public void run() {
                    ActivityNavigator.openErrorPointReport(getActivity(), poiInfo.poi.getId(), poiInfo.poi.getName() + " - " + poiInfo.poi.getDescription());
                }
            }), false);
        }

        // Add image gallery viewer
        if (poiInfo.poi.getLayerId() != 20000) {
            // The order matters: galleryView and imageContainer must be assigned before
            // loadImages, because its callback sets their visibility.
            galleryView = createImageViewer();
            imageContainer = addSeparator(false);
            imageContainer.setVisibility(View.GONE);
            loadImages();
        }


        // Runs last, after every row and peek offset above has been added.
        expandToPeek();
        return true;
    }

    private View createImageViewer() {
        // Inflated without a parent and kept GONE until loadImages finds images; addContentView
        // then places it in the sheet.
        View imageViewBind = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);
        imageView = (ImageView) imageViewBind.findViewById(R.id.ivImage);
        imageCountView = (TextView) imageViewBind.findViewById(R.id.tvImageCount);
        imageCountView.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        imageViewBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing opens until loadImages has stored the image id list in the tag; the list
                // reaches GalleryActivity under the "lists" key.
                if (imageCountView.getTag() != null && imageCountView.getTag() instanceof List) {
                    ArrayList<Integer> images = (ArrayList<Integer>) imageCountView.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("lists", images);
                    final Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            }
        });

        imageViewBind.setVisibility(View.GONE);
        addContentView(imageViewBind);
        return imageViewBind;
    }

    /**
     * Builds a right-aligned 32 dp row holding the subtitle in the theme colour, then the label
     * with its icon on the right, both at 12 sp. It increases the peek offset by the same 32.
     */
    private View createActionRow(final ListItem item) {
        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setGravity(Gravity.RIGHT);
        // Resolves the theme's selectableItemBackground so the row shows touch feedback; the
        // TypedArray is recycled once its single resource id has been read.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        main.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();

        TextView top = new TextView(getContext());
        top.setText(item.subtitle);
        top.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        top.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 12), 0);
        top.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        top.setTextColor(getResources().getColor(R.color.theme_color));
        top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT, so each text view is as wide as its text
        // and as tall as the row.
        main.addView(top, new LinearLayout.LayoutParams(-2, -1));


        TextView btm = new TextView(getContext());
        btm.setText(item.label);
        btm.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        // The 48 dp right padding keeps the label clear of the subtitle, while the icon sits 12 dp
        // from the label text.
        btm.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 48), 0);
        btm.setCompoundDrawablePadding(DensityUtils.dpToPx(getContext(), 12));
        btm.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btm.setTextColor(getResources().getColor(R.color.text));
        btm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btm.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.iconRes), null);
        // Index 2 of the compound drawables is the right-hand icon. mutate() gives it its own
        // state, so the tint does not spread to other users of the same drawable resource.
        Drawable drawable = btm.getCompoundDrawables()[2];
        drawable.mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        main.addView(btm, new LinearLayout.LayoutParams(-2, -1));


        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is posted to the handler rather than run inline, so it executes after
                // the click dispatch returns; a null action makes the row inert.
                if (item.action != null)
                    new Handler().post(item.action);
            }
        });
        addContentViewWithParams(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 32)));
        // The peek offset matches the 32 dp row height, so the collapsed sheet still reveals the
        // row.
        addPeekOffset(32);
        return main;
    }

    /**
     * Adds an 84 dp square thumbnail with an 8 dp left margin, tagged with the given string, but
     * only when thumbnailContainer has been set.
     */
    public void addThumbnail(Bitmap bm, String tag) {
        if (thumbnailContainer != null) {
            LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 84), DensityUtils.dpToPx(getContext(), 84));
            ivp.setMargins(DensityUtils.dpToPx(getContext(), 8), 0, 0, 0);
            ImageButton thumb = new ImageButton(getContext());
            thumb.setLayoutParams(ivp);
            thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumb.setImageBitmap(bm);
            thumb.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_routing_location_detail));
            thumb.setTag(tag);
            thumbnailContainer.addView(thumb);
        }
    }

    private void loadImages(){

        // Requests the point's comments asynchronously by its server id and the login token;
        // Retrofit delivers the reply to one of the two callbacks below.
        ApiFactory.getShirazService().getPointComments(poiInfo.poi.getServerId(), 15, AppHelper.getLoginToken(getContext())).enqueue(new Callback<PointDetailEntity>() {
            @Override
            public void onResponse(Call<PointDetailEntity> call, Response<PointDetailEntity> response) {
                // The response arrives asynchronously. Nothing is touched unless getActivity() is non-null
                // and isAdded() is true, so a late reply never updates these views.
                if (getActivity() == null || !isAdded())return;
                if(response != null && response.body() != null){
                    imagesResponse = response.body();
                    // One image or more shows the preview and separator. More than one also shows
                    // a count label, for example 3 images gives "3 عکس" with Locale.US digits;
                    // exactly one hides the label.
                    if (imagesResponse.images.size() > 0) {
                        galleryView.setVisibility(View.VISIBLE);
                        imageContainer.setVisibility(View.VISIBLE);
                        if (imagesResponse.images.size() > 1) {
                            imageCountView.setVisibility(View.VISIBLE);
                            imageCountView.setText(String.format(Locale.US, "%d عکس", imagesResponse.images.size()));
                        } else {
                            imageCountView.setVisibility(View.GONE);
                        }
                        // The tag is set even for a single image, so tapping still opens the
                        // gallery; the preview URL is built from the first id as mediaUrl +
                        // "poi/Image/" + id + "/getImage".
                        imageCountView.setTag(imagesResponse.images);
                        String url = AppConfig.mediaUrl + "poi/Image/" + imagesResponse.images.get(0) + "/getImage";
                        ImageCache.getDiskCache(getActivity()).load(url).into(imageView);
                        // Show the preview in grayscale
                        ColorMatrix matrix = new ColorMatrix();
                        // The filter is set on the ImageView itself, not on the bitmap, so it
                        // applies to whatever image the cache loads into that view.
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        imageView.setColorFilter(filter);
                    } else {
                        // An empty image list hides the preview and separator and blanks the count
                        // text.
                        galleryView.setVisibility(View.GONE);
                        imageContainer.setVisibility(View.GONE);
                        imageCountView.setText("");
                    }
                }
            }

            @Override
            public void onFailure(Call<PointDetailEntity> call, Throwable t) {
                // A failed request is only logged; the gallery and separator keep the GONE state
                // set when they were created.
                t.printStackTrace();
            }
        });
    }
}
