/*
 * Declares a single no-argument refresh method that public implementers must provide.
 */
package org.zenvevex.neshan.map.layers;

public interface Refreshable {

    void refresh();

}
