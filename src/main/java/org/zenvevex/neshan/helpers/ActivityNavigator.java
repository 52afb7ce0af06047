/*
 * Builds explicit Intents for the app's screens and services, packs each screen's arguments as
 * string-keyed extras, and starts them from the caller's context. Every screen method except
 * openNavigator then applies a fade-in/fade-out transition through the caller, so the caller must
 * be an AppCompatActivity and not an application or service context. Methods that wait for a reply
 * use startActivityForResult with fixed request codes (2, 5000, 200) or one the caller supplies,
 * and the caller's onActivityResult has to match them. The service helpers either start a service
 * once or register a repeating alarm that starts it again and again.
 */
package org.zenvevex.neshan.helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.ImageCropperActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.NavigatorActivity;
import org.zenvevex.neshan.activities.PluginManagerActivity;
import org.zenvevex.neshan.activities.RoutingResultActivity;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.activities.drawers.TourActivity;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;
import org.zenvevex7.core.MapPos;

public class ActivityNavigator {

    /**
     * Delegates with a null intent, so MainActivity starts from a fresh Intent that carries no
     * action or extras.
     */
    public static void openHome(Context context) {
        openMain(context, null);
    }

    /**
     * When an intent is given, setClass retargets it to MainActivity and keeps its action, extras
     * and flags, so a caller can forward an incoming intent; with null, a bare intent is built.
     */
    public static void openMain(Context context, Intent intent) {
        if (intent != null)
            intent.setClass(context, MainActivity.class);
        else
            intent = new Intent(context, MainActivity.class);
        // startActivity runs before the cast on the next line, so a context that is not an
        // AppCompatActivity still launches the screen and then throws ClassCastException; the
        // methods below follow the same order.
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openErrorPointReport(Context context, int poiID, String detail) {
        Intent intent = new Intent(context, ErrorPointReportActivity.class);
        // poiID travels as an int and detail as a String under these exact keys; a null detail is
        // stored as a null extra.
        intent.putExtra("poiID", poiID);
        intent.putExtra("detail", detail);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openRoadErrorReport(Context context, RoadEntity road, MapPos touchedPoint) {
        Intent intent = new Intent(context, ErrorRoadReportActivity.class);
        intent.putExtra("road", road);
        // touchedPoint is split into X and Y doubles for the intent; a null touchedPoint throws
        // NullPointerException before anything starts.
        intent.putExtra("X", touchedPoint.getX());
        intent.putExtra("Y", touchedPoint.getY());
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showUserLayer(Context context, int userId) {
        Intent intent = new Intent(context, MainActivity.class);
        // The action string tells MainActivity which request this is, and player_id carries the
        // user whose layer to show.
        intent.setAction("SHOW_USER_LAYER");
        intent.putExtra("player_id", userId);
        // setFlags replaces every flag already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showUserPoint(Context context, int pointId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Same pattern as showUserLayer, but with the SHOW_USER_POINT action and the point under
        // point_id.
        intent.setAction("SHOW_USER_POINT");
        intent.putExtra("point_id", pointId);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openMyActions(Context context) {
        context.startActivity(new Intent(context, MyActionActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openLeaderBoard(Context context) {
        context.startActivity(new Intent(context, LeaderBoardActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openAbout(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openContactUs(Context context) {
        context.startActivity(new Intent(context, ContactUsActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openPluginManager(Context context) {
        context.startActivity(new Intent(context, PluginManagerActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openNotifications(Context context) {
        context.startActivity(new Intent(context, NotificationActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openTour(Context context, boolean startMain) {
        Intent intent = new Intent(context, TourActivity.class);
        // startMain is passed through under start_main for TourActivity to read.
        intent.putExtra("start_main", startMain);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openProfile(Context context) {
        // The cast selects the String overload, so a null player_data extra is sent.
        openProfile(context, (String) null);
    }

    public static void openProfile(Context context, String playerData) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("player_data", playerData);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openPointSubmission(Context context, double x, double y, boolean isCustom, ArrayList<Integer> entityIds) {
        Intent intent = new Intent(context, PointSubmissionActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        // entity_list is added only when entityIds is non-null, and the ArrayList<Integer> is
        // stored through the Serializable overload of putExtra.
        if (entityIds != null)
            intent.putExtra("entity_list", entityIds);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openPointErrorReview(Context context, ArrayList<PointErrorsEntity> entityList, double x, double y) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        // putParcelableArrayListExtra accepts only lists of Parcelable elements; with a null list
        // the extra is left out and the receiver gets only X and Y.
        if (entityList != null)
            intent.putParcelableArrayListExtra("entity_list", entityList);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openRoadErrorReview(Context context, ArrayList<RoadErrorsEntity> entityList, double x, double y) {
        Intent intent = new Intent(context, RoadErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        // Same layout as openPointErrorReview, with road error entities under the same entity_list
        // key.
        if (entityList != null)
            intent.putParcelableArrayListExtra("entity_list", entityList);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * pointId is sent under the "point_id" key and layerId under "layer_id". The receiver
     * reads them by these keys.
     */
    public static void openAddPoint(Context context, int mode, double x, double y, int pointId, int layerId, float mapZoom, float mapRotate, double mapCenterX, double mapCenterY) {
        // The reply reaches the caller's onActivityResult with request code 2; context is cast to
        // Activity for the launch and to AppCompatActivity for the transition.
        Intent intent = new Intent(context, AddPointActivity.class);
        intent.putExtra("type", mode);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("point_id", pointId);
        intent.putExtra("layer_id", layerId);
        // The map's zoom, rotation and center coordinates ride along with the point's own x and y.
        intent.putExtra("map_zoom", mapZoom);
        intent.putExtra("map_rotate", mapRotate);
        intent.putExtra("map_center_x", mapCenterX);
        intent.putExtra("map_center_y", mapCenterY);
        ((Activity) context).startActivityForResult(intent, 2);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openSettings(Context context, boolean showAdvanced) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // showAdvanced is stored under the key show_debug, and the reply comes back with request
        // code 5000.
        intent.putExtra("show_debug", showAdvanced);
        ((AppCompatActivity) context).startActivityForResult(intent, 5000);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openRoutingResult(Context context, int selectedTab) {
        Intent intent = new Intent(context, RoutingResultActivity.class);
        // selectedTab is sent under current_page.
        intent.putExtra("current_page", selectedTab);
        context.startActivity(intent);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void startPingService(Context context) {
        // Calling startService for a service that is already running delivers another start
        // command to it rather than creating a second instance.
        context.startService(new Intent(context, PingService.class));
    }

    public static void startUserInfoService(Context context, boolean newPOIs) {
        Intent intent = new Intent(context, UserInfoService.class);
        // newPOIs is sent under the key is_active.
        intent.putExtra("is_active", newPOIs);
        context.startService(intent);
    }

    public static void openDebug(Context context) {
        context.startActivity(new Intent(context, DebugActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openImageCropper(Context context, int type, boolean oval, boolean compress, int requestCode) {
        // Short form that sets edit to true.
        openImageCropper(context, type, oval, compress, true, requestCode);
    }

    public static void openImageCropper(Context context, int type, boolean oval, boolean compress, boolean edit, int requestCode) {
        // The four options go under IMAGE_TYPE, OVAL_CROPPER, COMPRESS_IMAGE and EDIT_IMAGE; the
        // caller chooses requestCode and must check for it in onActivityResult.
        Intent intent = new Intent(context, ImageCropperActivity.class);
        intent.putExtra("IMAGE_TYPE", type);
        intent.putExtra("OVAL_CROPPER", oval);
        intent.putExtra("COMPRESS_IMAGE", compress);
        intent.putExtra("EDIT_IMAGE", edit);
        ((AppCompatActivity) context).startActivityForResult(intent, requestCode);
        ((AppCompatActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void openPointEdit(AppCompatActivity context, int pointId) {
        // Opens the same PointSubmissionActivity as openPointSubmission, but with only point_id
        // and no coordinates, and waits for a reply under request code 200; the AppCompatActivity
        // parameter removes the need for casts.
        Intent intent = new Intent(context, PointSubmissionActivity.class);
        intent.putExtra("point_id", pointId);
        context.startActivityForResult(intent, 200);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Registers an inexact repeating ELAPSED_REALTIME alarm that starts startServiceClass every
     * delay milliseconds, with a first trigger time of 1000 ms after boot, normally already past,
     * so the first run comes as soon as the alarm manager allows.
     */
    public static void scheduleService(Context context, Class startServiceClass, boolean repeated, long delay) {
        // skip if already scheduled
        if (repeated) {
            Intent intent = new Intent(context, startServiceClass);
            // FLAG_NO_CREATE returns an existing matching PendingIntent, or null without creating
            // one; a non-null result means a PendingIntent like the one the alarm below uses
            // already exists, and the method returns without registering again.
            boolean isScheduled = (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
            if (isScheduled)
                return;
        }

        // schedule service to start
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // When repeated is false the check is skipped; FLAG_UPDATE_CURRENT reuses any matching
        // PendingIntent with request code 0, so setting the alarm again replaces the earlier alarm
        // for it instead of adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 1000, delay,
                PendingIntent.getService(context, 0, new Intent(context, startServiceClass), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void openNavigator(Activity activity, MapPos fromPoint, String srcName, MapPos toPoint, String dstName, JSONObject route, int routeIndex) {
        Intent navigatorIntent = new Intent(activity, NavigatorActivity.class);
        // Both endpoints go in as separate x and y doubles; a null point throws before the launch.
        navigatorIntent.putExtra("from-x", fromPoint.getX());
        navigatorIntent.putExtra("from-y", fromPoint.getY());
        navigatorIntent.putExtra("to-x", toPoint.getX());
        navigatorIntent.putExtra("to-y", toPoint.getY());
        // A name is forwarded only when it has text and is neither the point's formatted
        // coordinates nor the fixed selected-point label; otherwise "from" is "". For example, a
        // srcName equal to StringUtils.formatCoordinates(fromPoint) yields from = "".
        if (StringUtils.hasText(srcName) && !srcName.equals(StringUtils.formatCoordinates(fromPoint)) && !srcName.equals("نقطه انتخاب شده"))
            navigatorIntent.putExtra("from", srcName);
        else
            navigatorIntent.putExtra("from", "");
        if (StringUtils.hasText(dstName) && !dstName.equals(StringUtils.formatCoordinates(toPoint)) && !dstName.equals("نقطه انتخاب شده"))
            navigatorIntent.putExtra("to", dstName);
        else
            navigatorIntent.putExtra("to", "");
        // route travels as its JSON text; when it is null the routing extra is left out, but
        // routing-index is still sent.
        if (route != null)
            navigatorIntent.putExtra("routing", route.toString());
        navigatorIntent.putExtra("routing-index", routeIndex);
        // Starts with no transition override and no result request, unlike the other screen
        // methods.
        activity.startActivity(navigatorIntent);
    }
}
