package org.zenvevex.neshan.navigation;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * Base of the turn-by-turn screen. It owns the map and the info panel: the next turn (icon,
 * distance, road), the current road, the speed and speed limit, the distance driven and left, the
 * arrival time and minutes left, the compass, the follow and sound buttons, the GPS wait banner,
 * the progress bar and timed messages. Subclasses drive it through the setters. setupData shows
 * the base map; onFollowClicked runs when the follow button is tapped and whenever the subclass
 * moves on while following. Dragging the map stops following and shows the follow button.
 */
public abstract class NavigatorActivity2 extends BaseActivity {
    private MapView mapView;
    private ImageView directionImage;
    private ImageView compassImage;
    private TextView distanceText;
    private TextView positionText;
    private TextView nextPositionText;
    private TextView speedText;
    private TextView maxSpeedText;
    private TextView pastDistanceText;
    private TextView remainingDistanceText;
    private TextView primaryTimeText;
    private TextView secondaryTimeText;
    private TextView messageText;
    private TextView gpsFixText;
    private ImageButton followButton;
    private ImageButton soundButton;
    private ProgressBar progressBar;
    private boolean following = true;
    private boolean soundOn = true;
    /**
     * The compass angle the last rotation ended at, where the next one starts.
     */
    private float compassDegree = 0;
    private final Handler handler = new Handler();
    private final Runnable hideMessage = new Runnable() {
        @Override
        public void run() {
            messageText.setVisibility(View.GONE);
        }
    };

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_navigator);
        mapView = (MapView) findViewById(R.id.map);
        directionImage = (ImageView) findViewById(R.id.ivDirection);
        compassImage = (ImageView) findViewById(R.id.ivCompass);
        distanceText = (TextView) findViewById(R.id.tvDistance);
        positionText = (TextView) findViewById(R.id.tvPosition);
        nextPositionText = (TextView) findViewById(R.id.tvNextPosition);
        speedText = (TextView) findViewById(R.id.tvSpeed);
        maxSpeedText = (TextView) findViewById(R.id.tvMaxSpeed);
        pastDistanceText = (TextView) findViewById(R.id.tvPastDistance);
        remainingDistanceText = (TextView) findViewById(R.id.tvRemainingDistance);
        primaryTimeText = (TextView) findViewById(R.id.tvPrimaryTime);
        secondaryTimeText = (TextView) findViewById(R.id.tvSecondaryTime);
        messageText = (TextView) findViewById(R.id.tvMessage);
        gpsFixText = (TextView) findViewById(R.id.tvGpsFix);
        followButton = (ImageButton) findViewById(R.id.ibFollow);
        soundButton = (ImageButton) findViewById(R.id.ibSound);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
    }

    @Override
    protected void setupAppearance() {
        TypefaceManager.applyFont(this);
    }

    @Override
    protected void setupListeners() {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                following = true;
                followButton.setVisibility(View.GONE);
                onFollowClicked();
            }
        });
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A muted button is drawn faded.
                soundOn = !soundOn;
                soundButton.setAlpha(soundOn ? 1f : 0.4f);
            }
        });
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && following) {
                    following = false;
                    followButton.setVisibility(View.VISIBLE);
                }
                // The map still gets the event.
                return false;
            }
        });
    }

    /**
     * Shows the base map, as the routing screen picks it. A failure leaves the map empty.
     */
    @Override
    protected void setupData() {
        try {
            MapLayers.showMapItem(this, mapView, "single");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the camera back to the vehicle.
     */
    protected abstract void onFollowClicked();

    public MapView getMapView() {
        return mapView;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Moves the map to pos and turns it to rotation over duration milliseconds; a null zoom keeps
     * the zoom. The compass turns with the map. Callable from any thread.
     */
    protected void animateToPosition(MapPos pos, float rotation, Float zoom, final int duration) {
        mapView.setFocusPos(pos, duration / 1000f);
        mapView.setMapRotation(rotation, duration / 1000f);
        if (zoom != null)
            mapView.setZoom(zoom, duration / 1000f);
        // The map turned by rotation leaves north at the opposite angle on screen.
        final float degree = -rotation;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateCompass((int) compassDegree, degree, duration, true);
            }
        });
    }

    /**
     * Turns the compass from fromDegree to toDegree over duration milliseconds. With fillAfter
     * it stays at toDegree.
     */
    protected void rotateCompass(int fromDegree, float toDegree, int duration, boolean fillAfter) {
        RotateAnimation rotation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(duration);
        rotation.setFillAfter(fillAfter);
        compassImage.startAnimation(rotation);
        compassDegree = toDegree;
    }

    /**
     * The drawable of the next turn.
     */
    protected void setIconResource(int resId) {
        directionImage.setImageResource(resId);
    }

    /**
     * Metres to the next turn.
     */
    protected void setDistance(int distance) {
        distanceText.setText(distance + " " + getString(R.string.meter));
    }

    /**
     * The road being driven.
     */
    protected void setPosition(String position) {
        positionText.setText(position);
    }

    /**
     * The road after the next turn.
     */
    protected void setNextPositionText(String position) {
        nextPositionText.setText(position);
    }

    /**
     * km/h. The location thread sets it too, so the text is set on the UI thread.
     */
    protected void setSpeed(final int speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speedText.setText(String.valueOf(speed));
            }
        });
    }

    /**
     * The speed limit of the road, km/h.
     */
    protected void setMaxSpeed(int maxSpeed) {
        maxSpeedText.setText(String.valueOf(maxSpeed));
    }

    /**
     * Kilometres driven, as formatted by DistanceFormatter.
     */
    protected void setPastDistance(String distance) {
        pastDistanceText.setText(distance);
    }

    /**
     * Kilometres left, as formatted by DistanceFormatter.
     */
    protected void setRemainingDistance(String distance) {
        remainingDistanceText.setText(distance);
    }

    /**
     * The arrival clock time.
     */
    protected void setPrimaryTime(String time) {
        primaryTimeText.setText(time);
    }

    /**
     * The minutes left.
     */
    protected void setSecondaryTime(String time) {
        secondaryTimeText.setText(time);
    }

    /**
     * Shows message fading in over fadeDuration milliseconds and hides it showDuration
     * milliseconds later. A newer message replaces it and restarts the timer. Callable from any
     * thread.
     */
    protected void showTimedMessage(final String message, final int fadeDuration, final int showDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setAlpha(0f);
                messageText.animate().alpha(1f).setDuration(fadeDuration);
                handler.removeCallbacks(hideMessage);
                handler.postDelayed(hideMessage, fadeDuration + showDuration);
            }
        });
    }

    /**
     * Shows the banner that waits for a GPS fix.
     */
    protected void showGpsFix() {
        gpsFixText.setVisibility(View.VISIBLE);
    }

    protected void hideGpsFix() {
        gpsFixText.setVisibility(View.GONE);
    }

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
