/*
 * Wraps one drawn route segment as a polyline with its start and end, initial bearing, JTS
 * geometry and length, and builds during construction the queue of guidance texts tied to
 * distances. The constructor reads the segment's directions entry and decorates the road name,
 * then calls buildInstructions. That method looks at the next one and two entries to phrase the
 * first segment, the leg into the destination and ordinary maneuvers. getTangentBearing uses the
 * stored length-indexed line to give the travel direction at a position on or near the segment.
 * Callers read the texts through getInstructions and keep an announcement flag with setSpoken.
 */
package org.zenvevex.neshan.model;

import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.zenvevex.neshan.helper.GeoUtils;
import org.zenvevex.neshan.routing.directions.RoutingUtils.RoadType;
import org.zenvevex.neshan.routing.directions.RouteSegment;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class RouteGuidance {
    /**
     * Bearing from the first to the second pose, normalized by GeoUtils and fixed at construction.
     */
    private final float bearing;
    private Line line;
    private int index;
    private String roadName;
    private MapPos startPos;
    private MapPos endPos;
    private int routeId;
    private RoadType roadType;
    private LineString geometry;
    private double length;
    private boolean spoken;
    private int maneuver;
    /**
     * Instructions in the order buildInstructions adds them; getInstructions returns this same
     * list, so removing from the returned queue changes this object's state.
     */
    private LinkedList<RouteInstruction> instructions = new LinkedList<>();

    /**
     * One factory shared by toLineString across all instances.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory();

    /**
     * Distance value copied from this segment's directions entry; buildInstructions adds the early
     * maneuver announcement only when it exceeds 250.
     */
    private double offset;
    /**
     * Built once from geometry in the constructor and reused by getTangentBearing to project
     * positions onto the segment.
     */
    private LengthIndexedLine indexedLine;


    /**
     * The line needs at least two poses, because the bearing reads poses.get(1). The entry at
     * index must be a directions RouteInstruction or the cast throws. If null, routeId, roadType,
     * roadName, maneuver and offset keep their defaults and offset stays 0.
     */
    public RouteGuidance(int index, Line line, List<RouteSegment> routeSegments, String destination) {
        this.index = index;
        this.line = line;
        MapPosVector poses = line.getPoses();
        this.endPos = poses.get((int) (poses.size() - 1));
        this.startPos = poses.get(0);
        // Only the first two poses are used, so a curved segment reports the direction of its
        // first leg.
        bearing = (float) GeoUtils.normalizeAngle(GeoUtils.bearing(startPos, poses.get(1)));
        this.geometry = toLineString(line);
        this.indexedLine = new LengthIndexedLine(geometry);
        // Length is in the poses' coordinate units, which the thresholds in buildInstructions and
        // formatDistance treat as metres.
        this.length = geometry.getLength();
        org.zenvevex.neshan.routing.directions.RouteInstruction instruction = (org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index);

        if (instruction != null) {
            this.routeId = instruction.getIconResId();
            this.roadType = RoadType.valueOf(instruction.getTime());
            this.roadName = decorateName(instruction.getRoadName(), roadType);
            this.maneuver = instruction.getDuration();
            this.offset = instruction.getDistance();
        }
        // Must run after length and offset are set, since buildInstructions reads both fields.
        buildInstructions(index, routeSegments, destination);

    }


    public float getBearing() {
        return bearing;
    }

    public int getIndex() {
        return index;
    }

    public MapPos getStartPos() {
        return startPos;
    }

    public MapPos getEndPos() {
        return endPos;
    }

    public String getRoadName() {
        return roadName;
    }

    public int getRouteId() {
        return routeId;
    }

    public RoadType getRoadType() {
        return roadType;
    }

    public double getLength() {
        return length;
    }

    public LineString getGeometry() {
        return geometry;
    }
    public boolean isSpoken() {
        return spoken;
    }

    public void setSpoken(boolean spoken) {
        this.spoken = spoken;
    }

    public int getManeuver() {
        return maneuver;
    }

    public void setManeuver(int maneuver) {
        this.maneuver = maneuver;
    }

    /**
     * Returns the live list, not a copy; polling it consumes this segment's instructions.
     */
    public Queue<RouteInstruction> getInstructions() {
        return this.instructions;
    }

    /**
     * Copies each pose's x and y, in order, into a JTS coordinate so the geometry measures the
     * same path as the drawn line.
     */
    private LineString toLineString(Line line) {
        Coordinate[] coordinates = new Coordinate[(int) line.getPoses().size()];
        for (int i = 0; i < line.getPoses().size(); i++) {
            coordinates[i] = new Coordinate(line.getPoses().get(i).getX(), line.getPoses().get(i).getY());
        }
        return geometryFactory.createLineString(coordinates);
    }

    // Fills the instruction queue for the segment at the given index.
    private void buildInstructions(int index, List<RouteSegment> routeSegments, String destination) {
        // streetLength equals this.length, since both come from the same geometry.
        double streetLength = this.geometry.getLength();
        int insCount = 0;
        org.zenvevex.neshan.routing.directions.RouteInstruction nextInstruction  = null;
        org.zenvevex.neshan.routing.directions.RouteInstruction nextNextInstruction  = null;
        RouteInstruction ins;
        // The next and next-next entries stay null near the end of the list; the branches below
        // check them before use.
        if (index + 1 < routeSegments.size()) {
            nextInstruction = (org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index + 1);
        }
        if (index + 2 < routeSegments.size()){
            nextNextInstruction = (org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index + 2);
        }

        // A first segment shorter than 50 gets no instructions; the next branch handles the
        // segment whose following entry is the last in the list, that is, the leg into the
        // destination.
        if (this.length < 50 && index == 0) {
//            DO NOTHING!
        } else if (index + 2 == routeSegments.size()) {
            // Destinations containing one of these fixed words get their own phrasing. In both
            // variants announcements are added in falling distance order: one at the full length
            // when it exceeds 150, then the 600 and 300 checkpoints, then arrival at 10.
            if (destination != null && (destination.contains("کوچه") || destination.contains("میدان") || destination.contains("بزرگراه") || destination.contains("خیابان") || destination.contains("آزادراه"))) {
                if (this.length > 150) {
                    instructions.add(new RouteInstruction(insCount, this.length, formatDistance(this.length - 80.0) + " با " + " مقصد در " + destination + "، فاصله دارید."));
                    insCount++;
                }
                // peek() returns the head, the first instruction added, not the latest. Worked
                // example: length 1200 puts the head at 1200; |1200-600| = 600 is not above 1000,
                // so no 600 checkpoint, while |1200-300| = 900 exceeds 200, so the 300 checkpoint
                // is added.
                if (this.length > 1000 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600d) > 1000d)) {
                    instructions.add(new RouteInstruction(insCount, 600.0, formatDistance(500.0) + " با " + " مقصد در " + destination + "، فاصله دارید."));
                    insCount++;
                }
                if (this.length > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300d) > 200d)) {
                    instructions.add(new RouteInstruction(insCount, 300.0, formatDistance(200.0) + " با " + " مقصد در " + destination + "، فاصله دارید."));
                    insCount++;
                }
                // The arrival text is added on this path even when no earlier checkpoint was.
                instructions.add(new RouteInstruction(insCount, 10.0, " به مقصد در " + destination + "، رسیدید."));
            } else {
                if (this.length > 150) {
                    // formatDistance gets the length minus 80, so a length of 200 announces 100
                    // (120 truncated to hundreds).
                    instructions.add(new RouteInstruction(insCount, this.length, formatDistance(this.length - 80.0) + " با " + (destination != null && !"".equals(destination)? destination : " مقصد ") + "، فاصله دارید."));
                    insCount++;
                }
                if (this.length > 1000 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600d) > 1000d)) {
                    instructions.add(new RouteInstruction(insCount++, 600.0, formatDistance(500.0) + " با " + (destination != null && !"".equals(destination) ? destination : " مقصد ") + "، فاصله دارید."));
                }
                if (this.length > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300d) > 200d)) {
                    instructions.add(new RouteInstruction(insCount++, 300.0, formatDistance(200.0) + " با " + (destination != null && !"".equals(destination) ? destination : " مقصد ") + "، فاصله دارید."));
                }
                float distance = 10;
                instructions.add(new RouteInstruction(insCount, distance, " به " + (destination != null && !"".equals(destination) ? destination : " مقصد ") + "، رسیدید."));
            }

        } else {
            // The first segment also gets an opening instruction about the road it starts on,
            // before the maneuver announcements below.
            if (index == 0) {
                org.zenvevex.neshan.routing.directions.RouteInstruction currentInstruction = (org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(0);
                // With no next entry or an unnamed current road, the opening uses the current
                // entry's own text.
                if (nextInstruction != null && !"".equals(currentInstruction.getRoadName())) {
                    // A named next road that differs from the current one: announce the turn
                    // toward it after the whole street length.
                    if (!nextInstruction.getRoadName().equals("") && !nextInstruction.getRoadName().equals(currentInstruction.getRoadName())) {

                        instructions.add(new RouteInstruction(insCount, streetLength, "در " + currentInstruction.getRoadName() + " ، به سمتِ " + nextInstruction.getRoadName() + " بعد از " + formatDistance(streetLength) + nextInstruction.getActionText()));
                        insCount++;


                    } else if (currentInstruction.getRoadName().equals(nextInstruction.getRoadName())) {
                        // Same road name on both entries: the text skips ahead, adding the next
                        // entry's distance and using the next-next text. With modifier 4 it
                        // instead says to continue. Nothing is added when the next-next road is
                        // unnamed, or when there is no next-next entry and the modifier is not 4.
                        if (nextNextInstruction != null && currentInstruction.getModifier() != 4) {

                            instructions.add(new RouteInstruction(insCount, streetLength, " در " + currentInstruction.getRoadName() + "، بعد از " + formatDistance(streetLength + nextInstruction.getDistance())+ nextNextInstruction.getText()));

                            insCount++;

                        } else if (currentInstruction.getModifier() == 4 && nextNextInstruction != null && !nextNextInstruction.getRoadName().equals("")) {


                            instructions.add(new RouteInstruction(insCount, streetLength, "در " + currentInstruction.getRoadName() + " ، به سمتِ " + nextNextInstruction.getRoadName() + "، به مسیر خود ادامه دهید. "));
                            insCount++;


                        } else if (currentInstruction.getModifier() == 4 && nextNextInstruction == null){
                            instructions.add(new RouteInstruction(insCount,streetLength,"در "+ currentInstruction.getRoadName() + "، به مسیر خود ادامه دهید. "));
                            insCount++;

                        }

                    } else {
                        // Reached when the next road is unnamed; the next entry's text follows the
                        // street length.
                        instructions.add(new RouteInstruction(insCount, streetLength, " در " + currentInstruction.getRoadName() + "، بعد از " + formatDistance(streetLength) + nextInstruction.getText()));
                        insCount++;
                    }
                } else {
                    instructions.add(new RouteInstruction(insCount, streetLength, currentInstruction.getText()));
                    insCount++;
                }
            }
            // For index 0 this runs after the opening instruction, and insCount continues from it.
            org.zenvevex.neshan.routing.directions.RouteInstruction currentInstruction = (org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index);
            // Maneuver announcements are built when the road changes, the current name is empty,
            // the next modifier is 0, or either entry has type 10, 11 or 16; otherwise at most a
            // single continue text follows.
            if (nextInstruction != null && (!(nextInstruction.getRoadName()).equals(currentInstruction.getRoadName()) || "".equals(currentInstruction.getRoadName()) || nextInstruction.getModifier() == 0 || nextInstruction.getType() == 10 || nextInstruction.getType() == 11 || nextInstruction.getType() == 16 ||
                    currentInstruction.getType() == 10 || currentInstruction.getType() == 11 || currentInstruction.getType() == 16)) {
                // Next modifier 4, with a next type other than 11, uses the next entry's full text
                // rather than its action text.
                if (nextInstruction.getModifier() == 4 && nextInstruction.getType() != 11) {
                    {
                        // The early announcement sits at streetLength minus 80, or minus 150 when
                        // the current type is 11, and is added only when both length and offset
                        // exceed 250.
                        if (this.length >250 && this.offset > 250) {
                            int distanceFromBegin = 80;
                            if (((org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index)).getType() == 11) {
                                distanceFromBegin = 150;
                                ins = new RouteInstruction(insCount, (streetLength - distanceFromBegin), " بعد از " + formatDistance(streetLength - distanceFromBegin) + nextInstruction.getText());
                                instructions.add(ins);
                                insCount++;
                            } else {
                                ins = new RouteInstruction(insCount, (streetLength - distanceFromBegin), " بعد از " + formatDistance(streetLength - distanceFromBegin) + nextInstruction.getText());
                                instructions.add(ins);
                                insCount++;
                            }
                        }
                        // At most one of the 300 and 600 checkpoints is added here: 300 needs a
                        // length strictly between 300 and 500, and 600 is skipped when the head
                        // lies within 800 of 600.
                        if (this.length < 500 && this.length > 300 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300d) > 200d)) {
                            ins = new RouteInstruction(insCount, 300.0, formatDistance(200.0) + nextInstruction.getText());
                            instructions.add(ins);

                        } else if (this.length > 600d && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 600d) > 800d)) {
                            ins = new RouteInstruction(insCount, 600.0, formatDistance(500.0) + nextInstruction.getText());
                            instructions.add(ins);
                        }
                        // A next entry shorter than 250, followed by a next-next entry not of type
                        // 3, gets a chained announcement at distance 0.
                        if (nextNextInstruction!= null && nextNextInstruction.getType() != 3 && nextInstruction.getDistance() < 250)
                        {
                            ins = new RouteInstruction(insCount,0.0, (((nextInstruction.getDistance()/100)*100) > 0 ? " بعد از " + formatDistance(nextInstruction.getDistance()) + " " : " ") + nextNextInstruction.getText());
                            instructions.add(ins);
                        }
                    }
                } else {
                    if (this.length >250 && this.offset > 250) {
                        int distanceFromBegin = 80;
                        // Skipped for the first segment, which already got an opening instruction
                        // above.
                        if (index > 0) {
                            if (((org.zenvevex.neshan.routing.directions.RouteInstruction) routeSegments.get(index)).getType() == 11) {
                                distanceFromBegin = 150;
                                ins = new RouteInstruction(insCount, (streetLength - distanceFromBegin), " بعد از " + formatDistance(streetLength - distanceFromBegin) + nextInstruction.getText());
                                instructions.add(ins);
                                insCount++;
                            } else {
                                ins = new RouteInstruction(insCount, (streetLength - distanceFromBegin), " بعد از " + formatDistance(streetLength - distanceFromBegin) + nextInstruction.getText());
                                instructions.add(ins);
                                insCount++;
                            }
                        }
                        // Worked example: length 1200, offset 400, index 1, current type not 11.
                        // The head is at 1120 and reads as 1 kilometre; |1120-650| = 470 is not
                        // above 1000, so there is no 650 checkpoint; |1120-300| = 820 exceeds 200,
                        // so the 300 checkpoint follows with the action text.
                        if  (this.length > 1000  && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 650d) > 1000d)) {
                            ins = new RouteInstruction(insCount, 650.0, formatDistance(500.0) + nextInstruction.getText());
                            instructions.add(ins);
                            insCount++;
                        }
                        if (this.length > 500 && (instructions.peek() == null || Math.abs(instructions.peek().getDistance() - 300d) > 200d)) {
                            ins = new RouteInstruction(insCount, 300.0, formatDistance(200.0) + nextInstruction.getActionText());
                            instructions.add(ins);
                            insCount++;
                        }
                    }
                    // The closing text at 30 joins the next action to the next-next text when the
                    // next entry is under 250 and the next-next is over 100; otherwise it carries
                    // the next action alone.
                    if (nextNextInstruction!= null && nextInstruction.getDistance() < 250 && nextNextInstruction.getDistance() > 100){
                        ins = new RouteInstruction(insCount, 30.0, nextInstruction.getActionText() + (((nextInstruction.getDistance()/100)*100)>0 ? " و بعد از " + formatDistance(nextInstruction.getDistance()) + " ": " و سپس، ") + nextNextInstruction.getText());
                        instructions.add(ins);
                    }else {
                        ins = new RouteInstruction(insCount, 30.0, nextInstruction.getActionText());
                        instructions.add(ins);
                    }
                }
            } else if (nextInstruction != null && streetLength > 200) {
                if (!"".equals(nextInstruction.getRoadName())) {
                    ins = new RouteInstruction(insCount, 30.0, "در " + nextInstruction.getRoadName() + "، ادامه دهید.");
                } else {
                    ins = new RouteInstruction(insCount, 30.0, "به مسیر خود ادامه دهید.");
                }
                instructions.add(ins);
            }
        }
    }

    /**
     * Below 1000 the value is truncated to whole hundreds: 380 gives 300 and 99 gives 0, which
     * falls back to a fixed phrase. From 1000 up it is rounded to whole kilometres, so 2499 gives
     * 2, except that values strictly between 1500 and 2000 read as one and a half.
     */
    private String formatDistance(double distance) {
        String distString;
        // Locale.US keeps ASCII digits in the formatted number whatever the device locale.
        if (distance < 1000d) {
            int distInt = ((int) (distance / 100d) * 100);
            distString = distInt > 0 ? String.format(Locale.US, " %d مترِ دیگر،", distInt) : " کمی دیگر ";
        } else {
            double distDouble = distance / 1000d;
            // Exactly 1500 lies outside this open range, so Math.round(1.5) gives 2.
            if (distDouble > 1.5 && distDouble < 2) {
                distString = " یک و نیم کیلومترِ دیگر ";
            } else {
                distString = String.format(Locale.US, " %d  کیلومترِ دیگر،", (int) Math.round(distance / 1000d));
            }
        }
        return distString;
    }

    /**
     * Prefixes the road type label to a non-empty name unless the name already holds that label or
     * one of the listed fixed words, or the type is a link or unclassified road.
     */
    private String decorateName(String name, RoadType roadType) {
        return (!"".equals(name) && !name.contains(roadType.getLabel()) && !name.contains("بلوار")
                && !name.contains("بزرگراه") && !name.contains("خیابان") && !name.contains("آزادراه")
                && !name.contains("میدان") && !name.contains("کوچه") && !name.contains("فلکه")
                && !name.contains("کنارگذر") && !name.contains("خروجی") && !name.contains("کندرو")
                && !name.contains("ورودی") && roadType != RoadType.trunk_link
                && roadType != RoadType.motorway_link && roadType != RoadType.primary_link
                && roadType != RoadType.secondary_link && roadType != RoadType.tertiary_link
                && roadType != RoadType.unclassified) ? (roadType.getLabel() + " " + name) : name;
    }

    public LengthIndexedLine getIndexedLine() {
        return indexedLine;
    }

    /**
     * Projects pos onto the segment and takes the bearing from a point 0.1 units behind the
     * projection to pos. Near the start, where no point lies 0.1 behind, it takes the bearing from
     * pos to a point 0.1 ahead instead. Returns 0 if neither point is found.
     */
    public float getTangentBearing(MapPos pos) {
        Coordinate coord = new Coordinate(pos.getX(),pos.getY());
        LengthIndexedLine indexedLine = new LengthIndexedLine(getGeometry());
        double index = getIndexedLine().indexOf(coord);
        Coordinate point1 = index - 0.1 >= getIndexedLine().getStartIndex() ? getIndexedLine().extractPoint(index-0.1) : null;
        Coordinate point2;
        float angle = 0;
        if (point1 == null)
        {
            point2 =getIndexedLine().extractPoint(index+0.1);
            if (point2 == null)
            {
                Log.e("RouteGuidance","lineTangant: error in find");
            }
            else {
                MapPos mapPoint2 = new MapPos(point2.x,point2.y);
                angle = (float)GeoUtils.normalizeAngle(GeoUtils.bearing(pos,mapPoint2));
            }
        }
        else {
            MapPos mapPoint1 = new MapPos(point1.x,point1.y);
            angle = (float)GeoUtils.normalizeAngle(GeoUtils.bearing(mapPoint1,pos));
        }
        return angle;
    }

}
