/*
 * Map geometry helpers: snapping a position onto a route line with JTS, bearings between map
 * positions, and angle normalising and differencing. Bearings convert both positions to WGS84
 * through MapView.projection and use android.location.Location. ValueHolder lets findNearestPoint
 * report the smallest distance seen back to its caller.
 */
package org.zenvevex.neshan.helper;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.model.RouteGuidance;
import org.zenvevex7.core.MapPos;

public class GeoUtils {
    /**
     * Distances are in the units of the MapPos coordinates. Returns null unless mapPos lies closer
     * than threshold to the route geometry.
     */
    public static MapPos findNearestPoint(MapPos mapPos, RouteGuidance routeGuidance, double threshold, ValueHolder<Double> closestPoint) {
        Point point = new GeometryFactory().createPoint(new Coordinate(mapPos.getX(), mapPos.getY()));
        DistanceOp distanceOp = new DistanceOp(point, routeGuidance.getGeometry());
        if (distanceOp.distance() < threshold) {
            // Keeps the running minimum across calls, so the holder must start with a non-null
            // value; Math.min unboxes it.
            if (closestPoint != null)
                closestPoint.setValue(Math.min(closestPoint.getValue(), distanceOp.distance()));
            // Index 1 is the point on the second geometry passed to DistanceOp, which is the
            // route.
            Coordinate nearest = distanceOp.nearestPoints()[1];
            return new MapPos(nearest.x, nearest.y);
        }
        return null;
    }

    public static float bearing(MapPos from, MapPos to) {
        // Passes reduce=false, so the adjustment branch never runs through this method. The result
        // is in degrees east of true north, from -180 to 180.
        return bearingAdjusted(from, to, false);
    }

    private static float bearingAdjusted(MapPos from, MapPos to, boolean reduce) {
        // X becomes longitude and Y latitude after projection.
        from = MapView.projection.toWgs84(from);
        to = MapView.projection.toWgs84(to);
        Location fromLoc = new Location("prev");
        fromLoc.setLongitude(from.getX());
        fromLoc.setLatitude(from.getY());

        Location toLoc = new Location("current");
        toLoc.setLongitude(to.getX());
        toLoc.setLatitude(to.getY());

        float bearingTo = fromLoc.bearingTo(toLoc);
        if (reduce && bearingTo < 0) {
            double degrees = initialBearing(fromLoc, toLoc);
            float degrees1 = toLoc.bearingTo(fromLoc);
            if (bearingTo + 180 < degrees1 || bearingTo + 360 == degrees) {
                bearingTo = degrees1 - 180;
            }
        }
        return bearingTo;
    }

    /**
     * Spherical forward-azimuth formula, giving degrees in -180..180. For example, from (lat 0,
     * lng 0) to (lat 0, lng 1): y = sin 1°, x = 0, atan2 gives 90, due east.
     */
    public static double initialBearing( Location c1, Location c2 ) {
        double lng1 = c1.getLongitude();
        double lat1 = Math.toRadians( c1.getLatitude() );
        double lng2 = c2.getLongitude();
        double lat2 = Math.toRadians( c2.getLatitude() );
        double deltaLong = Math.toRadians( lng2 - lng1 );
        double y = Math.sin( deltaLong ) * Math.cos( lat2 );
        double x = Math.cos( lat1 ) * Math.sin( lat2 ) - Math.sin( lat1 ) * Math.cos( lat2 ) * Math.cos( deltaLong );
        return Math.toDegrees( Math.atan2( y, x ) );
    }

    /**
     * Valid for angles from -360 up, giving 0..360: -90 gives 270 and 450 gives 90. Java % keeps
     * the dividend's sign, so -400 gives -40.
     */
    public static float normalizeAngle(float angle) {
        return (angle + 360) % 360;
    }

    /**
     * Differences under 30 degrees return their absolute value. Negative ones gain 360: t1=10,
     * t2=350 gives -340, then 20. Positive deltas from 30 to 360 are returned unchanged.
     */
    public static float angleDelta(float t1, float t2) {
        float delta = t1 - t2;
        if (Math.abs(delta) < 30)//threshold on angle difference
            return Math.abs(delta);
        else if (delta < 0)
            delta += 360;
        else if (delta > 360) {
            delta -= 360;
        }
        return delta;
    }

    /**
     * A mutable box, so a static method can update a value the caller holds.
     */
    public static class ValueHolder<T> {
        private T value;

        public ValueHolder(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

}
