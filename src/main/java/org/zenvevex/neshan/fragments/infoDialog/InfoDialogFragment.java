/*
 * Shows a dialog that describes one map point and offers actions on it. onCreateView inflates the
 * layout, binds and tints the views, sets the default action visibility, starts a background load
 * of the point from the fragment arguments, and makes this fragment the click handler for each
 * action view. PoiLoadTask fills the shared poiNode field and then, on the UI thread, decides
 * which sections and buttons appear. For a point with a nonzero id it starts CinemaTicketLoadTask,
 * which reads one metadata row from a database and reveals a ticket label. onClick ignores taps
 * until poiNode is set, then dispatches by view id and closes the dialog for most actions.
 */
package org.zenvevex.neshan.fragments.infoDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.ShareUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.FavoriteHelper;
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.fragments.MapFragment;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;

public class InfoDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Every view field is assigned in bindViews; applyThemeColors, startLoadingPoi,
     * setClickListeners and PoiLoadTask dereference them, so bindViews must run before any of
     * those.
     */
    private TextView focusView, shareView, addPointView, addEventView, nearView, destinationToView, destinationFromView, telegramShare1View, telegramShare2View;
    private TextView titleView, layerNameView, descriptionView, submitTitleView, submitView, editTitleView, editView;
    private TextView acceptView, rejectView, reviewView, pointErrorReportView, roadTitleView, roadErrorReportView, cinemaTicketView;
    private RelativeLayout titleHolder;
    private LinearLayout editorHolder, roadErrorReportHolder, detailHolder, validationHolder, submitHolder;
    private ImageView iconImage, favoriteImage;
    private ImageButton deleteButton, editButton;
    private ProgressBar progressBar;
    /**
     * Stays null until PoiLoadTask.doInBackground assigns it on a worker thread; onClick returns
     * early while it is null, so actions do nothing during loading, and CinemaTicketLoadTask reads
     * it again when it runs.
     */
    private POINode poiNode = null;
    private View topLayout;

    /**
     * The order matters: bindViews sets the fields that the following three calls use. The point
     * loads asynchronously, so the view is returned before poiNode exists and the progress bar
     * stays up until PoiLoadTask finishes.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info, container, false);

        bindViews(view);
        applyThemeColors(view);

        startLoadingPoi();
        setClickListeners();

        if (view == null || !isAdded() || getActivity() == null) {
            dismiss();
        }

        return view;
    }

    /**
     * Sends every action view to this fragment's onClick, which dispatches on the view id; a view
     * added here without a matching case falls to the default branch and leaves the dialog open.
     * The favorite icon gets its own listener in PoiLoadTask instead.
     */
    private void setClickListeners() {
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        acceptView.setOnClickListener(this);
        rejectView.setOnClickListener(this);
        reviewView.setOnClickListener(this);
        pointErrorReportView.setOnClickListener(this);
        roadErrorReportView.setOnClickListener(this);

        focusView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        addPointView.setOnClickListener(this);
        addEventView.setOnClickListener(this);
        nearView.setOnClickListener(this);
        destinationToView.setOnClickListener(this);
        destinationFromView.setOnClickListener(this);
        telegramShare1View.setOnClickListener(this);
        telegramShare2View.setOnClickListener(this);

        submitView.setOnClickListener(this);
        editView.setOnClickListener(this);
    }

    /**
     * Sets the fixed default actions: add-point and the first share entry are shown, while
     * add-event, route-from and the second share entry are hidden. Nothing later in this class
     * changes these five.
     */
    private void startLoadingPoi() {
        addPointView.setVisibility(View.VISIBLE);
        addEventView.setVisibility(View.GONE);
        destinationFromView.setVisibility(View.GONE);
        telegramShare1View.setVisibility(View.VISIBLE);
        telegramShare2View.setVisibility(View.GONE);

        Bundle mArgs = getArguments();
        try {
            PoiLoadTask poiLoadTask = new PoiLoadTask();
            // This catch only covers creating and starting the task; an exception thrown inside
            // doInBackground happens on the worker thread and does not reach it.
            poiLoadTask.execute(mArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the app font to the content container and tints icons with the theme colour.
     * getCompoundDrawables returns left, top, right and bottom, so index 1 is each action's top
     * icon and index 2 a right-hand icon. Each view must have a drawable in that slot in the
     * layout, or the call throws NullPointerException.
     */
    private void applyThemeColors(View v) {
        TypefaceManager.applyFontToViews(getActivity(), (ViewGroup) v.findViewById(R.id.content));

        int theme_color = getResources().getColor(R.color.theme_color);

        focusView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        shareView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        addPointView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        addEventView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        nearView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        destinationToView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        destinationFromView.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        telegramShare1View.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        telegramShare2View.getCompoundDrawables()[1].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        submitTitleView.getCompoundDrawables()[2].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        editTitleView.getCompoundDrawables()[2].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        // mutate() gives these two drawables their own state, so the dark gray filter does not
        // spread to other views that share the same drawable resource; the theme tints above are
        // applied without it.
        pointErrorReportView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReportView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        descriptionView.getCompoundDrawables()[2].setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);

        deleteButton.setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
        editButton.setColorFilter(theme_color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * findViewById returns null for an id missing from dialog_info, and the later calls on that
     * field would then fail.
     */
    private void bindViews(View view) {
        focusView = (TextView) view.findViewById(R.id.tvFocus);
        shareView = (TextView) view.findViewById(R.id.tvShare);
        addPointView = (TextView) view.findViewById(R.id.tvAddPoint);
        addEventView = (TextView) view.findViewById(R.id.tvAddEvent);
        nearView = (TextView) view.findViewById(R.id.tvNear);
        destinationToView = (TextView) view.findViewById(R.id.tvDestinationTo);
        destinationFromView = (TextView) view.findViewById(R.id.tvDestinationFrom);
        telegramShare1View = (TextView) view.findViewById(R.id.tvTelegramShare1);
        telegramShare2View = (TextView) view.findViewById(R.id.tvTelegramShare2);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        layerNameView = (TextView) view.findViewById(R.id.tvLayerName);
        descriptionView = (TextView) view.findViewById(R.id.tvDescription);
        submitTitleView = (TextView) view.findViewById(R.id.tvSubmitTitle);
        submitView = (TextView) view.findViewById(R.id.tvSubmit);
        editTitleView = (TextView) view.findViewById(R.id.tvEditTitle);
        editView = (TextView) view.findViewById(R.id.tvEdit);
        acceptView = (TextView) view.findViewById(R.id.tvAccept);
        rejectView = (TextView) view.findViewById(R.id.tvReject);
        reviewView = (TextView) view.findViewById(R.id.tvReview);
        pointErrorReportView = (TextView) view.findViewById(R.id.tvPointErrorReport);
        roadTitleView = (TextView) view.findViewById(R.id.tvRoadTitle);
        roadErrorReportView = (TextView) view.findViewById(R.id.tvRoadErrorReport);
        cinemaTicketView = (TextView) view.findViewById(R.id.tvCinemaTicket);

        titleHolder = (RelativeLayout) view.findViewById(R.id.rlTitleHolder);
        detailHolder = (LinearLayout) view.findViewById(R.id.llDetailHolder);
        validationHolder = (LinearLayout) view.findViewById(R.id.llValidation);
        submitHolder = (LinearLayout) view.findViewById(R.id.llSubmit);
        editorHolder = (LinearLayout) view.findViewById(R.id.llEditor);
        roadErrorReportHolder = (LinearLayout) view.findViewById(R.id.llRoadErrorReport);

        iconImage = (ImageView) view.findViewById(R.id.ivIcon);
        favoriteImage = (ImageView) view.findViewById(R.id.ivFavorite);
        deleteButton = (ImageButton) view.findViewById(R.id.ibDeleteInfo);
        editButton = (ImageButton) view.findViewById(R.id.ibEditInfo);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        topLayout = view.findViewById(R.id.llTop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * requestFeature has to run before content is added to the window; DialogFragment attaches the
     * content view after this method, so removing the title here is in time.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before the point has loaded, or after loading produced nothing, are
        // ignored and the dialog stays open.
        if (poiNode == null) {
            return;
        }
        // By default the dialog closes after the action. Cases that hand off to a registration
        // dialog clear this flag, because their callback dismisses the dialog later.
        boolean isCloseDialog = true;
        // Assumes the host activity is MainActivity; any other host makes this cast throw
        // ClassCastException.
        MapView mapView = ((MainActivity) getActivity()).getMapView();
        MapFragment mapFragment = ((MainActivity) getActivity()).getMapFragment();

        switch (v.getId()) {
            case R.id.tvSubmit:
                ProfileManager.loadProfile(getActivity(), poiNode.getPlayerId());
                break;
            case R.id.tvEdit:
                ProfileManager.loadProfile(getActivity(), poiNode.getEditorId());
                break;
            case R.id.tvTelegramShare1:
            // Both share entries run the same bot share, so whichever is visible behaves the same.
            case R.id.tvTelegramShare2:
                ShareUtils.shareToBot(getActivity(), poiNode.getPosition(), poiNode, poiNode.getName(), poiNode.getShareData());
                break;
            // The point becomes the routing origin here and the destination in the next case; the
            // other end is passed as null.
            case R.id.tvDestinationFrom:
                ((MainActivity) getActivity()).openRouting(poiNode.getPosition(), poiNode.getName(), null, null);
                break;
            case R.id.tvDestinationTo:
                ((MainActivity) getActivity()).openRouting(null, null, poiNode.getPosition(), poiNode.getName());
                break;
            case R.id.tvNear:
                ((MainActivity) getActivity()).showNearby(poiNode.getPosition());
                break;
            case R.id.tvAddEvent:
                // Passes the point's coordinates together with the current camera zoom, rotation
                // and focus position. It differs from the add-point case below only in its first
                // numeric argument.
                ActivityNavigator.openAddPoint(getContext(), 12, poiNode.getPosition().getX(), poiNode.getPosition().getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                break;
            case R.id.tvAddPoint:
                ActivityNavigator.openAddPoint(getContext(), 1, poiNode.getPosition().getX(), poiNode.getPosition().getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                break;
            case R.id.tvShare:
                ShareUtils.shareLocation(getActivity(), poiNode.getPosition(), poiNode, poiNode.getName(), poiNode.getShareData());
                break;
            case R.id.tvFocus:
                mapFragment.centerOn(poiNode.getPosition());
                break;
            case R.id.tvReject:
                // With a profile, a negative validation job is queued and the dialog closes.
                // Without one, the dialog stays open and a registration dialog is shown; its
                // callback queues the same job and then dismisses. Example: no profile, so
                // isCloseDialog becomes false, nothing is queued yet, and this dialog remains
                // until registration completes.
                if (ProfileManager.hasProfile(getContext())) {
                    JobManager.getInstance(getContext()).addValidateJob(poiNode.getId(), false);
                } else {
                    isCloseDialog = false;
                    new RegistrationDialog(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            JobManager.getInstance(getContext()).addValidateJob(poiNode.getId(), false);
                            dismiss();
                        }
                    }).show4();
                }
                break;
            case R.id.tvAccept:
                // Same flow as the reject case, but the queued validation job carries true.
                if (ProfileManager.hasProfile(getContext())) {
                    JobManager.getInstance(getContext()).addValidateJob(poiNode.getId(), true);
                } else {
                    isCloseDialog = false;
                    new RegistrationDialog(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            JobManager.getInstance(getContext()).addValidateJob(poiNode.getId(), true);
                            dismiss();
                        }
                    }).show4();
                }
                break;
            case R.id.tvReview:
                ActivityNavigator.openPointEdit((android.support.v7.app.AppCompatActivity) getActivity(), poiNode.getId());
                break;
            case R.id.tvPointErrorReport:
                ActivityNavigator.openErrorPointReport(getActivity(), poiNode.getId(), poiNode.getName() + " - " + poiNode.getLayerTitle());
                break;
            case R.id.tvRoadErrorReport:
                // Relies on a RoadEntity stored as the tapped view's tag; this method does not set
                // that tag.
                RoadEntity roadEntity = (RoadEntity) v.getTag();
                ActivityNavigator.openRoadErrorReport(getActivity(), roadEntity, poiNode.getPosition());
                break;
            case R.id.ibDeleteInfo:
                UserProfile profile = UserProfile.getInstance(getContext());
                // Deletion continues only for layer 20000 or for a point whose player id matches
                // the current profile. Example: layer 5, point player 7, profile player 9, so it
                // breaks out and the info dialog closes without asking.
                if (poiNode.getLayerId() != 20000 && poiNode.getPlayerId() != profile.getPlayerId()) {
                    break;
                }
                // The font path comes from string resources. It is applied to the buttons only
                // after builder.show(), because getButton returns null before the AlertDialog is
                // shown.
                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
                // Captured because the positive handler runs after this fragment has dismissed
                // itself, when getActivity may already return null; the AlertDialog belongs to the
                // activity, so it outlives this dialog.
                final Context context = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.areYouSure));
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Steps run in order: queue the delete job, remove the point from the
                            // local PointStore, refresh the map's points, then close. An exception
                            // stops the remaining steps, is only printed, and leaves the
                            // confirmation open.
                            JobManager jobManager = JobManager.getInstance(context);
                            jobManager.addDeletePointJob(poiNode.getId());

                            PointStore ps = new PointStore(context);
                            ps.deletePoint(poiNode.getId());

                            ((MainActivity) context).refreshPoints();
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(font);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(font);
                break;
            case R.id.ibEditInfo:
                UserProfile userProfile = UserProfile.getInstance(getContext());
                // Owners of a point, and points on layer 20000, open the editor with mode 8 and
                // the point id. Otherwise user level 2 opens mode 2, level 3 or higher opens mode
                // 3, and any lower level gets a toast. In every branch, including the toast, the
                // dialog still closes afterwards.
                if (poiNode.getLayerId() == 20000 || poiNode.getPlayerId() == userProfile.getPlayerId()) {
                    ActivityNavigator.openAddPoint(getContext(), 8, poiNode.getPosition().getX(), poiNode.getPosition().getY(), poiNode.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                } else {
                    if (userProfile.getUserLevel() == 2) {
                        ActivityNavigator.openAddPoint(getContext(), 2, poiNode.getPosition().getX(), poiNode.getPosition().getY(), poiNode.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    } else if (userProfile.getUserLevel() >= 3) {
                        ActivityNavigator.openAddPoint(getContext(), 3, poiNode.getPosition().getX(), poiNode.getPosition().getY(), poiNode.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    } else {
                        Toast.makeText(getContext(), "Access denied...", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Ids not listed above leave the dialog open.
                isCloseDialog = false;
                break;
        }
        if (isCloseDialog) {
            dismiss();
        }
    }

    /**
     * Loads the point off the UI thread, then configures the dialog on the UI thread. The result
     * is also stored in the outer poiNode field, which onClick and CinemaTicketLoadTask read.
     */
    private class PoiLoadTask extends AsyncTask<Bundle, POINode, POINode> {
        protected POINode doInBackground(Bundle... args) {
            Bundle mArgs = args[0];
            // A missing or zero point_id builds a bare node with id 0 at the x and y arguments,
            // each defaulting to 0, with the other fields null. Otherwise the point is looked up
            // by id, and that lookup may yield null. Example: arguments {x: 3.5, y: 7.2} with no
            // point_id give an id-0 node at (3.5, 7.2).
            if (mArgs.getInt("point_id", 0) == 0) {
                double x = mArgs.getDouble("x", 0);
                double y = mArgs.getDouble("y", 0);
                MapPos point = new MapPos(x, y);
                poiNode = new POINode(0, point, null, null, null, null);
            } else {
                poiNode = LayerResources.getPoiById(getContext(), mArgs.getInt("point_id", 0));
            }

            return poiNode;
        }

        /**
         * The parameter shadows the field but holds the same object that doInBackground assigned.
         */
        protected void onPostExecute(final POINode poiNode) {
            // The fragment may be detached by the time the load finishes; returning early avoids
            // touching views, resources and the activity.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            // A failed lookup shows a fixed long toast and closes the dialog; the progress bar is
            // hidden only in the success branch.
            if (poiNode == null) {
                Toast.makeText(getActivity(), "\u0644\u0637\u0641\u0627 \u0644\u0627\u06cc\u0647 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                dismiss();
            } else {
                // Only stored points have metadata rows, so id-0 nodes built from coordinates skip
                // the ticket query.
                if (poiNode.getId() != 0) {
                    InfoDialogFragment.CinemaTicketLoadTask cinemaTicketLoadTask = new InfoDialogFragment.CinemaTicketLoadTask();
                    cinemaTicketLoadTask.execute();
                }

                // The title row appears only when a name exists; setText still runs and simply
                // shows nothing for a null name.
                if (poiNode.getName() != null) {
                    titleHolder.setVisibility(View.VISIBLE);
                }
                titleView.setText(poiNode.getName());
                titleView.setSelected(true);

                // Descriptions that are empty or whitespace-only stay hidden.
                if (poiNode.getDescription() != null && poiNode.getDescription().trim().length() > 0) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(poiNode.getDescription());
                }

                // The creator and editor rows each need a nonzero id and a layer other than 20000;
                // either one alone is enough to reveal detailHolder.
                if (poiNode.getPlayerId() != 0 && poiNode.getLayerId() != 20000) {
                    submitView.setText(poiNode.getPlayerName());
                    submitHolder.setVisibility(View.VISIBLE);
                    detailHolder.setVisibility(View.VISIBLE);
                }

                if (poiNode.getEditorId() != 0 && poiNode.getLayerId() != 20000) {
                    editView.setText(poiNode.getEditorName());
                    editorHolder.setVisibility(View.VISIBLE);
                    detailHolder.setVisibility(View.VISIBLE);
                }

                // The layer title and icon are set only when an icon name exists; layer 20000
                // hides the icon entirely.
                if (poiNode.getIconName() != null) {
                    layerNameView.setText(poiNode.getLayerTitle());
                    layerNameView.setSelected(true);
                    if (poiNode.getLayerId() == 20000) {
                        iconImage.setVisibility(View.GONE);
                    } else {
                        iconImage.setImageDrawable(LayerResources.loadIcon(getActivity(), poiNode.getIconName()));
                    }
                }

                // At most one of three sections appears, checked in priority order: the review
                // entry for validatable points with group peers, then accept and reject for
                // transparent validatable points, then the error report for named, non-transparent
                // points not on layer 20000.
                if (poiNode.hasGroupPeers(getContext()) && poiNode.canValidate(getContext())) {
                    reviewView.setVisibility(View.VISIBLE);
                } else if (poiNode.isTransparent() && poiNode.canValidate(getContext())) {
                    validationHolder.setVisibility(View.VISIBLE);
                } else if (poiNode.getName() != null) {
                    if (!poiNode.isTransparent() && poiNode.getLayerId() != 20000) {
                        pointErrorReportView.setVisibility(View.VISIBLE);
                    }
                }

                // The edit button is hidden only when canEdit fails and the layer is not 20000, so
                // layer-20000 points always show it; onClick still applies its own ownership and
                // level checks.
                if (!poiNode.canEdit(getContext()) && poiNode.getLayerId() != 20000) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }

                // The delete button appears only for layer-20000 points while a profile exists.
                if (poiNode.getLayerId() == 20000 && ProfileManager.hasProfile(getActivity())) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }

                // Red marks a saved favourite and gray an unsaved one. For layer 20000 the icon is
                // made INVISIBLE, which keeps its space in the layout.
                if (FavoriteHelper.isFavorite(getActivity(), poiNode.getId())) {
                    favoriteImage.setImageResource(R.drawable.ic_bookmark_red);
                } else {
                    favoriteImage.setImageResource(R.drawable.ic_bookmark_gray);
                }
                if (poiNode.getLayerId() == 20000) {
                    favoriteImage.setVisibility(View.INVISIBLE);
                }
                favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image is passed in so toggleFavorite can update the icon after
                        // changing the saved state.
                        FavoriteHelper.toggleFavorite(getActivity(), poiNode, favoriteImage);
                    }
                });
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the metadata query on a worker thread, then shows the result on the UI thread.
     */
    private class CinemaTicketLoadTask extends AsyncTask<Void, InfoDialogFragment.MetadataField, InfoDialogFragment.MetadataField> {

        @Override
        protected InfoDialogFragment.MetadataField doInBackground(Void... params) {
            return queryTicketInfo(params);
        }

        @Override
        protected void onPostExecute(InfoDialogFragment.MetadataField metadataField) {
            showTicketInfo(metadataField);
        }

        /**
         * Opens a database connection and joins this point's metadata values with their dictionary
         * entries, keeping fields whose IS_SHOWED flag is false and whose name is not title. The
         * point id is bound as a parameter and read from poiNode when the task runs. Rows are
         * scanned until a field name that lowercases to cinematicket is found.
         */
        protected InfoDialogFragment.MetadataField queryTicketInfo(Void... params) {
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                connection = ApiFactory.openDatabase(getActivity());
                String query =
                        "select\n" +
                        "  mt.VALUE,\n" +
                        "  dic.FIELDNAME,\n" +
                        "  dic.FIELDVIEWNAME,\n" +
                        "  dic.DATA\n" +
                        "from METADATA as mt\n" +
                        "join METADATA_DIC as dic\n" +
                        "  on(dic.ID=mt.DIC_ID)\n" +
                        "WHERE\n" +
                        "  dic.IS_SHOWED=false and\n" +
                        "  FIELDNAME!='title' and\n" +
                        "  mt.POINT_ID=?\n";
                preparedStatement = connection.prepareStatement(query);
                preparedStatement.setInt(1, poiNode.getId());
                resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    switch (resultSet.getString("FIELDNAME").toLowerCase()) {
                        case "cinematicket":
                            // Returning from inside try still runs the finally block, so the
                            // result set, statement and connection are closed on this path too.
                            return new InfoDialogFragment.MetadataField(resultSet.getString("value"),
                                    resultSet.getString("FIELDVIEWNAME"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Resources close in reverse order of opening, each in its own try, so a failure
                // closing one does not skip the others.
                try { if (resultSet != null) resultSet.close(); } catch (SQLException e) { e.printStackTrace(); }
                try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException e) { e.printStackTrace(); }
                try { if (connection != null) connection.close(); } catch (SQLException e) { e.printStackTrace(); }
            }
            // Null means no matching row was found or an SQLException occurred.
            return null;
        }

        /**
         * Only the field's display name is shown; the stored value is not used in this class, and
         * null leaves the label hidden.
         */
        protected void showTicketInfo(InfoDialogFragment.MetadataField metadataField) {
            if (metadataField != null) {
                cinemaTicketView.setVisibility(View.VISIBLE);
                cinemaTicketView.setText(metadataField.getViewName());
            }
        }
    }

    /**
     * Pairs a metadata value with its display name; only viewName is read back.
     */
    private class MetadataField {
        private String value;
        private String viewName;

        public MetadataField(String value, String viewName) {
            this.value = value;
            this.viewName = viewName;
        }

        public String getViewName() {
            return viewName;
        }
    }

}
