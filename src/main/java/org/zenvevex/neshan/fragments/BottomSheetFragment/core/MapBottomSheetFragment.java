/*
 * Drives a place-detail panel in the host activity's bottom sheet. The panel holds header lines,
 * an icon or loader, a rating row, tags, up to three frequent-action buttons, a flip-over action
 * bar and a scrolling body of rows. onCreateView runs findViews, resetViews, setupColors,
 * setupViews and setupClickListeners in that order. Subclasses then fill content through the add
 * and set helpers, and rows added with adjustPeek grow the static peekHeight that expandToPeek
 * hands to the sheet. The sheet reports back through onPeekState, onStateChange and onSlide, which
 * resize the header and move colours between stored normal and expanded resource ids.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.adapter.MenuAdapter;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.ShareUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helper.ViewAnimator;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.FavoriteHelper;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.ListItem;
import org.zenvevex.neshan.model.a.ActionEntry;
import org.zenvevex.neshan.model.a.BusTag;
import org.zenvevex.neshan.model.a.ButtonItem;
import org.zenvevex.neshan.model.a.OptionItem;
import org.zenvevex.neshan.model.a.RowAction;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;

/**
 * Subclasses supply the content, and may override onMenuItemClick, initFrequentActions and the
 * setup steps called from onCreateView. The three sheet callbacks at the end of the class keep the
 * header in step with the sheet's position.
 */
public abstract class MapBottomSheetFragment extends MainBottomSheetFragment {

    /**
     * Static, so a single value is shared by every instance of every subclass. findViews and
     * resetViews set peekHeight back to defaultPeekHeight. After that only addPeekOffset changes
     * it, and only upward: 114 plus 68 and 17 for the first action row gives 199.
     */
    public static int defaultPeekHeight = 114, peekHeight;
    /**
     * Set by the first state-1 onSlide call whose value is below 100, and cleared only by
     * resetViews. Until it is set, onSlide calls in state 2 change nothing.
     */
    private boolean expanded = false;
    /**
     * Guards the one-time 68 plus separator growth shared by setFrequentActions and showActionBar.
     * Calling both, or either one twice, adds that growth once per reset.
     */
    private boolean actionsShown = false;
    /**
     * These two flags tell the state callbacks which round header buttons to show, scale and
     * recolour. A button whose flag is false is left alone by those callbacks.
     */
    private boolean hasActionButton = false;
    private boolean hasTelegramButton = false;

    private RelativeLayout mainLayout;
    private RelativeLayout headerLayout;

    private ImageButton actionButton;
    private ImageButton telegramButton;
    private ImageButton moreButton;
    private ImageButton backButton;

    private ImageView iconView;

    private ProgressBar loadingBar;


    private LinearLayout header1Layout;
    private TextView header1Text;
    /**
     * Each normal/expanded pair holds the colour for the white header (state 0) and for the
     * theme-coloured header. setHeader1, setHeader2, setSubheader2 and setHeader3 replace their
     * own pair. resetViews restores the text/white and deep_gray/gray defaults.
     */
    private int header1NormalColor;
    private int header1ExpandedColor;

    private TextView subheader1Text;
    private int subheader1NormalColor;
    private int subheader1ExpandedColor;


    private LinearLayout header2Layout;
    private TextView header2Text;
    private int header2NormalColor;
    private int header2ExpandedColor;

    private TextView subheader2Text;
    private int subheader2NormalColor;
    private int subheader2ExpandedColor;


    private LinearLayout header3Layout;
    private TextView header3Text;
    private int header3NormalColor;
    private int header3ExpandedColor;

    private TextView subheader3Text;
    private int subheader3NormalColor;
    private int subheader3ExpandedColor;


    private LinearLayout rateLayout;
    private TextView rateText;
    private int rateNormalColor;
    private int rateExpandedColor;

    private RatingBar ratingBar;

    private InteractiveScrollView mainScrollView;
    private LinearLayout baseLayout;

    private View shadowView;
    private LinearLayout tagLayout;

    private RelativeLayout actionLayout;
    private RelativeLayout actionBackLayout;
    private TextView titleText;
    private Button leftButton;
    private Button centerButton;
    private Button rightButton;
    private LinearLayout actionButtonsLayout;

    /**
     * Only setIconWithTint stores non-zero values here. Every state callback checks that both
     * tints are above 0 before touching the icon's view-level colour filter.
     */
    private int iconNormalTint;
    private int iconExpandedTint;

    /**
     * Built by initFrequentActions and keyed by each entry's key. Nothing in this class displays
     * the map directly; only lists passed to setFrequentActions become buttons.
     */
    protected Map<String, ActionEntry> frequentActions;
    /**
     * Items listed by the overflow popup. resetViews clears the list, so items must be added again
     * after each reset.
     */
    protected List<ListItem> menuItems;

    /**
     * Scratch state shared between content setup and the action handlers. Keys read in this class
     * are poi, pos, title, number, faveHandler and reviewHandler. The last two are written by
     * addFrequentAction and showActionBar. Each read casts to a fixed type, so storing a different
     * type under a key throws ClassCastException when that handler runs.
     */
    protected Map<String, Object> extras;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_map_detail, container, false);
        // findViews must run first. It creates menuItems, extras and frequentActions, which
        // resetViews clears, and it fills every view field the later steps use.
        findViews(view);
        // resetViews also calls into MainActivity, so the fragment must already be attached to
        // that activity when its view is created.
        resetViews();
        // Fonts and round-button tints are applied after the reset. setupViews then collapses the
        // sheet, and setupClickListeners wires the header controls.
        setupColors(view);
        setupViews();
        setupClickListeners();
        return view;
    }

    /**
     * Dismisses the activity's bottom sheet outright. The back and header taps below only move the
     * sheet to peek index 1.
     */
    protected void collapseSheet2() {
        ((MainActivity) getActivity()).getBottomSheet().dismiss();
    }


    protected void setupClickListeners() {
        // The more button opens the overflow popup anchored to itself.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(moreButton);
            }
        });

        // A tap on back and a tap anywhere on the header both select peek index 1 rather than
        // closing the sheet.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getBottomSheet().setPeekActiveIndex(1);
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getBottomSheet().setPeekActiveIndex(1);
            }
        });
    }

    public void showMenu(View anchor) {
        // A new popup and adapter are built on every tap, so changes to menuItems appear the next
        // time the menu opens.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        MenuAdapter adapter = new MenuAdapter(getContext());
        adapter.addAll(menuItems);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        // 224dp is converted to pixels for the current screen density.
        popup.setWidth(DensityUtils.dpToPx(getContext(), 224.0f));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The subclass hook receives the adapter's row id narrowed from long to int, not
                // the list position.
                onMenuItemClick((int) id);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Empty hook; subclasses map menu ids to their own actions here.
     */
    protected void onMenuItemClick(int id) {

    }

    /**
     * Applies the accumulated peekHeight to peek index 1 and then expands. Nothing happens unless
     * getActivity() is non-null and isAdded() holds.
     */
    protected void expandToPeek() {
        // Both checks guard the MainActivity cast and the sheet calls against a fragment that is
        // detached or not yet added.
        if (getActivity() != null) {
            if (isAdded()) {
                ((MainActivity) getActivity()).getBottomSheet().updatePeekHeight(1, peekHeight);
                expandSheet();
            }
        }
    }

    protected void setupViews() {
        // collapseSheet is the inherited sheet control. An override of setupViews that skips super
        // also skips this collapse.
        collapseSheet();
    }

    protected void setupColors(View view) {
        // The app font is applied to every view in the inflated tree before any dynamic rows
        // exist. Rows, tags and buttons added later set their typeface themselves.
        TypefaceManager.applyFontToViews(getActivity(), (ViewGroup) view);
        // mutate() gives each button its own drawable state, so the tint does not spread to other
        // users of the same background drawable.
        actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        telegramButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.telegram), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Colours are stored as resource ids and resolved through getResources().getColor only when applied. A 0
     * icon tint means no tint.
     */
    protected void findViews(View view) {
        mainLayout = (RelativeLayout) view.findViewById(R.id.rlMain);

        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);

        actionButton = (ImageButton) view.findViewById(R.id.ibAction);
        telegramButton = (ImageButton) view.findViewById(R.id.ibTelegram);
        moreButton = (ImageButton) view.findViewById(R.id.ibMore);
        backButton = (ImageButton) view.findViewById(R.id.ibBack);

        iconView = (ImageView) view.findViewById(R.id.ivIcon);

        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoad);

        header1Layout = (LinearLayout) view.findViewById(R.id.llH1);
        header1Text = (TextView) view.findViewById(R.id.tvH1);
        subheader1Text = (TextView) view.findViewById(R.id.tvSH1);

        header2Layout = (LinearLayout) view.findViewById(R.id.llH2);
        header2Text = (TextView) view.findViewById(R.id.tvH2);
        subheader2Text = (TextView) view.findViewById(R.id.tvSH2);

        header3Layout = (LinearLayout) view.findViewById(R.id.llH3);
        header3Text = (TextView) view.findViewById(R.id.tvH3);
        subheader3Text = (TextView) view.findViewById(R.id.tvSH3);

        rateLayout = (LinearLayout) view.findViewById(R.id.llRate);
        rateText = (TextView) view.findViewById(R.id.tvRate);
        ratingBar = (RatingBar) view.findViewById(R.id.rtbRate);

        mainScrollView = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);

        shadowView = view.findViewById(R.id.vShadow);
        tagLayout = (LinearLayout) view.findViewById(R.id.llTag);

        actionLayout = (RelativeLayout) view.findViewById(R.id.rlAction);
        actionBackLayout = (RelativeLayout) view.findViewById(R.id.rlActionBack);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        leftButton = (Button) view.findViewById(R.id.btnLeft);
        centerButton = (Button) view.findViewById(R.id.btnCenter);
        rightButton = (Button) view.findViewById(R.id.btnRight);
        actionButtonsLayout = (LinearLayout) view.findViewById(R.id.llAction);

        // Drops any growth a previous instance left in the static peek height.
        peekHeight = defaultPeekHeight;

        header1NormalColor = R.color.text;
        header1ExpandedColor = R.color.white;
        subheader1NormalColor = R.color.text;
        subheader1ExpandedColor = R.color.white;
        header2NormalColor = R.color.text;
        header2ExpandedColor = R.color.white;
        subheader2NormalColor = R.color.text;
        subheader2ExpandedColor = R.color.white;
        header3NormalColor = R.color.text;
        header3ExpandedColor = R.color.white;
        subheader3NormalColor = R.color.text;
        subheader3ExpandedColor = R.color.white;
        rateNormalColor = R.color.deep_gray;
        rateExpandedColor = R.color.gray;

        iconNormalTint = 0;
        iconExpandedTint = 0;

        // Fresh containers are made on each view creation. initFrequentActions runs after them
        // because it fills frequentActions.
        frequentActions = new HashMap<>();
        menuItems = new ArrayList<>();

        extras = new HashMap<>();

        initFrequentActions();
    }


    /**
     * Hides every optional part, shows the loader and empties the dynamic containers, menuItems
     * and extras. hasActionButton is cleared here; hasTelegramButton is not, so the state
     * callbacks keep restyling that button.
     */
    protected void resetViews() {
        // The loader shows and the icon is hidden until hideLoading, setIcon or setIconWithTint
        // runs.
        loadingBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        header1Layout.setVisibility(View.GONE);
        header1Text.setVisibility(View.GONE);
        subheader1Text.setVisibility(View.GONE);
        header2Layout.setVisibility(View.GONE);
        header2Text.setVisibility(View.GONE);
        subheader2Text.setVisibility(View.GONE);
        header3Layout.setVisibility(View.GONE);
        header3Text.setVisibility(View.GONE);
        subheader3Text.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionBackLayout.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the round buttons' space, so the header does not shift
        // when they appear.
        actionButton.setVisibility(View.INVISIBLE);
        telegramButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        // Removes dynamic action buttons, body rows and tags. The faveHandler and reviewHandler
        // views they held also leave extras with the clear below.
        actionButtonsLayout.removeAllViews();
        baseLayout.removeAllViews();
        tagLayout.removeAllViews();

        iconView.setAlpha(1.0f);

        menuItems.clear();
        extras.clear();

        expanded = false;
        actionsShown = false;
        hasActionButton = false;
        peekHeight = defaultPeekHeight;

        header1NormalColor = R.color.text;
        header1ExpandedColor = R.color.white;
        subheader1NormalColor = R.color.text;
        subheader1ExpandedColor = R.color.white;
        header2NormalColor = R.color.text;
        header2ExpandedColor = R.color.white;
        subheader2NormalColor = R.color.text;
        subheader2ExpandedColor = R.color.white;
        header3NormalColor = R.color.text;
        header3ExpandedColor = R.color.white;
        subheader3NormalColor = R.color.text;
        subheader3ExpandedColor = R.color.white;
        rateNormalColor = R.color.deep_gray;
        rateExpandedColor = R.color.gray;

        // Tints are cleared last. The sheet then returns to peek index 0 and the activity's
        // onDetailReset runs, and both casts need a MainActivity host.
        iconNormalTint = 0;
        iconExpandedTint = 0;

        ((MainActivity) getActivity()).getBottomSheet().setPeekActiveIndex(0);
        ((MainActivity) getActivity()).onDetailReset();
    }

    protected void showDeleteDialog() {
        UserProfile userProfile = UserProfile.getInstance(getContext());
        // The POINode must be stored under poi. With none, or with a point that fails the owner
        // check, the method returns without showing any dialog.
        final POINode point = (POINode) extras.get("poi");
        // only private points or points owned by the current user can be deleted
        if (point != null && (point.getLayerId() == 20000 || point.getPlayerId() == userProfile.getPlayerId())) {
            // The typeface is loaded from the asset path in R.string.font_path on each call.
            final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                    getResources().getString(R.string.font_path));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.areYouSure));
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Pending add-point jobs for this id are dropped before the stored
                                // point is deleted. After that the activity reloads its points.
                                JobManager.getInstance(getActivity()).removeAddPointJobs(point.getId());
                                PointStore pointStore = new PointStore(
                                        getActivity());
                                pointStore.deletePoint(point.getId());
                                ((MainActivity) getActivity()).refreshPoints();
                                // The dialog is closed before the sheet is hidden.
                                dialog.cancel();

                                // refreshPoints above has cleared and redrawn the 20000 layer. Hiding
                                // the sheet runs only while getActivity() is non-null and isAdded()
                                // holds.
                                if (getActivity() != null) {
                                    if (isAdded()) {
                                        collapseSheet2();
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception skips the remaining steps, including hiding the
                                // sheet, and is only printed.
                                e.printStackTrace();
                            }
                        }
                    });
            builder.setNegativeButton(getResources()
                            .getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

            // The typefaces are set after show() because the dialog builds its buttons when shown;
            // getButton returns null before that.
            AlertDialog alertDialog = builder.show();

            // apply custom typeface
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTypeface(typeface);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTypeface(typeface);
        }
    }

    protected void addContact() {
        // The contacts insert screen is pre-filled with the title and number from extras, passed
        // through as stored.
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, (String) extras.get("title"));
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) extras.get("number"));
        startActivity(addContactIntent);
    }

    protected void dialPhone() {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + extras.get("number")));
        startActivity(callIntent);
    }

    /**
     * pos must be stored in extras as a MapPos.
     */
    protected void showNearby() {
        ((MainActivity) getActivity()).showNearby((MapPos) extras.get("pos"));
    }


    protected void toggleFavorite() {
        // The favourite button is registered by addFrequentAction when a fave entry is displayed.
        // Without that entry the toggle is skipped.
        if (extras.get("faveHandler") != null)
            FavoriteHelper.toggleFavorite(getActivity(), (POINode) extras.get("poi"), (Button) extras.get("faveHandler"));
    }

    protected void shareLocation() {
        if (isMainSheetActive()) {
            // Runs only while isMainSheetActive() holds. The final argument is true exactly when
            // extras has no poi.
            ShareUtils.shareLocation(getActivity(), (MapPos) extras.get("pos"), (POINode) extras.get("poi"), (String) extras.get("title"), extras.get("poi") == null);
        }
    }

    /**
     * Takes the same inputs and the same guard as shareLocation, but sends them through
     * ShareUtils.shareToBot. It is reached from the telegram header button and from the telegram
     * frequent action.
     */
    protected void openTelegram() {
        if (isMainSheetActive()) {
            ShareUtils.shareToBot(getActivity(), (MapPos) extras.get("pos"), (POINode) extras.get("poi"), (String) extras.get("title"), extras.get("poi") == null);
        }
    }

    protected void addPersonalPlace() {
        MapView mapView = ((MainActivity) getActivity()).getMapView();
        MapPos pos = (MapPos) extras.get("pos");
        // pos must be in extras, since a missing one throws NullPointerException on getX. The
        // map's zoom, rotation and focus position go along with the point.
        ActivityNavigator.openAddPoint(getContext(), 9, pos.getX(), pos.getY(), -1, 20000, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    public InteractiveScrollView getMainScrollView() {
        return mainScrollView;
    }

    /**
     * Subclasses call this once content is ready. It reports that to the activity through
     * onDetailLoaded before revealing the overflow button.
     */
    protected void showMoreButton() {
        ((MainActivity) getActivity()).onDetailLoaded();
        moreButton.setVisibility(View.VISIBLE);
    }

    protected void addTag(BusTag busTag) {
        TextView textView = new TextView(getContext());
        // box_rounded is tinted per tag below through mutate(), so each tag keeps its own
        // busTag.colorRes.
        Drawable drawable = getResources().getDrawable(R.drawable.box_rounded);
        textView.setBackgroundDrawable(drawable);
        // The tag has 6dp side padding and 2dp vertical padding. The 2dp value also serves as the
        // left and right margin between tags.
        int sidePaddings = DensityUtils.dpToPx(getContext(), 6.0f);
        int verticalPaddings = DensityUtils.dpToPx(getContext(), 2.0f);
        textView.setPadding(sidePaddings, verticalPaddings, sidePaddings, verticalPaddings);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setText(busTag.label);
        textView.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        textView.getBackground().mutate().setColorFilter(getResources().getColor(busTag.colorRes), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(verticalPaddings, 0, verticalPaddings, 0);
        tagLayout.addView(textView, params);
        // The tag strip becomes visible with its first tag. resetViews empties the strip but does
        // not hide it.
        tagLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A null header1 leaves the text, visibility and stored colour pair untouched. Otherwise the
     * normal colour is applied at once, and both ids are kept for the state callbacks.
     */
    protected void setHeader1(String header1, int normalColorId, int expandedColorId) {
        if (header1 != null) {
            header1Text.setText(header1);
            header1Text.setTextColor(getResources().getColor(normalColorId));
            header1Text.setVisibility(View.VISIBLE);

            header1NormalColor = normalColorId;
            header1ExpandedColor = expandedColorId;

            header1Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the text. The current colour and the stored colour pair stay as they were.
     */
    protected void setHeader1Text(String header1) {
        if (header1 != null) {
            header1Text.setText(header1);
            header1Text.setVisibility(View.VISIBLE);
            header1Layout.setVisibility(View.VISIBLE);
        }
    }

    protected void setHeader2(String header2, int normalColorId, int expandedColorId) {
        if (header2 != null) {
            header2Text.setText(header2);
            header2Text.setTextColor(getResources().getColor(normalColorId));
            header2Text.setVisibility(View.VISIBLE);

            header2NormalColor = normalColorId;
            header2ExpandedColor = expandedColorId;

            header2Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The subheader shares header2Layout, so setting it alone also makes that row visible.
     */
    protected void setSubheader2(String subheader2, int normalColorId, int expandedColorId) {
        if (subheader2 != null) {
            subheader2Text.setText(subheader2);
            subheader2Text.setTextColor(getResources().getColor(normalColorId));
            subheader2Text.setVisibility(View.VISIBLE);

            subheader2NormalColor = normalColorId;
            subheader2ExpandedColor = expandedColorId;

            header2Layout.setVisibility(View.VISIBLE);
        }
    }

    protected void setHeader3(String header3, int normalColorId, int expandedColorId) {
        if (header3 != null) {
            header3Text.setText(header3);
            header3Text.setTextColor(getResources().getColor(normalColorId));
            header3Text.setVisibility(View.VISIBLE);

            header3NormalColor = normalColorId;
            header3ExpandedColor = expandedColorId;

            header3Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * resetViews hides this view but does not clear its text, so the result can be text from
     * earlier content.
     */
    protected String getHeader1Text() {
        return header1Text.getText().toString();
    }

    protected void showLoading() {
        // INVISIBLE keeps the icon's slot while the loader shows. hideLoading shows the icon again
        // even if no drawable was set.
        iconView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * A null drawable does nothing. colorFilter goes to Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse. transparency goes to setAlpha, where 1
     * is opaque. This drawable tint is not stored in iconNormalTint or iconExpandedTint.
     */
    protected void setIcon(Drawable drawable, String colorFilter, float transparency) {
        if (drawable != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(drawable);
            if (colorFilter != null)
                iconView.getDrawable().mutate().setColorFilter(Color.parseColor(colorFilter), PorterDuff.Mode.SRC_ATOP);
            iconView.setAlpha(transparency);
        }
    }

    protected void setIconWithTint(Drawable drawable, int normalColor, int expandedColor) {
        if (drawable != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(drawable);
            // Both ids must be positive. Otherwise the drawable is shown untinted, and the stored
            // tints keep their previous values.
            if (normalColor > 0 && expandedColor > 0) {
                this.iconNormalTint = normalColor;
                this.iconExpandedTint = expandedColor;
                iconView.getDrawable().mutate().setColorFilter(getResources().getColor(normalColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    protected ImageView getIconView() {
        return iconView;
    }

    protected void setActionButton(int iconId, final Runnable action) {
        // Setting the flag hands this button's visibility, scale and colours to the state
        // callbacks from here on.
        hasActionButton = true;
        actionButton.setVisibility(View.VISIBLE);
        // Starts a fade-in on the button as it becomes visible.
        new ViewAnimator(getContext(), actionButton, R.anim.fade_in, 200L, 0);
        actionButton.setImageResource(iconId);
        actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // new Handler() uses the calling thread's looper, so the action runs after the
                // current click dispatch rather than inside it.
                if (action != null)
                    new Handler().post(action);
            }
        });
    }

    protected void showTelegramButton() {
        // From here the state callbacks show, scale and recolour the telegram button in step with
        // the action button.
        hasTelegramButton = true;
        telegramButton.setVisibility(View.VISIBLE);
        new ViewAnimator(getContext(), telegramButton, R.anim.fade_in, 200L, 0);
        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTelegram();
            }
        });
    }

    protected void setFrequentActions(List<ActionEntry> actions) {
        // Sorts the caller's list in place, highest priority first.
        Collections.sort(actions, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((ActionEntry) o1, (ActionEntry) o2);
            }

            public int compareEntries(ActionEntry e1, ActionEntry e2) {
                if (e1.priority > e2.priority) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Shows the button face of the action panel and hides the back face, then rebuilds the
        // buttons from scratch.
        actionBackLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        actionButtonsLayout.setVisibility(View.VISIBLE);
        actionButtonsLayout.removeAllViews();
        // Only the first three entries become buttons, and each lands in front of the previous
        // one. For priorities 40, 30, 27 and 25 the child order is 27, 30, 40, and 25 is dropped.
        for (ActionEntry action : actions) {
            addFrequentAction(action);
        }

        // The panel adds 68 once and addSeparator adds 17. A fresh sheet goes from 114 to 199.
        if (!actionsShown) {
            actionsShown = true;
            addPeekOffset(68);
            addSeparator(true);
        }
    }

    protected void addFrequentAction(final ActionEntry entry) {
        // Entries beyond the third are dropped silently. Each accepted button is inserted at index
        // 0, which reverses the sorted order.
        if (actionButtonsLayout.getChildCount() < 3) {
            // Inflated with a null parent, so the layout root's own layout params are discarded
            // and the weighted params below apply.
            ViewGroup container = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_frequent_action, null);
            final Button button = (Button) container.findViewById(R.id.btn);
            button.setText(entry.label);
            // The icon is the top compound drawable, and getCompoundDrawables index 1 tints that
            // same drawable when entry.tinted is set.
            button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(entry.iconRes), null, null);
            if (entry.tinted)
                button.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            button.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry.action != null)
                        new Handler().post(entry.action);
                }
            });

            // The fave button is kept so toggleFavorite can pass it to FavoriteHelper.
            if ("fave".equals(entry.key)) {
                extras.put("faveHandler", button);
            }

            // Zero width with weight 1 shares the row equally among up to three buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            actionButtonsLayout.addView(container, 0, params);
        }
    }

    /**
     * Six default entries, with priorities call 40, near 30, personal 27, telegram 25, fave 20 and
     * share 10. Each runnable calls the matching handler above. A key that already has an entry is
     * kept, so an override that puts its own entry before calling super wins for that key.
     */
    protected void initFrequentActions() {
        if (isActionMissing("call")) {
            frequentActions.put("call", new ActionEntry("\u062a\u0645\u0627\u0633", R.drawable.ic_call_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    dialPhone();
                }
            }, 40, "call"));
        }

        if (isActionMissing("near")) {
            frequentActions.put("near", new ActionEntry("\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627", R.drawable.ic_track_changes_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    showNearby();
                }
            }, 30, "near"));
        }

        if (isActionMissing("personal")) {
            frequentActions.put("personal", new ActionEntry("\u0645\u06a9\u0627\u0646 \u0634\u062e\u0635\u06cc", R.drawable.ic_list_add_black_24dp, true, new Runnable() {
                @Override
                public void run() {
                    addPersonalPlace();
                }
            }, 27, "personal"));
        }

        if (isActionMissing("telegram")) {
            frequentActions.put("telegram", new ActionEntry("\u0627\u0634\u062a\u0631\u0627\u06a9 \u062f\u0631 \u062a\u0644\u06af\u0631\u0627\u0645", R.drawable.ic_telegram_24dp, false, new Runnable() {
                @Override
                public void run() {
                    openTelegram();
                }
            }, 25, "telegram"));
        }

        if (isActionMissing("fave")) {
            frequentActions.put("fave", new ActionEntry("\u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647", R.drawable.ic_list_add_black_24dp, true, new Runnable() {
                @Override
                public void run() {
                    toggleFavorite();
                }
            }, 20, "fave"));
        }

        if (isActionMissing("share")) {
            frequentActions.put("share", new ActionEntry("\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc", R.drawable.ic_share_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    shareLocation();
                }
            }, 10, "share"));
        }
    }

    /**
     * True when the key is absent or maps to null.
     */
    protected boolean isActionMissing(String key) {
        return frequentActions.get(key) == null;
    }

    /**
     * A null ButtonItem leaves that button with its previous text, colour and listener. The review
     * row is added to the body with adjustPeek, which adds 32. Together with the one-time 68 and
     * 17, a fresh sheet grows from 114 to 231.
     */
    protected void showActionBar(String title, String reviewText, ButtonItem left, ButtonItem center, ButtonItem right) {
        actionLayout.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if (left != null)
            bindButton(leftButton, left);
        if (center != null)
            bindButton(centerButton, center);
        if (right != null)
            bindButton(rightButton, right);

        // The row's action flips the action panel and then flashes the row itself. It looks the
        // row up in extras at click time, which works because reviewHandler is stored as soon as
        // addRowItem returns.
        View view = addRowItem(new RowAction(reviewText, 0, 0, 0, R.color.warning, R.color.white, Gravity.CENTER, new Runnable() {
            @Override
            public void run() {
                swapActionLayout();
                if (extras.get("reviewHandler") != null) {
                    DensityUtils.highlight((View) extras.get("reviewHandler"), 75);
                }
            }
        }), true);
        extras.put("reviewHandler", view);

        if (!actionsShown) {
            actionsShown = true;
            addPeekOffset(68);
            addSeparator(true);
        }
    }

    /**
     * item.iconRes is resolved as a colour resource here and used for both the text colour and the
     * background tint.
     */
    private void bindButton(Button btn, final ButtonItem item) {
        btn.setText(item.label);
        btn.setTextColor(getResources().getColor(item.iconRes));
        btn.getBackground().mutate().setColorFilter(getResources().getColor(item.iconRes), PorterDuff.Mode.SRC_ATOP);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.action != null) {
                    new Handler().post(item.action);
                }
            }
        });
    }

    /**
     * The separator is a 1dp line with 32dp side margins and 8dp top and bottom margins. Its 17
     * peek step equals 1 + 8 + 8.
     */
    protected View addSeparator(boolean adjustPeek) {
        View view = new View(getContext());
        view.setBackgroundColor(getResources().getColor(R.color.separator));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 1.0f));
        params.setMargins(DensityUtils.dpToPx(getContext(), 32.0f), DensityUtils.dpToPx(getContext(), 8.0f), DensityUtils.dpToPx(getContext(), 32.0f), DensityUtils.dpToPx(getContext(), 8.0f));
        baseLayout.addView(view, params);
        if (adjustPeek)
            addPeekOffset(17);
        return view;
    }

    protected View addListItem(final OptionItem item, boolean adjustPeek) {
        TextView view = new TextView(getContext());
        // The theme's selectableItemBackground gives touch feedback. The TypedArray is recycled
        // once the id has been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();

        view.setText(item.label);
        view.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        // The text is right aligned, and the icon sits at the right edge inside 48dp of right
        // padding, 12dp from the text, tinted with the theme colour.
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextColor(getResources().getColor(R.color.text));
        view.setCompoundDrawablePadding(DensityUtils.dpToPx(getContext(), 12.0f));
        view.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 48.0f), 0);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.iconRes), null);
        view.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.action != null) {
                    new Handler().post(item.action);
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 32.0f));
        baseLayout.addView(view, params);

        // The 32 added here matches the 32dp row height set above.
        if (adjustPeek)
            addPeekOffset(32);

        return view;
    }

    protected View addRowItem(final RowAction item, boolean adjustPeek) {
        TextView view = new TextView(getContext());

        TypedArray typedArray = getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();

        view.setText(item.text);
        view.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());

        // An icon is drawn only for iconSide 0..3. The getCompoundDrawables index follows the
        // order left, top, right, bottom, so iconSide selects the drawable just set.
        if (item.iconRes > 0 && item.iconSide >= 0 && item.iconSide < 4) { // 0 left, 1 top, 2 right, 3 bottom
            Drawable drawable = getResources().getDrawable(item.iconRes);
            switch (item.iconSide) {
                case 0:
                    view.setCompoundDrawablesWithIntrinsicBounds(drawable,
                            null, null, null);
                    break;
                case 1:
                    view.setCompoundDrawablesWithIntrinsicBounds(null,
                            drawable, null, null);
                    break;
                case 2:
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            drawable, null);
                    break;
                case 3:
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            null, drawable);
                    break;
            }
            // iconTint goes straight to setColorFilter, so it holds a colour value, not a resource
            // id like the other fields.
            view.getCompoundDrawables()[item.iconSide].mutate().setColorFilter(item.iconTint, PorterDuff.Mode.SRC_ATOP);
        }

        // Each override applies only when its field is above 0. A 0 keeps the ripple background,
        // the default text colour or the default gravity.
        if (item.backgroundRes > 0) {
            view.setBackgroundResource(item.backgroundRes);
        }

        if (item.textColorRes > 0) {
            view.setTextColor(getResources().getColor(item.textColorRes));
        }

        if (item.gravity > 0) {
            view.setGravity(item.gravity);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.action != null) {
                    new Handler().post(item.action);
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 32.0f));
        baseLayout.addView(view, params);

        if (adjustPeek)
            addPeekOffset(32);

        return view;
    }

    /**
     * Neither addContentView variant changes peekHeight, so callers add the view's share with
     * addPeekOffset themselves.
     */
    protected View addContentView(View view) {
        baseLayout.addView(view);
        return view;
    }

    protected View addContentViewWithParams(View view, LinearLayout.LayoutParams params) {
        baseLayout.addView(view, params);
        return view;
    }

    /**
     * Only changes the stored number. The sheet picks it up when expandToPeek passes it to
     * updatePeekHeight.
     */
    protected void addPeekOffset(int val) {
        peekHeight += val;
    }

    protected void swapActionLayout() {
        // By default the animation flips from actionBackLayout to actionButtonsLayout. When the
        // back face is hidden it is reversed, flipping from the buttons to the back face instead.
        // It runs on actionLayout, so the whole panel rotates while the two faces swap halfway.
        FlipAnimation flipAnimation = new FlipAnimation(actionBackLayout, actionButtonsLayout);
        if (actionBackLayout.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        actionLayout.startAnimation(flipAnimation);
    }

    // Flips between two views around the X axis, swapping them at the halfway point
    private class FlipAnimation extends Animation {
        /**
         * Created in initialize, which the framework calls before the first frame is transformed.
         */
        private Camera camera;

        private View fromView;
        private View toView;

        private float pivotX;
        private float pivotY;

        /**
         * Set to false by reverse(), which flips the sign of the rotation.
         */
        private boolean forward = true;

        public FlipAnimation(View fromView, View toView) {
            this.fromView = fromView;
            this.toView = toView;

            // The flip lasts 700 ms. Fill-after is off, so no rotation remains once it ends, only
            // the swapped visibility.
            setDuration(700);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Swaps the two faces and the rotation direction, and must be called before the animation
         * starts.
         */
        public void reverse() {
            forward = false;
            View switchView = toView;
            toView = fromView;
            fromView = switchView;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The pivot is the view centre; integer division drops half a pixel on an odd size.
            pivotX = width / 2;
            pivotY = height / 2;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Radians and back give 180 times interpolatedTime. From the halfway point 180 is
            // subtracted, so the angle runs 0 to 90, jumps to -90 and returns to 0. For example, t
            // = 0.25 gives 45, and t = 0.75 gives 135 - 180 = -45; forward negates these to -45
            // and 45.
            final double radians = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);

            // Every frame past the halfway point sets the same visibilities again, so the swap
            // holds until the end.
            if (interpolatedTime >= 0.5f) {
                degrees -= 180.f;
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
            }

            degrees = forward ? -degrees : degrees;
            final Matrix matrix = t.getMatrix();
            // save and restore leave the camera unrotated for the next frame once its matrix is
            // copied out. Translating by minus the pivot before and back after makes the rotation
            // turn about the view centre instead of its top-left corner.
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }

    @Override
    public void onPeekState() {
        // Compact header with a 56dp height, no padding, opaque back and more buttons, a 24dp
        // icon, hidden zero-scale round buttons and no shadow. These match the second arguments of
        // the interpolate calls in onSlide state 2, so a slide that ends at 100 and this callback
        // agree.
        headerLayout.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 56.0f);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);
        mainLayout.setPadding(0, 0, 0, 0);

        moreButton.setAlpha(1.0f);
        backButton.setAlpha(1.0f);
        iconView.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 24.0f);
        iconView.getLayoutParams().width = DensityUtils.dpToPx(getActivity(), 24.0f);
        iconView.requestLayout();

        if (hasActionButton) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0.0f);
            actionButton.setScaleY(0.0f);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0.0f);
            telegramButton.setScaleY(0.0f);
        }

        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();

        // Theme-coloured header: the round buttons get white fills with coloured icons, and every
        // text takes its expanded colour.
        headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));
        if (hasActionButton) {
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        if (hasTelegramButton) {
            telegramButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.telegram), PorterDuff.Mode.SRC_ATOP);
            telegramButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        // A view-level colour filter, separate from any drawable filter that setIcon applied.
        if (iconNormalTint > 0 && iconExpandedTint > 0) {
            iconView.setColorFilter(getResources().getColor(iconExpandedTint), PorterDuff.Mode.SRC_ATOP);
        }
        header1Text.setTextColor(getResources().getColor(header1ExpandedColor));
        subheader1Text.setTextColor(getResources().getColor((subheader1ExpandedColor)));
        header2Text.setTextColor(getResources().getColor((header2ExpandedColor)));
        subheader2Text.setTextColor(getResources().getColor((subheader2ExpandedColor)));
        header3Text.setTextColor(getResources().getColor((header3ExpandedColor)));
        subheader3Text.setTextColor(getResources().getColor((subheader3ExpandedColor)));
        rateText.setTextColor(getResources().getColor((rateExpandedColor)));
    }


    @Override
    public void onStateChange(int state) {
        // Full header with an 88dp height, -52dp side padding, 23dp top padding on the main
        // layout, hidden back and more buttons, an 18dp rating row, a 48dp icon, shown full-scale
        // round buttons and a 3dp shadow. These are the first arguments of the interpolate calls
        // in onSlide state 2.
        headerLayout.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 88.0f);
        headerLayout.requestLayout();
        headerLayout.setPadding(DensityUtils.dpToPx(getActivity(), -52.0f), 0, DensityUtils.dpToPx(getActivity(), -52.0f), 0);
        mainLayout.setPadding(0, DensityUtils.dpToPx(getActivity(), 23.0f), 0, 0);

        moreButton.setAlpha(0.0f);
        backButton.setAlpha(0.0f);
        rateLayout.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 18.0f);
        iconView.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 48.0f);
        iconView.getLayoutParams().width = DensityUtils.dpToPx(getActivity(), 48.0f);
        iconView.requestLayout();

        if (hasActionButton) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1.0f);
            actionButton.setScaleY(1.0f);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1.0f);
            telegramButton.setScaleY(1.0f);
        }

        tagLayout.setAlpha(1.0f);
        shadowView.getLayoutParams().height = DensityUtils.dpToPx(getActivity(), 3.0f);
        shadowView.requestLayout();

        // State 0 uses the white header with normal colours, and state 1 the theme header with
        // expanded colours. Any other state changes only the layout and keeps the current colours.
        if (state == 0) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));
            if (hasActionButton) {
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            if (hasTelegramButton) {
                telegramButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                telegramButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.telegram), PorterDuff.Mode.SRC_ATOP);
            }
            if (iconNormalTint > 0 && iconExpandedTint > 0) {
                iconView.setColorFilter(getResources().getColor(iconNormalTint), PorterDuff.Mode.SRC_ATOP);
            }
            header1Text.setTextColor(getResources().getColor(header1NormalColor));
            subheader1Text.setTextColor(getResources().getColor((subheader1NormalColor)));
            header2Text.setTextColor(getResources().getColor((header2NormalColor)));
            subheader2Text.setTextColor(getResources().getColor((subheader2NormalColor)));
            header3Text.setTextColor(getResources().getColor((header3NormalColor)));
            subheader3Text.setTextColor(getResources().getColor((subheader3NormalColor)));
            rateText.setTextColor(getResources().getColor((rateNormalColor)));
        } else if (state == 1) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));
            if (hasActionButton) {
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            if (hasTelegramButton) {
                telegramButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.telegram), PorterDuff.Mode.SRC_ATOP);
                telegramButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            if (iconNormalTint > 0 && iconExpandedTint > 0) {
                iconView.setColorFilter(getResources().getColor(iconExpandedTint), PorterDuff.Mode.SRC_ATOP);
            }
            header1Text.setTextColor(getResources().getColor(header1ExpandedColor));
            subheader1Text.setTextColor(getResources().getColor((subheader1ExpandedColor)));
            header2Text.setTextColor(getResources().getColor((header2ExpandedColor)));
            subheader2Text.setTextColor(getResources().getColor((subheader2ExpandedColor)));
            header3Text.setTextColor(getResources().getColor((header3ExpandedColor)));
            subheader3Text.setTextColor(getResources().getColor((subheader3ExpandedColor)));
            rateText.setTextColor(getResources().getColor((rateExpandedColor)));
        }
    }

    @Override
    public void onSlide(int state, int value) {
        // State 1 moves colours between the white-header and theme-header sets by value. The first
        // call with value below 100 sets expanded. From then on every state-1 slide recolours,
        // even at 100.
        if (state == 1) {
            if (expanded || value < 100) {
                expanded = true;
                headerLayout.setBackgroundColor(DensityUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, value));
                if (hasActionButton) {
                    actionButton.getDrawable().mutate().setColorFilter(DensityUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, value), PorterDuff.Mode.SRC_ATOP);
                    actionButton.getBackground().mutate().setColorFilter(DensityUtils.interpolateColor(getContext(), R.color.theme_color, R.color.white, value), PorterDuff.Mode.SRC_ATOP);
                    // The round buttons stay at full scale during this slide, and the tags stay
                    // opaque.
                    actionButton.setScaleX(1.0f);
                    actionButton.setScaleY(1.0f);
                }
                if (hasTelegramButton) {
                    telegramButton.getDrawable().mutate().setColorFilter(DensityUtils.interpolateColor(getContext(), R.color.white, R.color.telegram, value), PorterDuff.Mode.SRC_ATOP);
                    telegramButton.getBackground().mutate().setColorFilter(DensityUtils.interpolateColor(getContext(), R.color.telegram, R.color.white, value), PorterDuff.Mode.SRC_ATOP);
                    telegramButton.setScaleX(1.0f);
                    telegramButton.setScaleY(1.0f);
                }
                tagLayout.setAlpha(1.0f);
                if (iconNormalTint > 0 && iconExpandedTint > 0) {
                    iconView.setColorFilter(DensityUtils.interpolateColor(getContext(), iconNormalTint, iconExpandedTint, value), PorterDuff.Mode.SRC_ATOP);
                }
                header1Text.setTextColor(DensityUtils.interpolateColor(getContext(), header1NormalColor, header1ExpandedColor, value));
                subheader1Text.setTextColor(DensityUtils.interpolateColor(getContext(), subheader1NormalColor, subheader1ExpandedColor, value));
                header2Text.setTextColor(DensityUtils.interpolateColor(getContext(), header2NormalColor, header2ExpandedColor, value));
                subheader2Text.setTextColor(DensityUtils.interpolateColor(getContext(), subheader2NormalColor, subheader2ExpandedColor, value));
                header3Text.setTextColor(DensityUtils.interpolateColor(getContext(), header3NormalColor, header3ExpandedColor, value));
                subheader3Text.setTextColor(DensityUtils.interpolateColor(getContext(), subheader3NormalColor, subheader3ExpandedColor, value));
                rateText.setTextColor(DensityUtils.interpolateColor(getContext(), rateNormalColor, rateExpandedColor, value));
            }
        } else if (state == 2) {
            // State 2 is ignored until a state-1 slide has set expanded. Colours snap to the
            // theme-header set, while sizes, padding and alpha move by value between the
            // onStateChange and onPeekState layouts.
            if (expanded) {
                headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));
                if (hasActionButton) {
                    actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                if (hasTelegramButton) {
                    telegramButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.telegram), PorterDuff.Mode.SRC_ATOP);
                    telegramButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                if (iconNormalTint > 0 && iconExpandedTint > 0) {
                    iconView.setColorFilter(getResources().getColor(iconExpandedTint), PorterDuff.Mode.SRC_ATOP);
                }
                header1Text.setTextColor(getResources().getColor(header1ExpandedColor));
                subheader1Text.setTextColor(getResources().getColor((subheader1ExpandedColor)));
                header2Text.setTextColor(getResources().getColor((header2ExpandedColor)));
                subheader2Text.setTextColor(getResources().getColor((subheader2ExpandedColor)));
                header3Text.setTextColor(getResources().getColor((header3ExpandedColor)));
                subheader3Text.setTextColor(getResources().getColor((subheader3ExpandedColor)));
                rateText.setTextColor(getResources().getColor((rateExpandedColor)));

                // The header height goes from 88dp to 56dp, the side padding from -52dp to 0, and
                // the main layout's top padding from 23dp to 0.
                headerLayout.getLayoutParams().height = DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 88.0f), DensityUtils.dpToPx(getActivity(), 56.0f), value);
                headerLayout.requestLayout();
                headerLayout.setPadding(DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), -52.0f), 0, value), 0, DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), -52.0f), 0, value), 0);
                mainLayout.setPadding(0, DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 23.0f), 0, value), 0, 0);

                // Alpha is value / 100, so a value of 50 leaves the back and more buttons half
                // visible.
                moreButton.setAlpha(value / 100.0f);
                backButton.setAlpha(value / 100.0f);
                rateLayout.getLayoutParams().height = DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 18.0f), 0, value);

                iconView.getLayoutParams().height = DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 48.0f), DensityUtils.dpToPx(getActivity(), 24.0f), value);
                iconView.getLayoutParams().width = DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 48.0f), DensityUtils.dpToPx(getActivity(), 24.0f), value);
                iconView.requestLayout();

                if (hasActionButton) {
                    // Above 10 the round buttons and the tag strip are gone. At 10 or below they
                    // show and shrink as computed further down.
                    if (value > 10) {
                        actionButton.setVisibility(View.GONE);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                }
                if (hasTelegramButton) {
                    if (value > 10) {
                        telegramButton.setVisibility(View.GONE);
                    } else {
                        telegramButton.setVisibility(View.VISIBLE);
                    }
                }
                if (value > 10) {
                    tagLayout.setVisibility(View.GONE);
                } else {
                    tagLayout.setVisibility(View.VISIBLE);
                }

                // The shadow goes from 3dp to 0, the same end point that onPeekState sets.
                shadowView.getLayoutParams().height = DensityUtils.interpolate(DensityUtils.dpToPx(getActivity(), 3.0f), 0, value);
                shadowView.requestLayout();

                if (hasActionButton) {
                    // The scale is (100 - value) / 10 - 9: 1 at value 0, 0.5 at 5 and 0 at 10.
                    // Values above 10 give negative numbers, which the range check skips. The same
                    // figure sets the tag strip's alpha, so the tags fade with the button.
                    float buttonScale = (100 - value) / 10.0f - 9.0f;
                    if (buttonScale >= 0 && buttonScale <= 1) {
                        actionButton.setScaleX(buttonScale);
                        actionButton.setScaleY(buttonScale);
                        tagLayout.setAlpha(buttonScale);
                    }
                }
                if (hasTelegramButton) {
                    // Same formula as for the action button; when both buttons exist the tag alpha
                    // is set twice to the same number.
                    float buttonScale = (100 - value) / 10.0f - 9.0f;
                    if (buttonScale >= 0 && buttonScale <= 1) {
                        telegramButton.setScaleX(buttonScale);
                        telegramButton.setScaleY(buttonScale);
                        tagLayout.setAlpha(buttonScale);
                    }
                }
            }
        }
    }
}
