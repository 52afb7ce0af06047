/*
 * Holds one guidance text, its order position and the distance RouteGuidance attaches to it, all
 * set once in the constructor.
 */
package org.zenvevex.neshan.model;

public class RouteInstruction {
    private int position;
    private double distance;
    private String text;

    public RouteInstruction(int position, double distance, String text) {
        this.position = position;
        this.distance= distance;
        this.text = text;
    }

    public double getDistance() {
        return distance;
    }

    public String getText() {
        return text;
    }
}
