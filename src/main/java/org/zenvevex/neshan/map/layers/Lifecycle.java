/*
 * Declares a paired start and stop contract for types in this package.
 */
package org.zenvevex.neshan.map.layers;

interface Lifecycle {

    void start();

    void stop();

}
