/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.layers;

import org.zenvevex7.datasources.LocalVectorDataSource;

/**
 * A layer that shows the elements of one vector data source.
 */
public class VectorLayer extends Layer {
    private final LocalVectorDataSource dataSource;

    public VectorLayer(LocalVectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LocalVectorDataSource getDataSource() {
        return dataSource;
    }
}
