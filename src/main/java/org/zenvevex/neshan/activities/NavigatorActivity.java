/*
 * Follows a driving route and gives turn-by-turn guidance: it loads a route passed in the intent
 * or fetched from the server, splits it into per-segment guidance lines and tracks the device
 * along them. Location fixes are queued by onLocationChanged and handled on a background
 * LocationThread. The thread first waits to lock onto a line, then snaps each fix to the current
 * line, moves to the next line, speaks instructions and updates the info panel on the UI thread.
 * When a fix leaves the route, startReroute asks ApiClient for a new route, and loadRoute rebuilds
 * the lines and sets navState back to WaitForGPS. navState and the distance and time counters are
 * shared by the worker thread, the UI thread and the network callbacks. onResume starts a new
 * worker and onPause stops it.
 */
package org.zenvevex.neshan.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.DistanceFormatter;
import org.zenvevex.neshan.helper.GeoUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.model.RouteGuidance;
import org.zenvevex.neshan.model.RouteInstruction;
import org.zenvevex.neshan.navigation.NavigatorActivity2;
import org.zenvevex.neshan.routing.directions.Route;
import org.zenvevex.neshan.routing.directions.RouteSegment;
import org.zenvevex.neshan.routing.directions.RoutingUtils;
import org.zenvevex.neshan.location.DeviceRotationAdjuster;
import org.zenvevex.neshan.location.NavigationManager;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.tools.LocationQueue;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.styles.PointStyle;
import org.zenvevex7.styles.PointStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.Point;

public class NavigatorActivity extends NavigatorActivity2 implements NavigationManager.NavigationCallback {
    /**
     * Carries fixes from the location callback to LocationThread, so processing does not run
     * inside the callback.
     */
    private LocationQueue locationQueue = new LocationQueue();
    private LocationThread locationThread;
    /**
     * Selects which alternative in routingResult.getInstructions() is followed; it comes from the
     * "routing-index" extra and is reset to 0 when a reroute starts.
     */
    private int routeIndex = 0;
    private LocalVectorDataSource dataSource;
    private MapPos currentPos;
    /**
     * One RouteGuidance per route segment whose outline has more than one point, in route order;
     * currentLine indexes into this list.
     */
    private ArrayList<RouteGuidance> lines = new ArrayList<>();
    private int currentLine = 0;
    /**
     * Sum of the geometry lengths of the loaded lines; remaining distance is totalLength minus
     * (traveledLength + lineTraveled).
     */
    private double totalLength = 0;
    private Bitmap markerBitmap;
    private Point marker;
    private float bearing;
    /**
     * Rotation baked into the current marker bitmap, so updateMarkerStyle rebuilds the style only
     * when the bearing moves more than 2 degrees away from it.
     */
    private float markerRotation;
    /**
     * Length of visited lines of the current route, zeroed on reroute, while totalTraveled keeps
     * adding up across reroutes for the past-distance display.
     */
    private double traveledLength = 0;
    private Route routingResult;
    private GeometryFactory geometryFactory = new GeometryFactory();
    private MapPos destination;
    /**
     * Set when getTraveledDistance sees its first negative index; a second one in a row throws
     * RouteLineException.
     */
    private boolean offRoute = false;
    /**
     * Speed in km/h, averaged with each new fix in updateSpeed.
     */
    private int smoothedSpeed;

    private MapPos origin;
    private MapPos previousPos;
    private DeviceRotationAdjuster orientation;
    private double lineTraveled;//in meter
    private double totalTraveled = 0;
    private boolean firstStart = true;
    private double traveledRatio;
    /**
     * Seconds summed from each line's maneuver value; traveledTime below holds the same sum for
     * visited lines, and updateEta subtracts it.
     */
    private int totalTime;
    private int traveledTime;
    private long startTime;
    /**
     * WaitForGPS until a fix snaps onto a line, then Active; Reroute drops fixes until a new route
     * arrives; Finish stops onResume from restarting tracking.
     */
    private NavState navState = NavState.WaitForGPS;
    private String destinationName = "";
    /**
     * Time of the last started reroute, checked by isRecentlyRerouted.
     */
    private long lastRerouteTime = 0;
    /**
     * Count of consecutive fixes in Active state that could not be snapped to the current line.
     */
    private int failedSnaps = 0;

    @Override
    public Activity hideCommandList() {
        return this;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationQueue.enqueue(location);
    }

    /**
     * Runs on LocationThread and drops fixes while rerouting or when accuracy is worse than 20.
     */
    private void handleLocationUpdate(Location location) {
        Log.e("NAVIGATION_ACTIVITY", "onLocationUpdated: accuracy is:" + location.getAccuracy() + " and speed is:" + location.getSpeed());
        if (navState == NavState.Reroute || location.getAccuracy() > 20)
            return;

        // MapPos is built with longitude as x and latitude as y, then projected into map
        // coordinates.
        final MapPos p = MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideGpsFix();
            }
        });

        if (navState == NavState.WaitForGPS) {
            // The route is not locked onto until one is loaded and the fix reports a speed above
            // 2 m/s.
            if (lines.isEmpty() || !location.hasSpeed() || location.getSpeed() <= 2)
                return;

            // The snap radius widens with poor accuracy; for example, an accuracy of 8 gives a
            // radius of 28.
            double radius = 20 + location.getAccuracy();
            // The loop below pre-increments, so scanning starts at line 0. It stops at the first
            // line with a point inside the radius, or at the last line.
            currentLine = -1;
            // Starts at Double.MAX_VALUE and is handed to findNearestPoint; the value it holds
            // afterwards is compared with 100 below.
            GeoUtils.ValueHolder<Double> valDistance = new GeoUtils.ValueHolder<>(Double.MAX_VALUE);
            MapPos pp;
            do {
                pp = GeoUtils.findNearestPoint(p, lines.get(++currentLine), radius, valDistance);
            } while (currentLine < lines.size() - 1 && pp == null);
            if (pp != null) {
                failedSnaps = 0;
                navState = NavState.Active;
                for (int i = 0; i < currentLine; i++) {
                    markLineVisited(lines.get(i));
                }
                updateMarker(pp, lines.get(currentLine).getTangentBearing(pp));
                setCurrentPosition(pp);
                return;
            }
            // No line was within the radius; only when the reported distance exceeds 100 is an
            // off-route check run, with degree -1 so no heading test applies.
            if (valDistance.getValue() > 100)
                checkOffRoute(p, radius, -1);
            return;
        }
        processLocation(location, p);
    }

    /**
     * Decodes the marker bitmap once and caches it, then builds a style from a copy rotated by
     * degree and records that rotation in markerRotation.
     */
    private PointStyle buildMarkerStyle(float degree) {
        if (markerBitmap == null)
            markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_255);
        this.markerRotation = degree;
        Bitmap rotatedBitmap = BitmapUtils2.rotate(markerBitmap, degree);
        PointStyleBuilder builder = new PointStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(rotatedBitmap));
        builder.setSize(36);
        return builder.buildStyle();
    }

    /**
     * Synchronized because it is reached from LocationThread, from the UI thread and from the
     * route callback; it replaces the marker point and centres the map on it.
     */
    private synchronized void updateMarker(MapPos p, float degree) {
        if (marker != null)
            dataSource.remove(marker);
        marker = new Point(p, buildMarkerStyle(degree));
        MapView mapView = getMapView();
        mapView.setFocusPos(p, 2.0f);
        dataSource.add(marker);
        // Math.max keeps the user's zoom when it is already closer than 17.
        mapView.moveTo(p, Math.max(mapView.getZoom(), 17), 0.5f);
    }

    private void updateSpeed(Location location) {
        // Converts m/s to km/h and averages with the previous value, so older samples halve in
        // weight each fix: 40 km/h and a new 10 m/s (36 km/h) give 38.
        smoothedSpeed = (smoothedSpeed + (int) (location.getSpeed() * 3600 / 1000)) / 2;
    }

    /**
     * The spoken flag doubles as the visited mark, so a line's length and duration are added only
     * once however often this is called.
     */
    private void markLineVisited(RouteGuidance line) {
        if (line.isSpoken()) {
            return;
        }
        line.setSpoken(true);
        totalTraveled += line.getGeometry().getLength();
        traveledLength += line.getGeometry().getLength();
        traveledTime += line.getManeuver();
    }

    /**
     * Scans unvisited lines in order for one within radius. With degree below 0 the first such
     * line is accepted. Otherwise a line is accepted only when GeoUtils.angleDelta between degree
     * and the line's tangent bearing exceeds 160. Accepting a line marks the lines before it
     * visited and makes it current. It returns true when no line was accepted, even when the
     * 5-second throttle blocks the reroute, so callers stop handling that fix.
     */
    private boolean checkOffRoute(MapPos position, double radius, float degree) {
        com.vividsolutions.jts.geom.Point point = geometryFactory.createPoint(new Coordinate(position.getX(), position.getY()));
        boolean off = true;
        for (RouteGuidance line : lines) {
            if (line.isSpoken()) {
                continue;
            }
            DistanceOp op = new DistanceOp(point, line.getGeometry());
            if (op.distance() < radius) {
                if (degree < 0) {
                    off = false;
                    markLinesBefore(line);
                    break;
                }
                Coordinate c = op.nearestPoints()[0];
                if (GeoUtils.angleDelta(degree, line.getTangentBearing(new MapPos(c.x, c.y))) > 160) {
                    off = false;
                    markLinesBefore(line);
                    break;
                }
            }
        }
        if (off) {
            // lineTraveled is folded into totalTraveled before the per-route counters are zeroed,
            // so the past distance survives the reroute; the Reroute state makes
            // handleLocationUpdate drop fixes until requestRoute's callbacks or loadRoute change
            // it.
            if (!isRecentlyRerouted()) {
                totalTraveled += lineTraveled;
                currentLine = 0;
                totalLength = 0;
                traveledLength = 0;
                traveledTime = 0;
                totalTime = 0;
                navState = NavState.Reroute;
                routeIndex = 0;
                startReroute(position, destination, degree);
            }
            return true;
        }
        return false;
    }

    private void markLinesBefore(RouteGuidance line) {
        int index = lines.indexOf(line);
        for (int i = 0; i < index; i++) {
            if (!lines.get(i).isSpoken()) {
                markLineVisited(lines.get(i));
            }
        }
        currentLine = index;
    }

    /**
     * Testing also arms the throttle: a false result stamps the current time, so two off-route
     * checks 3 s apart start only one reroute.
     */
    private boolean isRecentlyRerouted() {
        if ((System.currentTimeMillis() - lastRerouteTime) < 5000) { // 5 seconds no reroute.
            return true;
        }
        lastRerouteTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Handles a fix in Active state; fixes without speed, or with zero speed, only refresh the ETA
     * and set the speed display to 0.
     */
    private void processLocation(Location location, MapPos p) {
        if (navState != NavState.Active)
            throw new IllegalStateException("in processLocation change state must be active!");

        if (location.hasSpeed() && location.getSpeed() != 0) {
            updateSpeed(location);
            // Smoothed speeds below 8 km/h are displayed as 0.
            setSpeed(smoothedSpeed < 8 ? 0 : smoothedSpeed);

            double radius = 20 + location.getAccuracy();
            GeoUtils.ValueHolder<Double> valDistance = new GeoUtils.ValueHolder<>(Double.MAX_VALUE);
            MapPos pp = GeoUtils.findNearestPoint(p, lines.get(currentLine), radius, valDistance);
            float lineDegree = 0;
            float degree = -1;
            float diffDegree = 0;
            if (pp != null) {
                lineDegree = lines.get(currentLine).getTangentBearing(pp);
                setBearing(lineDegree);
                // Travel heading is the bearing from the previous position to the snapped point,
                // shifted by the device heading when an orientation is known.
                degree = GeoUtils.normalizeAngle(GeoUtils.bearing(previousPos, pp) + (orientation != null ? (float) orientation.getHeading() : 0f));
                diffDegree = GeoUtils.angleDelta(degree, lineDegree);
                Log.e("NAVIGATION_ACTIVITY", "processLocationChanged: diffDegree:" + diffDegree + " c:" + degree + " li:" + lineDegree);
            }

            // Snap rejected, either because no point was within the radius or because the heading
            // differs from the line by more than 130; the raw position is recorded instead.
            if (pp == null || diffDegree > 130) {
                float r = GeoUtils.normalizeAngle(GeoUtils.bearing(previousPos, p));
                Log.e("NAVIGATION_ACTIVITY", "processLocationChanged: snap diffDegree fiald:" + pp + " c:" + degree + " li:" + Math.abs(degree - lineDegree) + " r:" + r + " num:" + failedSnaps);
                setCurrentPosition(p);
                // tolerate a few failed snaps near the route before checking for an off-route reroute
                if ((failedSnaps++) < 4 && valDistance.getValue() < 100 || checkOffRoute(p, radius, r))
                    return;
                // && binds tighter than ||, so checkOffRoute runs only after four near-route
                // failures, or when the fix is 100 or more away; if it accepts a line, snapping is
                // retried on the line that is now current.
                pp = GeoUtils.findNearestPoint(p, lines.get(currentLine), radius, null);
                if (pp == null) {
                    Log.e("NAVIGATION_ACTIVITY", "processLocationChanged: null snap");
                    return;
                }
            }
            failedSnaps = 0;
            setCurrentPosition(pp);
            refreshMarker();
            // A RouteLineException forces an off-route check without the heading test, then clears
            // offRoute so the next negative index only arms it again.
            try {
                processPosition(pp, p);
            } catch (RouteLineException e) {
                e.printStackTrace();
                checkOffRoute(p, radius, -1);
                offRoute = false;
            }
        } else {
            // Runs when the fix carries no speed, or a zero speed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateEta(lines.get(currentLine));
                }
            });
            setSpeed(0);
        }
    }

    /**
     * Restyles the marker when needed and moves it to currentPos; in follow mode onFollowClicked
     * also moves the camera.
     */
    private void refreshMarker() {
        updateMarkerStyle();

        marker.setPos(currentPos);
        if (isFollowing())
            onFollowClicked();
        else
            marker.setPos(currentPos);
    }

    private void updateMarkerStyle() {
        float degree = getBearing();
        if (Math.abs(markerRotation - degree) > 2) {
            marker.setStyle(buildMarkerStyle(degree));
        }
        marker.setVisible(true);
    }

    /**
     * dist is the distance from the snapped point to the current line's end, and it drives
     * announcements, line changes and finishing. Within 100 of the end, the last line finishes
     * below 15. Any other line advances once the raw fix is at least as close to the next line as
     * to this one. Farther than 100, the next line's getRouteId() is passed to setIconResource, or
     * the end icon on the last line.
     */
    private void processPosition(MapPos pp, MapPos rp) throws RouteLineException {
        final RouteGuidance currentLine = lines.get(this.currentLine);
        double dist = currentLine.getEndPos().distanceFromPoint(pp);

        announceMessage(dist, currentLine);
        if (dist <= 100) {
            if (this.currentLine == lines.size() - 1 && dist < 15) {
                finishNavigation();
                return;
            }
            if (this.currentLine < lines.size() - 1 && isMovingTowardNext(rp)) {
                Log.d("NAVIGATION_ACTIVITY", "processLocationChangedInternal: line passed:" + this.currentLine);
                markLineVisited(currentLine);
                this.currentLine++;
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIconResource(NavigatorActivity.this.currentLine + 1 < lines.size() ? lines.get(NavigatorActivity.this.currentLine + 1).getRouteId() : R.drawable.ic_end_new);
                }
            });
        }

        // Measured on the line that is current after any advance, so after a line change it starts
        // from the new line.
        lineTraveled = pp != null ? getTraveledDistance(lines.get(this.currentLine), pp) : 0;
        trackLog("-currentLineNumber:" + this.currentLine);
        trackLog("-totalPathLength:" + totalLength);
        trackLog("-----------------------------------------------");
        trackLog("-traveledDistance:" + lineTraveled);
        trackLog("-مسافت طی شده در مسیر:" + lineTraveled);
        trackLog("-مسافت طی شده:" + traveledLength);
        trackLog("-----------------------------------------------");
        trackLog("-totalTraveledPathLength:" + totalTraveled);
        trackLog("-###########################################################");

        // The panel gets the line captured before any advance, together with its dist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInfoPanel(currentLine, dist);
            }
        });
    }

    /**
     * With totalLength 5000, traveledLength 1200 and lineTraveled 300, the remaining distance is
     * (5000 - 1500) / 1000 = 3.5 km, with one decimal.
     */
    private void updateInfoPanel(RouteGuidance currentLine, double dist) {
        setMaxSpeed(currentLine.getRoadType().getSpeedLimit());
        setPastDistance(DistanceFormatter.traveledKilometers((totalTraveled + lineTraveled) / 1000, 1));
        setRemainingDistance(DistanceFormatter.remainingKilometers((totalLength - (traveledLength + lineTraveled)) / 1000, 1));
        setDistance(roundDistance(dist));
        setPosition(currentLine.getRoadName());
        updateEta(currentLine);
        if (this.currentLine + 1 < lines.size())
            setNextPositionText(lines.get(this.currentLine + 1).getRoadName());
        else
            setNextPositionText("مقصد");
    }

    private void trackLog(String s) {
        Log.d("NAVIGATION_ACTIVITY", "ddd"+s);
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * Ties count as being on the next line; callers check first that a next line exists.
     */
    private boolean isMovingTowardNext(MapPos rawPos) { //detect we are in next line or not
        com.vividsolutions.jts.geom.Point point = geometryFactory.createPoint(new Coordinate(rawPos.getX(), rawPos.getY()));
        RouteGuidance line = lines.get(currentLine);
        RouteGuidance next = lines.get(currentLine + 1);
        DistanceOp op0 = new DistanceOp(point, line.getGeometry());
        DistanceOp op1 = new DistanceOp(point, next.getGeometry());
        return op0.distance() >= op1.distance();
    }

    /**
     * Also called from onDestroy; the Finish state stops onResume from restarting, and the worker
     * stops after its current iteration.
     */
    private void finishNavigation() {
        navState = NavState.Finish;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationManager.INSTANCE.setActive(false);
            }
        });
        locationThread.requestStop();
        if (marker != null)
            marker.setVisible(false);
    }

    /**
     * Instructions whose trigger distance exceeds dist by more than 30 are dropped from the head
     * of the queue, and the new head is spoken when it is within 30 of dist and then removed, so
     * it is said once. With dist 210 and a queue of 500 then 200, 500 is dropped and 200 is
     * spoken.
     */
    private void announceMessage(double dist, RouteGuidance currentLine) {
        RouteInstruction instruction = currentLine.getInstructions().peek();
        if (instruction == null)
            return;
        while (dist + 30 < instruction.getDistance()) {
            currentLine.getInstructions().remove(instruction);
            instruction = currentLine.getInstructions().peek();
            if (instruction == null)
                return;
        }

        Log.e("NAVIGATION_ACTIVITY", "speechLineMessage: " + dist + "\t" + instruction.getDistance());
        if (Math.abs(dist - instruction.getDistance()) < 30) { // to nazdik shodam
            // The message stays up 100 per character of the text, for example 4000 for 40
            // characters; speech uses the unstripped text.
            showTimedMessage(removeDiacritics(instruction.getText()), 200, instruction.getText().length() * 100);

            if (isSoundOn())
                TextToSpeechService.readImmediately(this, instruction.getText());

            currentLine.getInstructions().remove(instruction);
        }
    }

    /**
     * Strips the listed Arabic vowel marks and the tilde from the displayed text.
     */
    private String removeDiacritics(String text) {
        return text.replaceAll("(\u064e)?(\u064b)?(\u064f)?(\u064c)?(\u0650)?(\u064d)?(~)?(\u0652)?", "");
    }

    /**
     * Remaining seconds = totalTime - (traveledTime + fakeTime), and the arrival clock is now plus
     * that; totalTime 900, traveledTime 300 and fakeTime 60 give 540 s, shown as 9 minutes.
     */
    private void updateEta(RouteGuidance currentLine) {
        long diff = System.currentTimeMillis() - startTime;
        double fakeTime = traveledRatio * currentLine.getManeuver() / currentLine.getLength(); //calculate how long we should drive to arrive this position.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        long remaining = totalTime - ((long) fakeTime + traveledTime);
        setPrimaryTime(sdf.format(diff + startTime + (1000 * remaining)));
        setSecondaryTime(formatRemaining(remaining));
    }

    /**
     * Shows whole minutes; under one minute, one fixed label is returned when more than 5 seconds
     * remain and another when fewer than 5 remain.
     */
    private String formatRemaining(long remain) {
        int minutes = (int) (remain / 60);
        int seconds = (int) remain - (minutes * 60);

        if (minutes < 1 && seconds > 5) {
            return "حدود ۱";
        } else if (minutes < 1 && seconds < 5) {
            return "۰";
        }
        return String.format(Locale.getDefault(), "%d", minutes);
    }

    /**
     * Returns the snapped point's index along the line's getIndexedLine() and stores it in
     * traveledRatio for updateEta.
     */
    private double getTraveledDistance(RouteGuidance line, MapPos rp) throws RouteLineException {
        Coordinate coordinate = new Coordinate(rp.getX(), rp.getY());
        traveledRatio = 0;
        double value = line.getIndexedLine().indexOf(coordinate);
        Log.d("NAVIGATION_ACTIVITY", "getTraveledDistance: ddd- split length:"+value);
        // traveledRatio was just zeroed, so this branch runs only for a negative index.
        if (value < traveledRatio) {
            if (offRoute) {
                Log.e("NAVIGATION_ACTIVITY", "getTraveledDistance: ddd-:line error exception");
                throw new RouteLineException();
            } else {
                offRoute = true;
            }
        } else {
            offRoute = false;
        }
        traveledRatio = value;
        return traveledRatio;
    }

    /**
     * Truncates for display: below 50 gives 0, 87 gives 80, 460 gives 400 and 12345 gives 12000.
     */
    private int roundDistance(double distance) {
        if (distance < 50) {
            return 0;
        } else if (distance < 100) {
            return ((int) (distance / 10)) * 10;
        } else if (distance < 1000) {
            return ((int) (distance / 100)) * 100;
        } else if (distance < 10000) {
            return ((int) (distance / 100)) * 100;
        } else {
            return ((int) (distance / 1000)) * 1000;
        }
    }

    /**
     * Brings an angle into (-180, 180]: 450 becomes 90, 270 becomes -90, and -30 becomes 330 and
     * then -30 again.
     */
    private float normalizeAngle(float degree) {
        if (degree > 0) {
            while (degree > 360) {
                degree -= 360;
            }
        } else {
            while (degree < 0) {
                degree += 360;
            }
        }
        if (degree <= 180) {
            return degree;
        } else {
            return degree - 360;
        }
    }

    @Override
    public void onOrientationChanged(DeviceRotationAdjuster orientation) {
        this.orientation = orientation;
    }

    /**
     * Dequeues one fix, handles it, then sleeps 500 ms, so at most about two fixes a second are
     * processed and the rest wait in the queue.
     */
    private class LocationThread extends Thread {
        private boolean stopRequested = false;

        @Override
        public void run() {
            // stopRequested is read once per loop, so requestStop takes effect only after the
            // current dequeue, handling and sleep finish.
            while (!stopRequested) {
                Location location = null;
                try {
                    long ptime = System.currentTimeMillis();
                    location = locationQueue.dequeue();
                    Log.d("NAVIGATION_ACTIVITY", "preformance wait for location:" + (System.currentTimeMillis() - ptime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (location != null) {
                    long ptime = System.currentTimeMillis();
                    handleLocationUpdate(location);
                    Log.d("NAVIGATION_ACTIVITY", "preformance process location:" + (System.currentTimeMillis() - ptime));
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void requestStop() {
            stopRequested = true;
        }
    }

    private enum NavState {Active, Reroute, WaitForGPS, Finish}

    /**
     * Thrown by getTraveledDistance on the second negative index in a row.
     */
    private class RouteLineException extends Exception {
    }

    /**
     * Destination coordinates in the extras are already in map projection units, since
     * buildRouteParams converts them to WGS84. Without a "routing" extra, the route is requested
     * from the "from" position. Otherwise the supplied JSON is parsed and loaded. A JSONException
     * is only logged, which leaves lines empty.
     */
    @Override
    protected void setupData() {
        super.setupData();
        dataSource = new LocalVectorDataSource(MapView.projection); //to show markers and route line, datasource just used for that.
        getMapView().getLayers().add(new VectorLayer(dataSource)); //dataSource should add to map.
        Bundle extras = getIntent().getExtras();
        destination = new MapPos(extras.getDouble("to-x"), extras.getDouble("to-y"));
        destinationName = extras.getString("to");
        routeIndex = extras.getInt("routing-index");

        if (!getIntent().hasExtra("routing")) {
            origin = new MapPos(extras.getDouble("from-x"), extras.getDouble("from-y"));
            startReroute(origin, destination, -1);
        } else {
            try {
                routingResult = RoutingUtils.parseRoute(this, new JSONObject(extras.getString("routing")), RoutingUtils.RoutingType.ROUTING_TYPE_CAR);

                if (routingResult == null || routingResult.getInstructions() == null)
                    throw new IllegalArgumentException("we can not parse routing json");

                loadRoute();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onFollowClicked() {
        if (currentPos != null) {
            float degree = normalizeAngle(-getBearing());
            Log.d("NAVIGATION_ACTIVITY", "follow: degree:" + degree);
            animateToPosition(currentPos, degree, null, 600);
            getMapView().setZoom(Math.max(getMapView().getZoom(), 17), 0.8f);
            getMapView().setTilt(30, 0.5f);
        }
    }

    /**
     * Runs on the UI thread because it shows progress, speaks and changes labels before sending
     * the request; an angle of -1 means no heading is sent.
     */
    private void startReroute(final MapPos origin, final MapPos destination, final float angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                if (isSoundOn())
                    TextToSpeechService.readImmediately(NavigatorActivity.this, "مسیریابی مجدد.");
                setPosition("مسیریابی مجدد.");
                requestRoute(origin, destination, angle);
            }
        });
    }

    /**
     * A failed request or an unparsable reply sets navState back to WaitForGPS so fixes are
     * handled again. A good reply is returned to the caller as the "re-route" result extra and
     * then loaded.
     */
    private void requestRoute(MapPos origin, MapPos destination, float angle) {
        Map<String, String> params = buildRouteParams(origin, destination, angle);

        ApiClient.requestOnActivity(this, params, new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    hideProgress();
                    routingResult = RoutingUtils.parseRoute(NavigatorActivity.this, result, RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
                    if (routingResult == null || routingResult.getInstructions() == null) {
                        navState = NavState.WaitForGPS;
                        return;
                    }
                    Intent requestingIntent = new Intent();
                    requestingIntent.putExtra("re-route", result.toString());
                    setResult(Activity.RESULT_OK, requestingIntent);
                    loadRoute();
                    // Opened without a route, the navigation starts once its first route comes.
                    if (currentPos == null)
                        startNavigation();
                } catch (Exception e) {
                    navState = NavState.WaitForGPS;
                    e.printStackTrace();
                }
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception error) {
                navState = NavState.WaitForGPS;
                error.printStackTrace();
                hideProgress();
            }
        });
    }

    /**
     * Both endpoints are converted to WGS84 longitude and latitude, and bearing is added only when
     * angle is not -1.
     */
    private Map<String, String> buildRouteParams(MapPos origin, MapPos destination, float angle) {

        Map<String, String> params = new HashMap<>();
        params.put("p1[lng]", String.valueOf(MapView.projection.toWgs84(origin).getX()));
        params.put("p1[lat]", String.valueOf(MapView.projection.toWgs84(origin).getY()));
        params.put("p2[lng]", String.valueOf(MapView.projection.toWgs84(destination).getX()));
        params.put("p2[lat]", String.valueOf(MapView.projection.toWgs84(destination).getY()));
        params.put("uuid", AppHelper.getLoginToken(this));

        if (angle != -1)
            params.put("bearing", "" + GeoUtils.normalizeAngle(angle));

        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("module", "NativeV4");

        addRoutingOptions(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, params);
        return params;
    }

    /**
     * The three resource arrays are parallel by index. Each option is sent as "1" or "0", read
     * from the "ROUTING" preferences under the md5 of its text, with the defaults array as
     * fallback.
     */
    private void addRoutingOptions(int optionsId, int textsId, int defaultsId, Map<String, String> params) {
        String[] options = getResources().getStringArray(optionsId);
        String[] texts = getResources().getStringArray(textsId);
        TypedArray typedArray = getResources().obtainTypedArray(defaultsId);
        for (int i = 0; i < options.length; i++) {
            params.put(options[i], getSharedPreferences("ROUTING", Activity.MODE_PRIVATE).getBoolean(StringUtils.md5(texts[i]), typedArray.getBoolean(i, false)) ? "1" : "0");
        }
        typedArray.recycle();

    }

    private void startNavigation() {
        if (lines.size() == 0)
            return;

        final RouteGuidance currentLine = lines.get(0);
        startTime = System.currentTimeMillis();
        if (currentLine != null) {
            updateInfoPanel(currentLine, currentLine.getLength());
        }
        float degree = lines.get(0).getBearing();
        setBearing(degree);
        getMapView().setZoom(Math.max(getMapView().getZoom(), 17), 0);
        currentPos = lines.get(0).getStartPos();
        getMapView().setFocusPos(currentPos, 0);
        getMapView().setMapRotation(normalizeAngle(-degree), 0);
        rotateCompass(0, normalizeAngle(degree), 0, true);

        getMapView().setTilt(45, 0.5f);
        updateMarker(currentPos, lines.get(0).getBearing());
        updateMarkerStyle();
    }

    /**
     * Rebuilds lines and map content from the routeIndex alternative. Markers of the first segment
     * are skipped, and the last segment's markers get the destination flag. Each outline is drawn,
     * and those with more than one point become guidance lines. Their instructions are cached for
     * speech and their length and duration added to the totals.
     */
    private void loadRoute() {
        lines.clear();
        showGpsFix();
        dataSource.removeAll();
        List<List<RouteSegment>> lists = routingResult.getInstructions();
        for (int i = 0; i < lists.get(routeIndex).size(); ++i) {
            if (lists.get(routeIndex).get(i).getMarkers() != null) {
                for (Marker item : lists.get(routeIndex).get(i).getMarkers()) {
                    if (i != 0) {
                        if (i == lists.get(routeIndex).size() - 1) {
                            MarkerStyleBuilder builder = new MarkerStyleBuilder();
                            builder.setSize(24);
                            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag)));
                            item.setStyle(builder.buildStyle());
                        }
                        dataSource.add(item);
                    }
                }
            }
            if (lists.get(routeIndex).get(i).getOutlineLine() != null) {
                Line line = lists.get(routeIndex).get(i).getOutlineLine();
                dataSource.add(line);
                if (line.getPoses().size() > 1) {
                    RouteGuidance road = new RouteGuidance(i, line, routingResult.getInstructions().get(routeIndex), destinationName);
                    for (RouteInstruction instruction : road.getInstructions()) {
                        TextToSpeechService.cacheText(NavigatorActivity.this, instruction.getText());
                    }
                    lines.add(road);
                    totalLength += road.getGeometry().getLength();

                    // The duration estimated from road type is used; when it rounds to 0, for
                    // example on a very short line, the line's own maneuver value stays.
                    road.setManeuver(computeLineDuration(road) > 0 ? computeLineDuration(road) : road.getManeuver());
                    totalTime += road.getManeuver();
                }
            }
        }
        if (lines.size() > 0) {
            updateMarker(lines.get(0).getStartPos(), lines.get(0).getBearing());
            setBearing(lines.get(0).getBearing());
        }
        failedSnaps = 0;

        // When the first line is longer than 150, its first due instruction is announced at once
        // on the UI thread, using the full line length as the distance.
        final RouteGuidance currentLine = lines.get(0);
        if (currentLine != null) {
            if(currentLine.getInstructions() != null) {
                final double dist = currentLine.getGeometry().getLength();
                if (dist > 150)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            announceMessage(dist, currentLine);
                        }
                    });
            }
        }


        // Ends in WaitForGPS so the next fast, accurate fix locks onto the new lines.
        navState = NavState.WaitForGPS;
    }

    /**
     * Length times 60 divided by speed, then divided by 60, is length over speed in seconds: 1000
     * m at 10 m/s gives 100.
     */
    private int computeLineDuration(RouteGuidance road) {
        double duration = road != null ? road.getLength() * 60 / getSpeedForRoadType(road.getRoadType()) : 0;
        return (int) Math.round(duration / 60);
    }

    /**
     * Scales the road's speed limit by a congestion factor and converts km/h to m/s. Minor roads
     * always use 0.8. Calendar.DAY_OF_WEEK 6 is Friday. Hour bounds are exclusive, so the morning
     * window is only hour 8. A limit of 60 at hour 8 on a weekday gives 0.52 * 60 / 3.6 ≈ 8.67
     * m/s.
     */
    private double getSpeedForRoadType(RoutingUtils.RoadType roadType) {
        double factor = 0.6;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (roadType == RoutingUtils.RoadType.residential
                || roadType == RoutingUtils.RoadType.service
                || roadType == RoutingUtils.RoadType.living_street
                || roadType == RoutingUtils.RoadType.unclassified) {
            factor = 0.8;
        } else if (day == 6) { // Friday
            factor = 0.8;
            if (hour > 12 && hour < 14)
                factor = 0.7;
            if (hour > 17 && hour < 20)
                factor = 0.6;
        } else {
            if (hour > 7 && hour < 9)
                factor = 0.52;
            if (hour > 13 && hour < 15)
                factor = 0.5;
            if (hour > 17 && hour < 20)
                factor = 0.55;
        }
        return factor * roadType.getSpeedLimit() * 1000 / 3600;
    }

    /**
     * Shifts the old current position into previousPos, so the next heading is measured from the
     * last recorded position.
     */
    public void setCurrentPosition(MapPos pos) {
        previousPos = currentPos;
        currentPos = pos;
    }

    @Override
    protected void onDestroy() {
        finishNavigation();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (navState != NavState.Finish)
            navState = NavState.WaitForGPS;
        NavigationManager.INSTANCE.setActive(false);
        locationThread.requestStop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registers for location and orientation callbacks and starts a new worker unless
        // navigation has finished.
        if (navState != NavState.Finish) {
            NavigationManager.INSTANCE.addCallback(this);
            // The old thread was stopped in onPause, so each resume starts a fresh one.
            // startNavigation runs only on the first resume, and without a route it waits for one.
            locationThread = new LocationThread();
            locationThread.start();
            showGpsFix();
            if (firstStart) {
                startNavigation();
                firstStart = false;
            }
        }
        super.onResume();
    }
}
