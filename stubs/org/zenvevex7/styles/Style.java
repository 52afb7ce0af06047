/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * A built style. Nothing is drawn, so a style keeps only what the app reads back.
 */
public abstract class Style {
}
