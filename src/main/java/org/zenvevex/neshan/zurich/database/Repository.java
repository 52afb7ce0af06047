/*
 * Declares no methods; CategoryDao, LayerCategoryDao and LayerDao implement it as a marker.
 */
package org.zenvevex.neshan.zurich.database;

public interface Repository {
}
