/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * How line segments are joined.
 */
public enum LineJointType {
    LINE_JOINT_TYPE_ROUND
}
