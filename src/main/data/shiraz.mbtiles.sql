-- The offline base map "shiraz.mbtiles" (MBTiles, an SQLite file): the default map item of
-- baseMap.json has the app copy it from the assets to its cache dir (which records
-- MAP.mapFileVersion) and shows its tiles up to its maxzoom, with online tiles above. It holds
-- the metadata and no tiles. The build makes the asset from this file with sqlite3.
CREATE TABLE metadata (name TEXT, value TEXT);
CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);
CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);
INSERT INTO metadata (name, value) VALUES
    ('name', 'Shiraz'),
    ('type', 'baselayer'),
    ('version', '1'),
    ('description', 'Street map of the city for use without a connection'),
    ('format', 'png'),
    ('minzoom', '10'),
    ('maxzoom', '14'),
    ('bounds', '52.25,29.40,52.85,29.85'),
    ('center', '52.53,29.61,13');
