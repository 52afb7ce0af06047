/*
 * Loads one point of interest by id on a background task and then fills the bottom sheet with its
 * actions, menu entries, copyable rows and a collapsible list of detail lines. PoiLoadTask reads
 * the point, its layer row, its metadata fields and, for some layers, an icon and colour, all into
 * a fresh PoiInfo that it installs as poiInfo before running. When the task finishes,
 * populatePoiSheet turns poiInfo into views, but only if that task is still the newest one. Menu
 * clicks go to the matching helper, slides resize the detail list, and sheet state changes move
 * the map to the saved position.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.FavoriteHelper;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.ListItem;
import org.zenvevex.neshan.model.a.ActionEntry;
import org.zenvevex.neshan.model.a.OptionItem;
import org.zenvevex.neshan.model.a.PoiInfo;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * abstract class for all bottom sheet fragments which only shows POI info
 *
 */
public abstract class PoiBottomSheetFragment extends MapBottomSheetFragment {
    /**
     * a linear layout which has all poi's details
     */
    private LinearLayout detailsLayout;
    /**
     * the desired height for details
     */
    private int detailsHeight;
    /**
     * a POJO with the loaded POI data
     */
    protected PoiInfo poiInfo;

    /**
     * initializes POI info and load them from database
     */
    @Override
    protected void setupViews() {
        // The parent setup must run first so the sheet views exist before the load task shows its
        // loading state.
        super.setupViews();
        // If the arguments hold no point_id, the id defaults to 0 and the load goes ahead with
        // that id.
        new PoiLoadTask(getArguments().getInt("point_id", 0)).execute();
    }

    /**
     * uses {@link #poiInfo} to populate POI bottom sheet with it's info
     *
     * @return true if successfully sets the poi valued menus, addressed, etc based on {@link #poiInfo}
     */
    protected boolean populatePoiSheet() {
        // When the main sheet is not shown or the fragment is detached, nothing is built and the
        // sheet is dismissed.
        if (isMainSheetInactive()) {
            dismissSheet();
            return false;
        }

        // A failed lookup leaves poi null and the task still calls this method, so this branch
        // dismisses the sheet for an unknown id.
        if (poiInfo == null || poiInfo.poi == null || poiInfo.poi.getName() == null) {
            dismissSheet();
            return false;
        }

        //POI package
        extras.put("pos", poiInfo.poi.getPosition());
        // The pos, title, number and poi extras are shared with the rest of the sheet;
        // onStateChange reads pos back to recenter the map.
        extras.put("title", poiInfo.poi.getName());
        extras.put("number", poiInfo.phone);
        extras.put("poi", poiInfo.poi);
        // The directions button always routes to this point, using its position and name.
        setActionButton(R.drawable.ic_directions_white_24dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).openRouting(null, null, poiInfo.poi.getPosition(), poiInfo.poi.getName());
            }
        });
        // The action order is near, share, then call only when there is a phone, favourite unless
        // the layer id is 20000, and any extra action entry, such as the cinema ticket added
        // during loading.
        List<ActionEntry> actions = new ArrayList<>();
        actions.add(frequentActions.get("near"));
        actions.add(frequentActions.get("share"));
        if (StringUtils.hasText(poiInfo.phone)) actions.add(frequentActions.get("call"));
        if (poiInfo.poi.getLayerId() != 20000) actions.add(frequentActions.get("fave"));
        if (frequentActions.get("action") != null) actions.add(frequentActions.get("action"));
        // The Telegram button is shown only when that app is installed and the layer id is not
        // 20000, the same test used for the Telegram menu entry below.
        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger")
                && poiInfo.poi.getLayerId() != 20000) {
            showTelegramButton();
        }
        setFrequentActions(actions);
        // For a saved point the favourite button gets the remove icon, and its top drawable is
        // mutated before tinting so the colour filter does not spread to other users of that
        // drawable.
        if (FavoriteHelper.isFavorite(getActivity(), poiInfo.poi.getId())) {
            //set as favorite
            ((Button) extras.get("faveHandler"))
                    .setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) extras.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(
                    getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }
        // The ids given to these menu entries are the ones onMenuItemClick switches on: 0
        // favourite, 1 share, 6 Telegram, 2 nearby, 4 add contact and 3 call.
        if (poiInfo.poi.getLayerId() != 20000)
            menuItems.add(new ListItem(0, "\u0630\u062e\u06cc\u0631\u0647 \u062f\u0631 \u0639\u0644\u0627\u0642\u0647\u200c\u0645\u0646\u062f\u06cc\u200c\u0647\u0627"));
        menuItems.add(new ListItem(1, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc"));
        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger")
                && poiInfo.poi.getLayerId() != 20000) {
            menuItems.add(new ListItem(6, "اشتراک در تلگرام"));
        }
        menuItems.add(new ListItem(2, "\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627"));
        // A phone number adds a row that copies the number when tapped, plus the add-contact and
        // call menu entries.
        if (StringUtils.hasText(poiInfo.phone)) {
            addListItem(new OptionItem(poiInfo.phone, R.drawable.ic_call_white_18dp, new Runnable() {
                @Override
                public void run() {
                    AppHelper.copyToClipboard(getActivity(), poiInfo.phone, "تلفن");
                }
            }), true);
            menuItems.add(new ListItem(4, "اضافه کردن به لیست تماس"));
            menuItems.add(new ListItem(3, "تماس"));
        }
        // The website field holds the value of the metadata field named address, read in
        // doInBackground.
        if (StringUtils.hasText(poiInfo.website)) {
            addListItem(new OptionItem(poiInfo.website, R.drawable.ic_location_on_white_18dp, new Runnable() {
                @Override
                public void run() {
                    AppHelper.copyToClipboard(getActivity(), poiInfo.website, "آدرس");
                }
            }), true);
        }
        // The coordinates row is added for every point, and its tap handler rebuilds the same
        // formatted text instead of keeping it.
        addListItem(new OptionItem(StringUtils.normalizeDigits(StringUtils.formatCoordinates(poiInfo.poi.getPosition())),
                R.drawable.ic_gps_fixed_white_18dp, new Runnable() {
            @Override
            public void run() {
                AppHelper.copyToClipboard(getActivity(),
                        StringUtils.normalizeDigits(StringUtils.formatCoordinates(poiInfo.poi.getPosition())), "موقعیت");
            }
        }), true);

        // The detail list is built only when there are detail lines. Its full height is 32dp per
        // line, so 3 lines give 96dp in pixels.
        if (poiInfo.photos.size() > 0) {
            detailsLayout = (LinearLayout) createInfoLayout(poiInfo.photos);
            detailsHeight = DensityUtils.dpToPx(getContext(), 32.0F) * poiInfo.photos.size();
        }

        showMoreButton();
        return true;
    }

    /**
     * calls appropriate method on menu item click
     *
     * @param menuItem id of the clicked menu item
     */
    @Override
    protected void onMenuItemClick(int menuItem) {
        // The parent handler runs before the switch, so its own handling is kept for every id.
        super.onMenuItemClick(menuItem);
        // Id 5 opens the delete dialog, although populatePoiSheet never adds an entry with that
        // id.
        switch (menuItem) {
            case 0:
                toggleFavorite();
                break;
            case 1:
                shareLocation();
                break;
            case 2:
                showNearby();
                break;
            case 3:
                dialPhone();
                break;
            case 4:
                addContact();
                break;
            case 5:
                showDeleteDialog();
                break;
            case 6:
                openTelegram();
                break;
        }
    }

    /**
     * This returns the poi of whichever PoiInfo the newest task installed, which may still be
     * loading.
     */
    public POINode getPoi() {
        return poiInfo.poi;
    }

    /**
     * @param id of poi to load it's data from database
     */
    public void loadPoi(int id) {
        // Views are reset before the new task starts, so rows from the previous point are not
        // mixed with the new ones.
        resetViews();
        new PoiLoadTask(id).execute();
    }

    /**
     * creates and adds to content a linear layout which includes text views of poi's info
     *
     * @param info text rows of poi's info
     * @return created view
     */
    protected View createInfoLayout(List<String> info) {
        // Each line becomes a single-line TextView 32dp high and as wide as its parent, with a
        // tinted info icon on its right side.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int height = DensityUtils.dpToPx(getContext(), 32.0F);
        LayoutParams params = new LayoutParams(-1, height);
        int sidePadding = DensityUtils.dpToPx(getContext(), 12.0F);
        for (int i = 0; i < info.size(); i++) {
            TextView view = new TextView(getContext());
            view.setCompoundDrawablePadding(sidePadding);
            // The right padding is four times 12dp, so 48dp.
            view.setPadding(0, 0, sidePadding * 4, 0);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_info_outline_white_18dp), null);
            view.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            view.setTextColor(getResources().getColor(R.color.text));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pointDetailTextSize));
            view.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            view.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            view.setText(info.get(i));
            view.setSingleLine(true);
            layout.addView(view, params);
        }
        // The container is added with height 0, so it stays hidden until onSlide gives it a
        // height.
        LayoutParams layoutParams = new LayoutParams(-1, 0);
        addContentViewWithParams(layout, layoutParams);
        return layout;
    }

    /**
     * displays details size changes on vertical slide
     *
     * @param state
     * @param offset
     */
    @Override
    public void onSlide(int state, int offset) {
        super.onSlide(state, offset);
        // Only state 2 resizes the details, and only when a detail layout with at least one line
        // exists.
        if (state == 2 && detailsLayout != null && detailsLayout.getChildCount() > 0) {
            // The height comes from DensityUtils.interpolate between 0 and detailsHeight for the
            // given offset, and requestLayout applies the change.
            detailsLayout.getLayoutParams().height = DensityUtils.interpolate(0, detailsHeight, offset);
            detailsLayout.requestLayout();
        }
    }

    @Override
    public void onStateChange(int state) {
        super.onStateChange(state);
        // In state 0 the map pans back to the saved position and keeps its current zoom.
        if (state == 0) {
            if (extras.get("pos") != null) {
                // moves back to the saved position
                ((MainActivity) getActivity()).getMapView().moveTo(
                        (MapPos) extras.get("pos"),
                        ((MainActivity) getActivity()).getMapView().getZoom(), .5f);
            }
        } else if (state == 1) {
            // In state 1 the point is centered with a padding of the peek height less 56dp.
            // centerOnPosition shifts it by half that padding and zooms in to at least 16.
            if (extras.get("pos") != null) {
                centerOnPositionDefaultZoom((MapPos) extras.get("pos"), DensityUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    /**
     * Runs the database lookups off the UI thread. Its own poiInfo lets onPostExecute tell whether
     * a newer task has replaced it.
     */
    private class PoiLoadTask extends AsyncTask<Void, Void, Void> {
        private int poiId;
        private PoiInfo poiInfo;

        public PoiLoadTask(int poiId) {
            this.poiId = poiId;
            // This replaces poiInfo on the calling thread before the background work starts. Any
            // earlier POI data is dropped, and populatePoiSheet reads the new object. Each task
            // writes only into its own object.
            poiInfo = new PoiInfo();
            PoiBottomSheetFragment.this.poiInfo = poiInfo;
        }

        /**
         * This runs on the UI thread before doInBackground, so the loading state is visible for
         * the whole lookup.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If no point matches the id, all later queries are skipped and the result has a null
            // poi.
            poiInfo.poi = LayerResources.getPoiById(getContext(), poiId);
            if (poiInfo.poi != null) {
                try {
                    // The layer title is stored on the poi, and the layer type goes into
                    // description, which decides below whether the online colour lookup runs.
                    PreparedStatement stmt = ApiFactory.openDatabase(getActivity()).prepareStatement(
                            "SELECT title, type FROM LAYERS WHERE id = ?");
                    stmt.setInt(1, poiInfo.poi.getLayerId());
                    ResultSet set = stmt.executeQuery();
                    if (set.next()) {
                        poiInfo.poi.setLayerTitle(set.getString("title"));
                        poiInfo.description = set.getString("type");
                    }
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // When ids are shown, the server id line is added first, so it tops the detail
                // list.
                if (LayerResources.showIds)
                    poiInfo.photos.add("شناسه: " + poiInfo.poi.getServerId());
                try {
                    // This reads every metadata field of the point except the one named title.
                    PreparedStatement stmt = ApiFactory.openDatabase(getActivity()).prepareStatement("SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                            "FROM METADATA\n" +
                            "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                            "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                            "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'");
                    stmt.setInt(1, poiInfo.poi.getId());
                    ResultSet set = stmt.executeQuery();
                    // Each field name is lowercased before it is stored in extras and before the
                    // switch, so the case labels match whatever case the database uses.
                    while (set.next()) {
                        // adds field to extras in POI package
                        poiInfo.extras.put(set.getString("FIELDNAME").toLowerCase(), set.getString("value"));
                        // we do addition task per field
                        switch (set.getString("FIELDNAME").toLowerCase()) {
                            // The value of the address field is stored as website and later shown
                            // with the location icon.
                            case "address":
                                poiInfo.website = set.getString("value");
                                break;
                            case "tel":
                                poiInfo.phone = set.getString("value");
                                break;
                            // The URL is copied into a final local so the Runnable can open it
                            // later.
                            case "cinematicket":
                                final String cinemaUrl = set.getString("value");
                                // The ticket action is added only when no "action" entry exists yet.
                                // The call entry's priority is lowered to 0 in either case,
                                // provided that entry exists.
                                if (isActionMissing("action"))
                                    frequentActions.put("action", new ActionEntry(set.getString("FIELDVIEWNAME"),
                                            R.drawable.ic_cinema_ticket_24dp, false, new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(cinemaUrl));
                                            getActivity().startActivity(intent);
                                        }
                                    }, 50, "action"));
                                // A call entry, if present, gets priority 0 when a cinema ticket
                                // field is found.
                                ActionEntry actionEntry = frequentActions.get("call");
                                if (actionEntry != null)
                                    actionEntry.priority = 0;
                                break;
                            // Other fields become detail lines only when flagged to show and their
                            // value is neither null nor the text null, case ignored. Commas are
                            // removed from the value.
                            default:
                                if (set.getBoolean("IS_SHOWED") &&
                                        set.getString("value") != null && !set.getString("value").equalsIgnoreCase("null")) {
                                    poiInfo.photos.add(set.getString("fieldviewname") + ": " +
                                            set.getString("value").replace(",", "").replace("\u060c", ""));
                                }
                        }
                    }
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // For layer 20000 the icon and colour come from two left joins on the point's
                // metadata, so a missing field reads as null. If several rows come back, the last
                // one wins.
                if(poiInfo.poi.getLayerId()==20000){
                    try {
                        PreparedStatement stmt = ApiFactory.openDatabase(getActivity()).prepareStatement("SELECT \n" +
                                "icon.point_icon,\n" +
                                "color.point_icon_color\n" +
                                "from points\n" +
                                "left join \n" +
                                "(select point_id,\n" +
                                "value as point_icon\n" +
                                "from metadata join metadata_dic \n" +
                                "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                "on(icon.point_id=points.id)\n" +
                                "left join\n" +
                                "(select point_id,\n" +
                                "value as point_icon_color\n" +
                                "from metadata join metadata_dic \n" +
                                "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                "on(color.point_id=points.id)\n" +
                                "WHERE points.id=?");
                        stmt.setInt(1, poiInfo.poi.getId());
                        ResultSet set = stmt.executeQuery();
                        while (set.next()) {
                            // A failure reading one row is printed and skipped, so later rows can
                            // still set the values.
                            try{
                                poiInfo.name= set.getString("point_icon");
                                poiInfo.address= set.getString("point_icon_color");
                            }catch (Exception ex){

                                ex.printStackTrace();
                            }

                        }
                        stmt.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }else if("online".equals(poiInfo.description)){
                    poiInfo.address = "#999999";
                    String data = getActivity().getSharedPreferences("NESHAN",
                            Context.MODE_PRIVATE).getString("online_layer_" + poiInfo.poi.getLayerId(), null);
                    if (StringUtils.hasText(data)) {
                        try {
                            JSONObject jsonData = new JSONObject(data);
                            JSONArray jsonMetaData = jsonData.getJSONArray("data");
                            for (int i = 0; i < jsonMetaData.length(); i++) {
                                JSONObject jsonPoint = jsonMetaData.getJSONObject(i);
                                if (poiInfo.poi.getServerId() == jsonPoint.getInt("point_id")) {
                                    poiInfo.address = jsonPoint.getString("color");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Failed queries only print their stack trace, so the task always finishes and posts
            // its result.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // If loadPoi started a newer task, this result is dropped, and the loading state is
            // left for the newer task to hide.
            if (poiInfo != PoiBottomSheetFragment.this.poiInfo) {
                return;
            }
            hideLoading();
            // The return value is ignored here; on failure populatePoiSheet has already dismissed
            // the sheet.
            populatePoiSheet();
        }
    }
}
