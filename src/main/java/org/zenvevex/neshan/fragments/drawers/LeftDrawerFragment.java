/*
 * Builds the app's left navigation drawer. It inflates the layout, tints the menu icons, shows the
 * signed-in user's name, level medal and avatar, and routes each menu tap to a screen or a review
 * flow. createView must run first, because it assigns every view field that setupListeners,
 * initViews, setupData and onResume later use. onResume rebuilds the header and the review
 * entries' enabled look from UserProfile and ProfileManager each time the fragment resumes. The
 * three review flows find a position, show a cancellable wait dialog and fetch results through
 * Retrofit or an AsyncTask, and the shared cancelled flag decides whether a late result still
 * opens a screen.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.helper.AvatarLoader;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.helpers.WhatsNewDialog;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.api.PointQueries;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main drawer in left side of screen
 */
public class LeftDrawerFragment extends NeshanFragment implements View.OnClickListener {

    /**
     * The view references below are filled only in createView and are null before it runs, so
     * every other setup method and onResume depends on createView having run first.
     */
    private FrameLayout headerLayout;
    private ImageView profileImageView;
    private ImageView medalImageView;
    private TextView nameText;
    private TextView levelText;
    private ImageButton logoutButton;
    private TextView historyText;
    private TextView pointReviewText;
    private TextView pointErrorReviewText;
    private TextView roadErrorReviewText;
    private TextView leaderBoardText;
    private TextView addPointText;
    private TextView shareText;
    private TextView feedbackText;
    private TextView notificationText;
    private TextView infoText;
    private TextView whatsNewText;
    private TextView pluginText;
    private TextView whereIsText;
    private View separator1;
    private View separator2;

    /**
     * showWaitDialog sets this to false, and cancelling the wait dialog sets it to true. The
     * Retrofit and AsyncTask callbacks read it to drop a result the user stopped waiting for. One
     * field serves whichever wait dialog was shown last, so a new flow resets it for any request
     * still pending.
     */
    private boolean cancelled;

    /**
     * Wires the logout, name and header taps to inline listeners, and every menu TextView to this
     * fragment's onClick, which tells them apart by view id.
     */
    @Override
    protected void setupListeners() {
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout asks for confirmation first. Only the positive button starts LogoutTask,
                // which then shows its own progress dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.logout);
                builder.setMessage(R.string.logout_msg);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new LogoutTask().execute();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.show();
                // -1 and -2 are the platform's positive and negative dialog button ids. The
                // buttons exist only after show(), so the app typeface can be applied only after
                // that call.
                dialog.getButton(-1).setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
                dialog.getButton(-2).setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the name does nothing unless the profile carries a warning. In that
                // case the dialog offers to open the login screen so a password can be chosen.
                if (UserProfile.getInstance(getActivity()).getHasWarning()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.select_password_title);
                    builder.setMessage(R.string.select_password_message);

                    builder.setPositiveButton(R.string.select_password, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityNavigator.openLogin(getActivity());
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.show();
                    dialog.getButton(-1).setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
                    dialog.getButton(-2).setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
                }
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header opens login for a user without a profile and the profile screen for
                // one who has a profile.
                if (!ProfileManager.hasProfile(getActivity())) {
                    ActivityNavigator.openLogin(getActivity());
                } else {
                    ActivityNavigator.openProfile(getActivity());
                }
            }
        });

        // All remaining menu entries share this fragment's onClick, so a new entry also needs a
        // case there keyed by its view id.
        historyText.setOnClickListener(this);
        leaderBoardText.setOnClickListener(this);
        addPointText.setOnClickListener(this);
        pointReviewText.setOnClickListener(this);
        pointErrorReviewText.setOnClickListener(this);
        roadErrorReviewText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        whatsNewText.setOnClickListener(this);
        pluginText.setOnClickListener(this);
        whereIsText.setOnClickListener(this);

    }

    /**
     * Starts an avatar load on a separate thread with ic_avatar passed as the fallback drawable,
     * then hides the plugin and info entries. onResume starts the same avatar load again on every
     * resume.
     */
    @Override
    protected void setupData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvatarLoader.loadAvatar(getActivity(), profileImageView, -1, R.drawable.ic_avatar);
            }
        }).start();
        pluginText.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        // Index 2 of getCompoundDrawables is the right drawable, so each of these TextViews must
        // declare one in the layout or the call throws a NullPointerException. mutate() gives this
        // view its own drawable state so the colour filter does not reach other views using the
        // same resource.
        historyText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        leaderBoardText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        addPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // The review, share, feedback, notification, info, what's-new and plugin icons start dark
        // gray. updateErrorReviewState later re-tints the three review icons on each resume.
        pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        shareText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        feedbackText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        notificationText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        infoText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whatsNewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pluginText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whereIsText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // With a null root the layout is inflated without a parent, and the returned view is
        // handed to the base class.
        View view = inflater.inflate(R.layout.fragment_left_drawer, null);

        headerLayout = (FrameLayout) view.findViewById(R.id.flHeader);
        profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
        medalImageView = (ImageView) view.findViewById(R.id.medalImageView);
        nameText = (TextView) view.findViewById(R.id.nameTextView);
        levelText = (TextView) view.findViewById(R.id.levelTextView);
        logoutButton = (ImageButton) view.findViewById(R.id.ibLogout);
        historyText = (TextView) view.findViewById(R.id.tvHistory);
        pointReviewText = (TextView) view.findViewById(R.id.tvPointReview);
        pointErrorReviewText = (TextView) view.findViewById(R.id.tvPointErrorReview);
        roadErrorReviewText = (TextView) view.findViewById(R.id.tvRoadErrorReview);
        leaderBoardText = (TextView) view.findViewById(R.id.tvLeaderBoard);
        addPointText = (TextView) view.findViewById(R.id.tvAddPoint);
        shareText = (TextView) view.findViewById(R.id.tvShare);
        feedbackText = (TextView) view.findViewById(R.id.tvFeedback);
        notificationText = (TextView) view.findViewById(R.id.tvNotification);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        whatsNewText = (TextView) view.findViewById(R.id.tvWhatsNow);
        pluginText = (TextView) view.findViewById(R.id.tvPlugin);
        whereIsText = (TextView) view.findViewById(R.id.tvWhereIs);
        separator1 = view.findViewById(R.id.vSep1);
        separator2 = view.findViewById(R.id.vSep2);

        return view;
    }

    /**
     * All refresh steps run inside one try block. Any exception is printed, and the steps after
     * the failing one are skipped, leaving those views as the previous resume set them.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            UserProfile user = UserProfile.getInstance(getActivity());
            String fullName = user.getFullName();
            String levelName = user.getUserLevelName();

            // Concatenating with an empty string turns the value into text, so a null name is
            // shown as the word null.
            nameText.setText("" + fullName);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AvatarLoader.loadAvatar(getActivity(), profileImageView, -1, R.drawable.ic_avatar);
                }
            }).start();

            // Levels 1 to 3 select a medal drawable; for example, level 2 shows medal_lvl_2. Level
            // 0 and any other value hide the medal.
            switch (user.getUserLevel()) {
                case 0:
                    medalImageView.setVisibility(View.GONE);
                    break;
                case 1:
                    medalImageView.setVisibility(View.VISIBLE);
                    medalImageView.setImageResource(R.drawable.medal_lvl_1);
                    break;
                case 2:
                    medalImageView.setVisibility(View.VISIBLE);
                    medalImageView.setImageResource(R.drawable.medal_lvl_2);
                    break;
                case 3:
                    medalImageView.setVisibility(View.VISIBLE);
                    medalImageView.setImageResource(R.drawable.medal_lvl_3);
                    break;
                default:
                    medalImageView.setVisibility(View.GONE);
                    break;
            }
            // Without a stored profile the level line shows the guest label instead of the
            // profile's level name.
            if (ProfileManager.hasProfile(getActivity())) {
                levelText.setText(levelName);
            } else {
                levelText.setText(getString(R.string.guest));
            }

            // The logout button and the name's warning icon are first reset and then set again
            // from the profile. This keeps a state from an earlier resume, such as before a
            // logout, from lingering.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (UserProfile.getInstance(getActivity()).getCanLogout()) {
                logoutButton.setVisibility(View.VISIBLE);
            }
            if (UserProfile.getInstance(getActivity()).getHasWarning()) {
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning_white_24dp), null, null, null);
                // Index 0 is the left drawable just set on the name, tinted red on its own mutated
                // copy.
                nameText.getCompoundDrawables()[0].mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }

            updateErrorReviewState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes only how the entries look: the road error entry is hidden, history is hidden without
     * a profile, point review is greyed for a non-active player, and both error reviews are greyed
     * below level 2. onClick repeats these same conditions, so the look matches access only while
     * both use the same checks.
     */
    private void updateErrorReviewState() {
        roadErrorReviewText.setVisibility(View.GONE);

        if (!ProfileManager.hasProfile(getActivity())) {
            historyText.setVisibility(View.GONE);
        } else {
            historyText.setVisibility(View.VISIBLE);
        }

        if (!ProfileManager.isActivePlayer(getActivity())) {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        // Example: level 1 greys both error entries. Level 2 or 3 gives them a dark gray icon and
        // the normal text colour.
        if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }
    }


    /**
     * Every branch casts the context to MainActivity, so this fragment must be hosted by
     * MainActivity. Most branches start their target first and then close the drawer.
     */
    @Override
    public void onClick(View v) {
        MapView mapView;

        switch (v.getId()) {
            case R.id.tvAddPoint:
                mapView = ((MainActivity) getContext()).getMapView();
                // Add point forwards the map's current zoom, rotation and focus coordinates,
                // together with fixed values.
                ActivityNavigator.openAddPoint(getContext(),5,-1.0, -1.0,-1, -1,mapView.getZoom(),mapView.getMapRotation(),mapView.getFocusPos().getX(),mapView.getFocusPos().getY());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvShare:
                AppHelper.shareApp(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvHistory:
                ActivityNavigator.openMyActions(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvLeaderBoard:
                ActivityNavigator.openLeaderBoard(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvPointReview:
                // Each review entry checks in order: a player id of -1 shows a fixed sign-in
                // message, then the role requirement shows another fixed message. Only a player
                // passing both starts the flow and closes the drawer.
                if (UserProfile.getInstance(getActivity()).getPlayerId()==-1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                }else if (!ProfileManager.isActivePlayer(getActivity())) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                } else {
                    showNearbyPoints(getContext());
                    ((MainActivity) getContext()).closeDrawer();
                }
                break;
            case R.id.tvPointErrorReview:
                if (UserProfile.getInstance(getActivity()).getPlayerId()==-1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                }else if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                } else {
                    showPointErrors(getContext());
                    ((MainActivity) getContext()).closeDrawer();
                }
                break;
            case R.id.tvRoadErrorReview:
                if (UserProfile.getInstance(getActivity()).getPlayerId()==-1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                }else if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                } else {
                    showRoadErrors(getContext());
                    ((MainActivity) getContext()).closeDrawer();
                }
                break;
            case R.id.tvWhereIs:
                ((MainActivity) getContext()).closeDrawer();
                // Here the drawer closes before openWhereIs, which may show a toast or a
                // registration dialog instead of a new screen.
                openWhereIs();
                break;
            case R.id.tvPlugin:
                ActivityNavigator.openPluginManager(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvFeedback:
                ActivityNavigator.openContactUs(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvNotification:
                ActivityNavigator.openNotifications(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvInfo:
                ActivityNavigator.openAbout(getContext());
                ((MainActivity) getContext()).closeDrawer();
                break;
            case R.id.tvWhatsNow:
                WhatsNewDialog.show(getActivity(), 0, null);
                ((MainActivity) getContext()).closeDrawer();
                break;
        }
    }

    /**
     * Needs a connection first, then a profile. Without a profile, a RegistrationDialog is shown
     * whose callback calls openWhereIs again, so both checks run again after registration. The
     * screen is started through the host activity's startActivityForResult with request code 8035,
     * so its result goes to the activity rather than this fragment.
     */
    protected void openWhereIs() {
        if (!AppHelper.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
        } else if (ProfileManager.hasProfile(getActivity())) {
            Intent i = new Intent(getActivity(), WhereIsActivity.class);
            getActivity().startActivityForResult(i, 8035);
        } else {
            RegistrationDialog reg = new RegistrationDialog(getActivity(), new Runnable() {
                @Override
                public void run() {
                    openWhereIs();
                }
            });

            reg.show4();
        }
    }

    /**
     * The constructor runs on the calling thread, here the confirm button's listener on the UI
     * thread. It shows a non-cancellable progress dialog before any background work begins.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        final ProgressDialog progressDialog;

        public LogoutTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.exiting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The logout job is queued before the local logout runs.
            JobManager.getInstance(getActivity()).addLogoutJob();
            ProfileManager.logout(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // recreate rebuilds the activity and this drawer, so onResume redraws the header for
            // the signed-out state.
            getActivity().recreate();

        }
    }

    /**
     * When pack_finished is set, this stamps lastFinish with the current time and returns true.
     * Otherwise it returns true only if more than 15*60*1000 = 900000 ms have passed since
     * lastFinish; a missing lastFinish defaults to now and gives false. Example: lastFinish 10
     * minutes ago (600000 ms) gives false, and 16 minutes ago (960000 ms) gives true.
     */
    private boolean canShowPackDialog() {
        boolean result = true;

        if (getContext().getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false)) {
            getContext().getSharedPreferences("NESHAN", 0).edit().putLong("lastFinish", System.currentTimeMillis()).apply();
        } else {
            long lastFinish = getContext().getSharedPreferences("NESHAN", 0).getLong("lastFinish", System.currentTimeMillis());
            if ((System.currentTimeMillis() - lastFinish) > (15 * 60 * 1000)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Resets cancelled and shows an indeterminate wait dialog. An outside touch does not close it,
     * but the Cancel button or the back key does.
     */
    private ProgressDialog showWaitDialog(Context context) {
        cancelled = false;

        ProgressDialog waitDialog = new ProgressDialog(context);
        waitDialog.setMessage(context.getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelled = true;
                dialogInterface.cancel();
            }
        });
        // This listener also runs when code calls cancel() on the dialog, so cancelled ends up
        // true after any cancel until the next showWaitDialog resets it.
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled = true;
            }
        });
        waitDialog.show();

        return waitDialog;
    }

    /**
     * Starts the location tracker and takes its current position, falling back to the map's focus
     * when the tracker has none. The chosen x and y go both into the request and to the review
     * screen.
     */
    private void showRoadErrors(final Context context) {
        LocationTracker locationTracker = LocationTracker.getInstance(context, MapView.projection);
        locationTracker.start();
        MapPos locationPos = locationTracker.getCurrentPosition();

        if (locationPos == null) {
            MapView mapView = ((MainActivity) context).getMapView();
            locationPos = mapView.getFocusPos();
        }

        final double x = locationPos.getX();
        final double y = locationPos.getY();

        final ProgressDialog progressDialog = showWaitDialog(context);

        // The request carries the login token, a fixed 0, and the chosen coordinates.
        Call<List<RoadErrorsEntity>> call = ApiFactory.getShirazService()
                .getRoadErrors(AppHelper.getLoginToken(context),
                        0,
                        x, y);
        call.enqueue(new Callback<List<RoadErrorsEntity>>() {
            @Override
            public void onFailure(Call<List<RoadErrorsEntity>> call, Throwable t) {
                // On failure the connection message appears only if the user has not cancelled.
                // The stack trace is printed either way.
                if (!cancelled) {
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<List<RoadErrorsEntity>> call, Response<List<RoadErrorsEntity>> response) {
                if (!cancelled) {
                    if (response != null && response.body() != null && response.body().size() > 0) {
                        // Inserting each entry at index 0 reverses the server order: a body of A,
                        // B, C becomes C, B, A.
                        final ArrayList<RoadErrorsEntity> list = new ArrayList<>();
                        for (RoadErrorsEntity obj : response.body()) {
                            list.add(0, obj);
                        }

                        if (list.size() > 0) {
                            ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is checked again inside the runnable, because the
                                    // user can cancel between the outer check and the moment this
                                    // runnable runs.
                                    if (!cancelled) {
                                        progressDialog.cancel();
                                        ActivityNavigator.openRoadErrorReview(context, list, x, y);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A null or empty body closes the dialog and reports that there are no
                        // more items to review.
                        if (!cancelled) {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Follows the same position and request pattern as showRoadErrors, but keeps only the entries
     * whose pointId maps to a row in the local PointStore.
     */
    private void showPointErrors(final Context context) {
        LocationTracker locationTracker = LocationTracker.getInstance(context, MapView.projection);
        locationTracker.start();
        MapPos locationPos = locationTracker.getCurrentPosition();

        if (locationPos == null) {
            MapView mapView = ((MainActivity) context).getMapView();
            locationPos = mapView.getFocusPos();
        }

        final double x = locationPos.getX();
        final double y = locationPos.getY();

        final ProgressDialog dialog = showWaitDialog(context);
        Call<List<PointErrorsEntity>> call = ApiFactory.getShirazService()
                .getPointErrors(AppHelper.getLoginToken(context),
                        0,
                        x, y);

        call.enqueue(new Callback<List<PointErrorsEntity>>() {
            @Override
            public void onResponse(Call<List<PointErrorsEntity>> call, Response<List<PointErrorsEntity>> response) {
                if (!cancelled) {
                    if (response != null && response.body() != null && response.body().size() > 0) {
                        try {
                            PointStore pointStore = new PointStore(context);
                            final ArrayList<PointErrorsEntity> list = new ArrayList<>();

                            for (PointErrorsEntity obj : response.body()) {
                                // Keeps an entry only when the local id is above 0, inserting at
                                // the front. Example: entries P1, P2, P3 with local ids 12, 0 and
                                // 5 give a list of P3, P1.
                                if (pointStore.getPointIdByServerId(obj.pointId) > 0)
                                    list.add(0, obj);
                            }

                            if (list.size() > 0) {
                                ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!cancelled) {
                                            dialog.cancel();
                                            ActivityNavigator.openPointErrorReview(getContext(), list, x, y);
                                        }
                                    }
                                });
                            } else {
                                // Every entry was filtered out here, so the dialog closes with the
                                // same no-more-reports message as an empty body.
                                if (!cancelled) {
                                    dialog.cancel();
                                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (!cancelled) {
                            dialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<PointErrorsEntity>> call, Throwable t) {
                if (!cancelled) {
                    dialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * Gated by canShowPackDialog; when that returns false, only the no-point message appears.
     * Unlike the other two flows, it reads the tracker's position without calling start().
     */
    private void showNearbyPoints(final Context context) {
        if (canShowPackDialog()) {
            MainActivity activity = ((MainActivity) getContext());
            LocationTracker locationTracker = LocationTracker.getInstance(getContext(), MapView.projection);
            MapPos locationPos = locationTracker.getCurrentPosition();

            if (locationPos == null) {
                locationPos = activity.getMapView().getFocusPos();
            }

            final double x = locationPos.getX();
            final double y = locationPos.getY();

            final ProgressDialog dialog = showWaitDialog(context);

            AsyncTask<MapPos, Void, ArrayList<Integer>> asyncTask = new AsyncTask<MapPos, Void, ArrayList<Integer>>() {
                @Override
                protected ArrayList<Integer> doInBackground(MapPos... params) {
                    // Runs off the UI thread with the captured x and y and 20000 as the last
                    // argument. The MapPos passed to execute is not read here.
                    return PointQueries.getNearbyPointIds(context, x, y, 20000);
                }

                @Override
                protected void onPostExecute(ArrayList<Integer> result) {
                    showNearbyResult(result);
                }

                // Closes the wait dialog first, then acts only if the user had not cancelled. A
                // null or empty id list shows the no-point message instead of opening point
                // submission.
                protected void showNearbyResult(ArrayList<Integer> target) {
                    dialog.cancel();
                    if (!cancelled) {
                        if (target != null && target.size() > 0) {
                            ActivityNavigator.openPointSubmission(getContext(), x, y, false, target);
                        } else {
                            Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };

            // From Honeycomb on, THREAD_POOL_EXECUTOR lets this query run in parallel instead of
            // queuing behind other AsyncTasks, such as LogoutTask, on the default serial executor.
            // Older versions fall back to plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, locationPos);
            } else {
                asyncTask.execute(locationPos);
            }
        } else {
            Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

}
