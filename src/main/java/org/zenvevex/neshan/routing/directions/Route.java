/*
 * Carries the result of parsing one routing response: the vehicle type fixed at construction, the
 * instruction segments grouped as a list of lists, optional alternatives as lists of string
 * arrays, an invalid flag and an untyped extra object.
 */
package org.zenvevex.neshan.routing.directions;

import java.util.List;

/**
 * parseRoute returns null for a route marked invalid. Callers set duration, names and tags
 * here, and this class has no getters for them.
 */
public class Route {

    private int duration;
    private List<List<RouteSegment>> instructions;
    private boolean invalid = false;
    private Object extra;
    private final VehicleType vehicleType;
    private String[] names, tags;
    /**
     * Stays null until setAlternatives is called, so getAlternatives can return null.
     */
    private List<List<String[]>> alternatives = null;

    public Route(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setRouteNames(String[] names) {
        this.names = names;
    }

    /**
     * Stores the given array in the tags field.
     */
    public void setColors(String[] tags) {
        this.tags = tags;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Writes the invalid flag that isInvalid reports and that parseRoute checks before handing a
     * route out.
     */
    public void setFailed(boolean invalid) {
        this.invalid = invalid;
    }

    public List<List<RouteSegment>> getInstructions() {
        return instructions;
    }

    public void setRoutes(List<List<RouteSegment>> instructions) {
        this.instructions = instructions;
    }

    public List<List<String[]>> getAlternatives() {
        return alternatives;
    }

    public void setAlternatives(List<List<String[]>> alternatives) {
        this.alternatives = alternatives;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Object getExtra() {
        return this.extra;
    }

    public void setExtra(Object object) {
        this.extra = object;
    }

    public enum VehicleType {
        Car,
        Bus,
        Bicycle,
        Taxi
    }
}
