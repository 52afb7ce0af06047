package org.zenvevex.nehsan;

import com.wdtinc.mapbox_vector_tile.VectorTile;
import com.wdtinc.mapbox_vector_tile.encoding.MvtValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Edits Mapbox vector tiles (MVT) of the point tile cache.
 */
public class MVTHandler {

    /**
     * Returns the tile without the features of the point with this server id: in a layer with a
     * "server_id" attribute a feature matches by that attribute, in any other layer by its feature
     * id. Every other feature, layer and attribute is kept as it is. A gzipped tile is returned
     * gzipped. zoom, y and x name the tile and are not needed to find the feature. A null tile is
     * returned as null, and a tile that cannot be decoded is returned unchanged.
     */
    public static byte[] deletePoint(int serverId, int zoom, int y, int x, byte[] tileData) {
        if (tileData == null) {
            return null;
        }
        try {
            boolean gzipped = tileData.length > 1 && (tileData[0] & 0xff) == 0x1f && (tileData[1] & 0xff) == 0x8b;
            VectorTile.Tile tile;
            if (gzipped) {
                InputStream in = new GZIPInputStream(new ByteArrayInputStream(tileData));
                tile = VectorTile.Tile.parseFrom(in);
                in.close();
            } else {
                tile = VectorTile.Tile.parseFrom(tileData);
            }

            VectorTile.Tile.Builder tileBuilder = tile.toBuilder();
            for (int l = 0; l < tileBuilder.getLayersCount(); l++) {
                VectorTile.Tile.Layer layer = tileBuilder.getLayers(l);
                int serverIdKey = layer.getKeysList().indexOf("server_id");
                VectorTile.Tile.Layer.Builder layerBuilder = layer.toBuilder().clearFeatures();
                for (VectorTile.Tile.Feature feature : layer.getFeaturesList()) {
                    if (!isPoint(feature, layer, serverIdKey, serverId)) {
                        layerBuilder.addFeatures(feature);
                    }
                }
                tileBuilder.setLayers(l, layerBuilder);
            }
            byte[] result = tileBuilder.build().toByteArray();

            if (gzipped) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(bytes);
                out.write(result);
                out.close();
                result = bytes.toByteArray();
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return tileData;
        }
    }

    /**
     * Tags are pairs of key and value indexes into the layer's keys and values. serverIdKey is the
     * index of "server_id" in the layer's keys, or -1.
     */
    private static boolean isPoint(VectorTile.Tile.Feature feature, VectorTile.Tile.Layer layer, int serverIdKey, int serverId) {
        if (serverIdKey == -1) {
            return feature.hasId() && feature.getId() == serverId;
        }
        for (int t = 0; t + 1 < feature.getTagsCount(); t += 2) {
            if (feature.getTags(t) == serverIdKey) {
                Object value = MvtValue.toObject(layer.getValues(feature.getTags(t + 1)));
                return (value instanceof Number && ((Number) value).doubleValue() == serverId)
                        || String.valueOf(serverId).equals(value);
            }
        }
        return false;
    }
}
