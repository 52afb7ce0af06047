/*
 * Stand-in for PanoramaGL's image interface com.panoramagl.PLIImage (not served by any registry
 * here). It renders nothing.
 */
package com.panoramagl;

/**
 * An image a panorama or a hotspot shows.
 */
public interface PLIImage {
}
