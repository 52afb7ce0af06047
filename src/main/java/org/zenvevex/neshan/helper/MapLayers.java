/*
 * Builds map layers for a map view from a JSON layer configuration read from assets and turns a
 * point or a list of positions into a styled polygon. getMapHandler parses baseMap.json once and
 * keeps the result in a static field; each MapItem in it holds several MapItemDetail entries.
 * createLayer turns each entry into a layer according to its type, and the add and show methods
 * insert these layers at each entry's position. Offline types first copy their tile file from
 * assets to the cache directory through copyAssetIfNeeded, which records a single map-file version
 * in the "MAP" shared preferences. configureView then applies the item's zoom limits and the
 * configured start position to the view.
 */
package org.zenvevex.neshan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.MapFragment;
import org.zenvevex.neshan.map.DecodedTileLayer;
import org.zenvevex.neshan.model.gson.map.MapHandler;
import org.zenvevex.neshan.model.gson.map.MapItem;
import org.zenvevex.neshan.model.gson.map.MapItemDetail;
import org.zenvevex.neshan.model.gson.map.MapItemDetailStyle;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.datasources.CacheTileDataSource;
import org.zenvevex7.datasources.CombinedTileDataSource;
import org.zenvevex7.datasources.HTTPTileDataSource;
import org.zenvevex7.datasources.MBTilesTileDataSource;
import org.zenvevex7.datasources.PersistentCacheTileDataSource;
import org.zenvevex7.geometry.PolygonGeometry;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.layers.Layer;
import org.zenvevex7.layers.RasterTileLayer;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.PolygonStyle;
import org.zenvevex7.styles.PolygonStyleBuilder;
import org.zenvevex7.utils.AssetUtils;
import org.zenvevex7.vectorelements.Polygon;
import org.zenvevex7.vectortiles.MBVectorTileDecoder;
import org.zenvevex7.vectortiles.MBVectorTileStyleSet;
import org.zenvevex7.wrappedcommons.MapPosVector;
import org.zenvevex7.wrappedcommons.UnsignedCharVector;

public class MapLayers {

	private static String logTag = "MapUtils";
	/**
	 * Lazily filled by getMapHandler and shared by every static method; if loading fails it stays
	 * null and the next call tries again.
	 */
	private static MapHandler mapHandler = null;

	/**
	 * Returns the outline vertices of a circle of the given radius around pos, using JTS's default
	 * segment count; radius is in the same units as pos, and the ring is closed, so the last
	 * vertex repeats the first.
	 */
	public static MapPos[] pointBufferVertices(MapPos pos, float radius) {
		GeometryFactory factory = new GeometryFactory();
		Point point = factory.createPoint(new Coordinate(pos.getX(), pos.getY()));
		Geometry buffer = point.buffer(radius);
		return coordinatesOf(buffer);
	}

	/**
	 * Same as the two-argument form, but quadSegs sets how many segments approximate each quarter
	 * of the circle, so a larger value gives a smoother ring with more vertices.
	 */
	public static MapPos[] pointBufferVertices(MapPos pos, float radius, int quadSegs) {
		GeometryFactory factory = new GeometryFactory();
		Point point = factory.createPoint(new Coordinate(pos.getX(), pos.getY()));
		Geometry buffer = point.buffer(radius, quadSegs);
		return coordinatesOf(buffer);
	}

	/**
	 * Copies the x and y of every coordinate of the geometry, in order, into MapPos values and
	 * drops any z value.
	 */
	public static MapPos[] coordinatesOf(Geometry input) {
		List<MapPos> output = new ArrayList<MapPos>();
		for (Coordinate coordinate : input.getCoordinates()) {
			output.add(new MapPos(coordinate.x, coordinate.y));}
		return output.toArray(new MapPos[output.size()]);
	}
	
	/**
	 * Builds a polygon whose outline is 1.5 wide, taking both outline and fill colours from one
	 * AARRGGBB int.
	 */
	public static Polygon createPolygon(int color, MapPos... positions) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // The AND keeps the RGB bits and limits alpha to the bits set in the mask; for example
        // 0xFF336699 gives an outline of 0xA0336699 and a fill of 0x30336699, while an input alpha
        // of 0 stays 0.
        lineStyleBuilder.setColor(new Color((0xA0FFFFFF & color)));
        lineStyleBuilder.setWidth(1.5f);
        final LineStyle lineStyle = lineStyleBuilder.buildStyle();
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setLineStyle(lineStyle);
        polygonStyleBuilder.setColor(new Color((0x30FFFFFF & color)));  /* AARRGGBB */
        final PolygonStyle polygonStyle = polygonStyleBuilder.buildStyle();
		MapPosVector vertexList = new MapPosVector();
		for (MapPos pos : positions) {
			vertexList.add(pos);
		}
		final PolygonGeometry polygonGeometry = new PolygonGeometry(vertexList);
        return new Polygon(polygonGeometry, polygonStyle);
	}

	/**
	 * Tiles come over HTTP within the item's zoom range and are kept in a persistent cache file
	 * named by mapDetail.database under the app cache directory.
	 */
	private static Layer createOnlineRasterLayer(Context context, MapItem mapItem, MapItemDetail mapDetail) {
		String cacheFullFilePath = context.getCacheDir() + "/" + mapDetail.database;
		HTTPTileDataSource httpTileDataSource = new HTTPTileDataSource(mapItem.minZoom, mapItem.maxZoom, mapDetail.url);
		CacheTileDataSource cacheDataSource = new PersistentCacheTileDataSource(httpTileDataSource, cacheFullFilePath);
		// The cache holds 50 MiB, which is 52,428,800 bytes.
		cacheDataSource.setCapacity(50 * 1024 * 1024);
		return new RasterTileLayer(cacheDataSource);
	}
	
	/**
	 * Uses the same cached HTTP source as the raster case but decodes the tiles with the style set
	 * loaded from the asset named by assetsStyleName.
	 */
	private static Layer createOnlineVectorLayer(Context context, MapItem mapItem, MapItemDetail mapDetail) {
		String cacheFullFilePath = context.getCacheDir() + "/" + mapDetail.database;
		HTTPTileDataSource httpTileDataSource = new HTTPTileDataSource(mapItem.minZoom, mapItem.maxZoom, mapDetail.url);
		CacheTileDataSource cacheDataSource = new PersistentCacheTileDataSource(httpTileDataSource, cacheFullFilePath);
		cacheDataSource.setCapacity(50 * 1024 * 1024);
		UnsignedCharVector UnityTileStyles = AssetUtils.loadBytes(mapDetail.assetsStyleName);
		MBVectorTileStyleSet styleSet = new MBVectorTileStyleSet(UnityTileStyles);
		MBVectorTileDecoder vectorTileDecoder = new MBVectorTileDecoder(styleSet);
		return new DecodedTileLayer(cacheDataSource, vectorTileDecoder);
	}

	/**
	 * Reads vector tiles from the MBTiles file copied out of assets and may throw IOException if
	 * that asset is missing.
	 */
	private static Layer createOfflineVectorLayer(Context context, MapItemDetail mapDetail) throws IOException {
		String fullAssetFileName = copyAssetIfNeeded(context, mapDetail.assetsFileName, mapDetail.version, mapDetail.checkVersion, mapDetail.checkByte);
		final MBTilesTileDataSource mbTilesTileDataSource = new MBTilesTileDataSource(fullAssetFileName);
		UnsignedCharVector UnityTileStyles = AssetUtils.loadBytes(mapDetail.assetsStyleName);
		MBVectorTileStyleSet styleSets = new MBVectorTileStyleSet(UnityTileStyles);
		MBVectorTileDecoder vectorTileDecoder = new MBVectorTileDecoder(styleSets);
		// Each name and value pair in styles is passed to the decoder as a style parameter; a null
		// or empty list leaves the style defaults in place.
		if (mapDetail.styles != null && mapDetail.styles.size() > 0) {
			for (MapItemDetailStyle mapStyle : mapDetail.styles) {
				vectorTileDecoder.setStyleParameter(mapStyle.name, mapStyle.value);
			}
		}
		return new DecodedTileLayer(mbTilesTileDataSource, vectorTileDecoder);
	}

	/**
	 * Serves zooms up to the file's own max zoom from the bundled MBTiles file and higher zooms
	 * from a cached HTTP source.
	 */
	private static Layer createOfflineRasterLayer(Context context, MapItem mapItem, MapItemDetail mapDetail) throws IOException {
		String fullAssetFileName = copyAssetIfNeeded(context, mapDetail.assetsFileName, mapDetail.version, mapDetail.checkVersion, mapDetail.checkByte);
		final MBTilesTileDataSource mbTilesTileDataSource = new MBTilesTileDataSource(fullAssetFileName);
		// The "maxzoom" metadata entry must be a number; if it is missing or not numeric, parseInt
		// throws NumberFormatException.
		final int zoomRange = Integer.parseInt(mbTilesTileDataSource.getMetaData().get("maxzoom"));
        // For example, maxzoom "14" makes the HTTP source cover zoom 14 up to the item's overZoom.
        final HTTPTileDataSource httpTileDataSource = new HTTPTileDataSource(zoomRange, mapItem.overZoom, mapDetail.url);
        final PersistentCacheTileDataSource persistentCacheTileDataSource = new PersistentCacheTileDataSource(httpTileDataSource, context.getCacheDir() + "/" + mapDetail.database);
        // With maxzoom 14 the switch level passed here is 15, so the two sources are split at zoom
        // 15.
        final CombinedTileDataSource combinedTileDataSource = new CombinedTileDataSource(mbTilesTileDataSource, persistentCacheTileDataSource, zoomRange + 1);
		return new RasterTileLayer(combinedTileDataSource);
	}

	/**
	 * Copies the offline tile files of every item flagged as default ahead of time; unlike
	 * getDefaultItem, this processes all such items and does not fall back to the first one.
	 */
	public static void copyDefaultAssets(Context context) throws IOException {
		final MapHandler mapHandler = getMapHandler(context);
		List<MapItem> mapItems = mapHandler.layer;
		for (MapItem mapItem : mapItems) {
			if (mapItem.isDefault == true) {
				List<MapItemDetail> mapItemDetails = mapItem.maps;
				for (MapItemDetail mapDetail : mapItemDetails) {
					switch (mapDetail.type) {
						case online_vector:
						// Inside the switch, continue moves on to the next map detail, so online
						// entries copy nothing.
						case online_raster: continue;
						case offline_vector:
						case offline_raster:
							if (mapDetail.assetsFileName != null){
								copyAssetIfNeeded(context, mapDetail.assetsFileName, mapDetail.version, mapDetail.checkVersion, mapDetail.checkByte);
							}
							break;}
				}
			}
		}
	}

	/**
	 * Copies the asset to application Cache, if it is not copied already or is outdated.
	 *
	 * @param context
	 *            the application context object.
	 * @param assetName
	 *            The name of the asset to copy.
	 * @return The full path of the copied asset in the cache directory.
	 * @throws IOException
	 *             if the asset is missing or cannot be copied.
	 */
	public static String copyAssetIfNeeded(Context context, String assetName, int version, boolean checkVersion, boolean checkToByte)
			throws IOException {
		// The asset is always copied to the same file name directly under the cache directory.
		final String cacheAssetFullName = context.getCacheDir() + "/" + assetName;
		AssetManager assetManager = context.getResources().getAssets();
		// Only the root of the assets folder is listed, so an asset name that contains a subfolder
		// path is reported as missing.
		List<String> assetsInFolder = Arrays.asList(assetManager.list(""));
		if (!assetsInFolder.contains(assetName)) {
			throw new IOException(assetName + " File not find in assets directory.");}
		InputStream is = context.getAssets().open(assetName);
        File file = new File(cacheAssetFullName);
        // An existing cached copy is reused or deleted according to the version and size checks
        // below.
        if (file.exists()) {
			FileInputStream cachedStream = new FileInputStream(file);
			// The two sizes are taken from available() on each stream.
			boolean hasSameSize = cachedStream.available() == is.available();
			cachedStream.close();
			// The stored version defaults to 0, so with checkVersion set any positive version
			// forces a copy the first time; a stored 3 against version 4 also forces a copy.
			boolean versionOlder = checkVersion && isMapVersionOlder(context, version);
			// For example, with checkVersion false and checkToByte true, a cached file of equal
			// size is reused; with both checks false, any existing file is reused.
			boolean checkFlag = !versionOlder && (!checkToByte || hasSameSize);
			// The asset stream is closed here because the early return skips the finally block
			// below.
			if (checkFlag) { is.close(); return cacheAssetFullName; } else file.delete();
		}
		// Copies in 128 KiB chunks; the nested finally blocks close the output stream and the
		// asset stream even if a write fails.
		try {
			FileOutputStream os = new FileOutputStream(cacheAssetFullName);
			try {
				byte[] buffer = new byte[128 * 1024];
				while (true) {
					int count = is.read(buffer);
					if (count == -1) break;
					os.write(buffer, 0, count);
				}
				os.flush();
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		// One preference key holds the version for all assets, so it is overwritten by each copy.
		saveMapVersion(context, version);
		return cacheAssetFullName;
	}

	private static void saveMapVersion(Context context, int version) {
		// Mode 0 is Context.MODE_PRIVATE; apply() writes to disk asynchronously.
		SharedPreferences preferences = context.getSharedPreferences("MAP",  0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("mapFileVersion", version).apply();
	}

	/**
	 * True when the stored version is lower than the given one, which is also the case when
	 * nothing has been stored yet.
	 */
	private static boolean isMapVersionOlder(Context context, int version) {
		SharedPreferences preferences = context.getSharedPreferences("MAP",  0);
		return preferences.getInt("mapFileVersion", 0) < version;
	}

	/**
	 * Adds every layer of the default item; when a fragment is given, each layer is also
	 * registered with it before it is inserted into the view.
	 */
	public static void addLayers(Context context, MapFragment fragment, MapView mapView) throws IOException {
		Layer mapLayer;
		MapItem mapItem = getDefaultItem(context);
		List<MapItemDetail> mapItemDetails = mapItem.maps;
		for (MapItemDetail mapDetail : mapItemDetails) {
			mapLayer = createLayer(context, mapItem, mapDetail);
			if (mapLayer == null) continue;
			if (fragment != null) fragment.addUserLayer(mapLayer);
			mapView.getLayers().insert(mapDetail.position, mapLayer);
		}
	}

	/**
	 * Returns the first item flagged as default, or the first item in the list if none is flagged;
	 * an empty list throws IndexOutOfBoundsException.
	 */
	public static MapItem getDefaultItem(Context context) {
		MapHandler mapHandler = getMapHandler(context);
		for (MapItem item : mapHandler.layer) {
			if (item.isDefault) return item;}
		return mapHandler.layer.get(0);
	}

	/**
	 * Adds the layers of the item matching key and then applies that item's zoom settings to the
	 * view.
	 */
	public static void showMapItem(Activity activity, MapView mapView, String key) throws IOException {
		Layer mapLayer;
		MapItem mapItem = findMapItem(activity, key);
		List<MapItemDetail> mapItemDetails = mapItem.maps;
		for (MapItemDetail mapDetail : mapItemDetails) {
			mapLayer = createLayer(activity, mapItem, mapDetail);
			if (mapLayer == null) continue;
			mapView.getLayers().insert(mapDetail.position, mapLayer);
		}
		// Runs after the layers are inserted and uses this item rather than the default one.
		configureView(activity, mapView, mapItem);
	}

	/**
	 * Same as showMapItem but leaves the view options unchanged.
	 */
	public static void addMapItemLayers(Context context, MapView mapView, String key) throws IOException {
		Layer mapLayer;
		MapItem mapItem = findMapItem(context, key);
		List<MapItemDetail> mapItemDetails = mapItem.maps;
		for (MapItemDetail mapDetail : mapItemDetails) {
			mapLayer = createLayer(context, mapItem, mapDetail);
			if (mapLayer == null) continue;
			mapView.getLayers().insert(mapDetail.position, mapLayer);
		}
	}

	/**
	 * Matches key by exact, case-sensitive equality.
	 */
	public static MapItem findMapItem(Context context, String key) {
		MapHandler mapHandler = getMapHandler(context);
		for (MapItem item : mapHandler.layer) {
			if (StringUtils.hasText(item.key) && StringUtils.hasText(key) && item.key.equals(key)) return item;}
		// A blank key, or a key that matches no item, returns the first item in the list, which is
		// not necessarily the default one.
		return mapHandler.layer.get(0);
	}

	/**
	 * Returns a new layer for the detail's type and may throw IOException from the offline
	 * builders; the result stays null when the type matches no case.
	 */
	public static Layer createLayer(Context context, MapItem mapItem, MapItemDetail mapDetail) throws IOException {
		Layer mapLayer = null;
		Log.d(logTag, mapDetail.toString());
		switch (mapDetail.type) {
			case online_vector:
				mapLayer = createOnlineVectorLayer(context, mapItem, mapDetail);
				break;
			case offline_vector:
				mapLayer = createOfflineVectorLayer(context, mapDetail);
				break;
			case online_raster:
				mapLayer = createOnlineRasterLayer(context, mapItem, mapDetail);
				break;
			case offline_raster:
				mapLayer = createOfflineRasterLayer(context, mapItem, mapDetail);
				break;}
		return mapLayer;
	}

	public static MapHandler getMapHandler(Context context) {
		if (mapHandler == null)
			mapHandler = loadMapHandler(context);
		return mapHandler;
	}

	/**
	 * Returns null when the asset cannot be read, because readAssetText returns null on
	 * IOException.
	 */
	private static MapHandler loadMapHandler(Context context) {
		String json = StringUtils.readAssetText(context, "baseMap.json");
		if (json != null) {
			final Type type = new TypeToken<MapHandler>() {
			}.getType();
			final Gson gson = new Gson();
			return gson.fromJson(json, type);
		}
		return null;
	}

	/**
	 * Uses the default item for the zoom settings.
	 */
	public static void configureView(Activity activity, MapView mapView) {
		MapHandler handler = getMapHandler(activity);
		MapItem item = getDefaultItem(activity);
		configureView(activity, mapView, handler, item);
	}

	public static void configureView(Activity activity, MapView mapView, MapItem mapItem) {
		MapHandler handler = getMapHandler(activity);
		configureView(activity, mapView, handler, mapItem);
	}

	/**
	 * Applies the same rotation, tilt, thread-pool and pan-bound options for every item; only the
	 * zoom values come from the item.
	 */
	public static void configureView(Activity activity, MapView mapView, MapHandler handler, MapItem mapItem) {
		mapView.getOptions().setKineticRotation(true);
		mapView.getOptions().setPanBounds(AppConfig.MapBounds2.getBounds());
		mapView.getOptions().setZoomRange(new MapRange(mapItem.minZoom, mapItem.maxZoom));
		mapView.getOptions().setRotatable(true);
		mapView.getOptions().setTiltRange(new MapRange(30f, 90f));
		mapView.getOptions().setTileThreadPoolSize(4);
		// handler.center holds x then y, and a duration of 0 moves the view without animation.
		mapView.setFocusPos(new MapPos(handler.center[0], handler.center[1]), 0);
		// startZoom is applied while the range is still minZoom to maxZoom; the final range is
		// chosen below.
		mapView.setZoom(mapItem.startZoom, 0);
		// overZoom replaces maxZoom as the upper bound only when it is non-zero, differs from
		// maxZoom and SettingsActivity.getMapOverZoom returns true.
		if (mapItem.overZoom != 0 && mapItem.overZoom != mapItem.maxZoom && SettingsActivity.getMapOverZoom(activity))
			mapView.getOptions().setZoomRange(new MapRange(mapItem.minZoom, mapItem.overZoom));
		else
			mapView.getOptions().setZoomRange(new MapRange(mapItem.minZoom, mapItem.maxZoom));
	}
}
