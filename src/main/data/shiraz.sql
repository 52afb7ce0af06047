-- The app's database "shiraz" (H2 1.4.196, MVStore; user shir). The build runs this script with
-- org.h2.tools.RunScript, indexes the points and streets for search, and zips the result as the
-- asset shiraz.zip (see pom.xml). Tables and columns follow the SQL of the app's code.
-- Positions are written in WGS84 (lon lat) and stored in EPSG:3857 (see the end of the script).

-- The h2gis functions (ST_BUFFER, ST_DISTANCE, ST_TRANSFORM, ...) and SPATIAL_REF_SYS live in the
-- database itself: the app opens it with a plain H2 URL and never loads them.
CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR "org.h2gis.functions.factory.H2GISFunctions.load";
CALL H2GIS_SPATIAL();

-- Layers: drawers, LayersActivity, LayerResources, PointIndexer, LayerDao (packs).
-- FLAG bits: 1 on by default, 2 locked, 4 style parameter, 8 online; -1 marks the "other layers".
CREATE TABLE LAYERS (
    ID INT PRIMARY KEY,
    NAME VARCHAR,
    `TABLE` VARCHAR,
    `TYPE` VARCHAR,
    ICON VARCHAR,
    ISGAMIFICATION INT DEFAULT 0,
    TITLE VARCHAR,
    SIMILAR VARCHAR,
    ALTER_NAME VARCHAR,
    ZOOM_LEVEL_ICON_VISIBILITY INT,
    ZOOM_LEVEL_TEXT_VISIBILITY INT,
    FLAG INT DEFAULT -1,
    BOOST REAL DEFAULT 1
);

-- Categories of layers; IS_MAIN marks the drawer's main layers (CategoryDao inserts without it).
CREATE TABLE CATEGORY (
    ID INT PRIMARY KEY,
    NAME VARCHAR,
    `ORDER` INT,
    IS_SHOW BOOLEAN DEFAULT TRUE,
    IS_MAIN BOOLEAN DEFAULT FALSE
);

-- Layer to category links with an optional date window.
CREATE TABLE LAYERS_CATEGORIES (
    LAYER_ID INT,
    CATEGORY_ID INT,
    `ORDER` INT,
    START_DATE TIMESTAMP,
    END_DATE TIMESTAMP
);

-- The fields of each layer's points.
CREATE TABLE METADATA_DIC (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    FIELDVIEWNAME VARCHAR,
    FIELDNAME VARCHAR,
    TYPE VARCHAR,
    DATA VARCHAR,
    IS_SHOWED BOOLEAN,
    IS_SEARCH BOOLEAN
);

-- Creators and editors of points (PointStore: REPLACE into players values(id, name)).
CREATE TABLE PLAYERS (
    ID INT PRIMARY KEY,
    NAME VARCHAR
);

-- Places. IS_TRANSPARENT 1 = not yet confirmed; IS_VALIDATE 1 / -1 = the user's answer;
-- IMPACT_DATE in seconds.
CREATE TABLE POINTS (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    GEOMETRY GEOMETRY,
    SERVER_ID INT,
    IS_TRANSPARENT INT DEFAULT 0,
    PLAYER_ID INT,
    EDITOR_ID INT,
    LAYER_ID INT,
    VERSION INT DEFAULT 0,
    `GROUP` INT DEFAULT 0,
    IS_TRAP INT DEFAULT 0,
    IS_VALIDATE INT,
    IMPACT_DATE BIGINT
);

-- Field values of points.
CREATE TABLE METADATA (
    POINT_ID INT,
    DIC_ID INT,
    VALUE VARCHAR
);

-- Sync cursors of PackManager.
CREATE TABLE SETTINGS (
    `KEY` VARCHAR,
    VALUE INT
);

-- Queued server jobs (JobManager).
CREATE TABLE JOBS (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    TYPE VARCHAR,
    DATA VARCHAR,
    DATE TIMESTAMP
);

-- Roads for the nearest-road lookup (RoadNameHelper) and search history.
-- TYPE: 0 square, 1 highway, 2 boulevard, 3 street, 4 alley.
CREATE TABLE ROADS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR,
    TYPE INT,
    GEOMETRY GEOMETRY
);

-- Zones of the polygon layers (PolygonLayer).
CREATE TABLE POLYGONS (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    GEOMETRY GEOMETRY
);

-- Road segments the traffic layer colours; ID is the segment id of the colour service, LEVEL the
-- lowest zoom that shows it.
CREATE TABLE TRAFFIC (
    ID INT PRIMARY KEY,
    DATA1 GEOMETRY,
    LEVEL INT
);

-- Bus lines, one row per direction (ids end in 1 and 2).
CREATE TABLE BUS_LINES (
    ID INT PRIMARY KEY,
    LINE_NUMBER VARCHAR,
    TITLE VARCHAR,
    GEOMETRY GEOMETRY,
    OVERNIGHT BOOLEAN DEFAULT FALSE,
    CIRCULATING BOOLEAN DEFAULT FALSE,
    SPECIAL BOOLEAN DEFAULT FALSE,
    EXTREMIST BOOLEAN DEFAULT FALSE,
    BRT BOOLEAN DEFAULT FALSE,
    VAN BOOLEAN DEFAULT FALSE,
    MINIBUS BOOLEAN DEFAULT FALSE,
    TAG VARCHAR
);

CREATE TABLE BUS_STATIONS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR,
    LINES VARCHAR,
    GEOMETRY GEOMETRY
);

CREATE TABLE STATION_LINE (
    STATION_ID INT,
    LINE_ID INT,
    `ORDER` INT
);

-- Shared-taxi lines, one row per direction; both directions share TID.
CREATE TABLE TAXI (
    ID INT PRIMARY KEY,
    TID REAL,
    START VARCHAR,
    END VARCHAR,
    COURSE VARCHAR,
    GEOMETRY GEOMETRY
);

-- Metro (layer id = 15000 + LINENUMBER).
CREATE TABLE METRO_LINES (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    COLOR VARCHAR,
    GEOMETRY GEOMETRY
);

CREATE TABLE METRO_STATIONS (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    GEOMETRY GEOMETRY
);

-- Pilgrim walk and its stations (layer "__pligrim" reads LINENUMBER 0).
CREATE TABLE PLIGRIM_LINE (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    COLOR VARCHAR,
    GEOMETRY GEOMETRY
);

CREATE TABLE PLIGRIM_STATIONS (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    GEOMETRY GEOMETRY
);

-- A point with its layer, title, address and people (LayerResources, PointIndexer).
-- TYPE is the layer's table name, the key of its icon.
CREATE VIEW VIEW_POINTS_DATA AS
SELECT p.ID,
       p.GEOMETRY,
       l.`TABLE` AS TYPE,
       l.NAME AS NAME,
       (SELECT m.VALUE FROM METADATA m JOIN METADATA_DIC d ON d.ID = m.DIC_ID
         WHERE m.POINT_ID = p.ID AND d.FIELDNAME = 'title' LIMIT 1) AS TITLE,
       (SELECT m.VALUE FROM METADATA m JOIN METADATA_DIC d ON d.ID = m.DIC_ID
         WHERE m.POINT_ID = p.ID AND d.FIELDNAME = 'address' LIMIT 1) AS DESCRIPTION,
       p.PLAYER_ID,
       pl.NAME AS PLAYER_NAME,
       p.EDITOR_ID,
       ed.NAME AS EDITOR_NAME,
       p.IS_TRANSPARENT,
       p.SERVER_ID,
       p.`GROUP`,
       p.IS_VALIDATE,
       p.LAYER_ID
  FROM POINTS p
       JOIN LAYERS l ON l.ID = p.LAYER_ID
       LEFT JOIN PLAYERS pl ON pl.ID = p.PLAYER_ID
       LEFT JOIN PLAYERS ed ON ed.ID = p.EDITOR_ID;

-- ---------------------------------------------------------------- layers and categories
INSERT INTO CATEGORY (ID, NAME, `ORDER`, IS_SHOW, IS_MAIN) VALUES
    (1, 'لایه‌های نقشه', 1, TRUE, TRUE),
    (2, 'درمانی', 2, TRUE, FALSE),
    (3, 'گردشگری', 3, TRUE, FALSE),
    (4, 'اقامت و سرگرمی', 4, TRUE, FALSE),
    (5, 'خدمات شهری', 5, TRUE, FALSE),
    (6, 'آموزشی', 6, TRUE, FALSE),
    (7, 'خوراک', 7, TRUE, FALSE),
    (8, 'مذهبی', 8, TRUE, FALSE),
    (9, 'خرید', 9, TRUE, FALSE);

INSERT INTO LAYERS (ID, NAME, `TABLE`, `TYPE`, ICON, ISGAMIFICATION, TITLE, SIMILAR, ALTER_NAME,
        ZOOM_LEVEL_ICON_VISIBILITY, ZOOM_LEVEL_TEXT_VISIBILITY, FLAG, BOOST) VALUES
    (10001, 'ترافیک', '__traffic', 'other', 'other', 0, 'ترافیک', NULL, NULL, 11, 11, 0, 1.0),
    (15001, 'مترو', '__metro', 'other', 'other', 0, 'مترو', NULL, 'قطار شهری', 11, 14, 0, 1.0),
    (10002, 'دوربین‌های شهری', '__camera', 'other', 'other', 0, 'دوربین', NULL, NULL, 13, 16, 8, 1.0),
    (10003, 'رویدادها', '__event', 'other', 'other', 0, 'رویداد', NULL, NULL, 12, 15, 8, 1.0),
    (10004, 'مسیر زائران', '__pligrim', 'other', 'mookeb', 0, 'موکب', NULL, 'زائر', 13, 16, 0, 1.0),
    (20000, 'مکان‌های من', '__personal', 'other', 'home', 0, 'مکان شخصی', NULL, NULL, 10, 14, 0, 1.0),
    (10005, 'طرح ترافیک', 'traffic_zone', 'polygon', 'other', 0, 'طرح ترافیک', NULL, NULL, 11, 14, 0, 1.0),
    (10006, 'طرح زوج و فرد', 'odd_even', 'polygon', 'other', 0, 'زوج و فرد', NULL, NULL, 11, 14, 0, 1.0),
    (10010, 'پارکینگ', 'parking', 'online', 'parking', 1, 'پارکینگ', '10010', 'توقفگاه', 14, 16, 8, 1.0),
    (1, 'بیمارستان', 'hospital', 'point', 'hospital', 1, 'بیمارستان', '1', 'درمانگاه', 13, 15, -1, 1.2),
    (2, 'داروخانه', 'pharmacy', 'point', 'pharmacy', 1, 'داروخانه', '2', NULL, 14, 16, -1, 1.0),
    (3, 'بناهای تاریخی', 'historic', 'point', 'historic', 1, 'بنای تاریخی', '3,4', 'جاذبه گردشگری', 12, 14, -1, 1.5),
    (4, 'باغ و پارک', 'garden', 'point', 'garden', 1, 'باغ', '3,4', 'بوستان', 13, 15, -1, 1.2),
    (5, 'بانک', 'bank', 'point', 'bank', 1, 'بانک', '5', NULL, 15, 17, -1, 1.0),
    (6, 'جایگاه سوخت', 'fuel', 'point', 'fuel', 1, 'جایگاه سوخت', '6', 'پمپ بنزین', 14, 16, -1, 1.0),
    (7, 'دانشگاه', 'university', 'point', 'university', 1, 'دانشگاه', '7', 'دانشکده', 13, 15, -1, 1.0),
    (8, 'رستوران', 'restaurant', 'point', 'restaurant', 1, 'رستوران', '8', 'سفره‌خانه', 15, 17, -1, 1.0),
    (9, 'اماکن مذهبی', 'religious', 'point', 'religious', 1, 'مسجد', '9', 'امامزاده', 13, 15, -1, 1.2),
    (10, 'مرکز خرید', 'mall', 'point', 'mall', 1, 'بازار', '10', 'مرکز خرید', 14, 16, -1, 1.0),
    (10011, 'سینما', 'cinema', 'point', 'cinema', 1, 'سینما', '10011', NULL, 14, 16, -1, 1.0),
    (10012, 'هتل', 'hotel', 'point', 'hotel', 1, 'هتل', '10012', 'مهمانپذیر', 14, 16, -1, 1.0),
    -- Event layers (30000 + the kind of event, e.g. 4 a blocked road, 8 an accident): the layers a
    -- new event is added in; in no category, so no drawer lists them.
    (30004, 'راه بسته', 'event_blocked', 'point', 'event_blocked', 0, 'راه بسته', NULL, NULL, 13, 16, 0, 1.0),
    (30008, 'تصادف', 'event_alert', 'point', 'event_alert', 0, 'تصادف', NULL, NULL, 13, 16, 0, 1.0);

INSERT INTO LAYERS_CATEGORIES (LAYER_ID, CATEGORY_ID, `ORDER`) VALUES
    (10001, 1, 1),
    (15001, 1, 2),
    (10010, 1, 3),
    (10005, 1, 4),
    (10006, 1, 5),
    (10002, 1, 6),
    (10003, 1, 7),
    (10004, 1, 8),
    (20000, 1, 9),
    (1, 2, 1),
    (2, 2, 2),
    (3, 3, 1),
    (4, 3, 2),
    (10012, 4, 1),
    (10011, 4, 2),
    (5, 5, 1),
    (6, 5, 2),
    (7, 6, 1),
    (8, 7, 1),
    (9, 8, 1),
    (10, 9, 1);

INSERT INTO METADATA_DIC (ID, LAYER_ID, FIELDVIEWNAME, FIELDNAME, TYPE, DATA, IS_SHOWED, IS_SEARCH) VALUES
    (11, 1, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (12, 1, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (13, 1, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (21, 2, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (22, 2, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (23, 2, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (31, 3, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (32, 3, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (33, 3, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (41, 4, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (42, 4, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (43, 4, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (51, 5, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (52, 5, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (53, 5, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (61, 6, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (62, 6, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (63, 6, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (71, 7, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (72, 7, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (73, 7, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (81, 8, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (82, 8, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (83, 8, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (91, 9, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (92, 9, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (93, 9, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (101, 10, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (102, 10, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (103, 10, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (100111, 10011, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (100112, 10011, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (100113, 10011, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (100121, 10012, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (100122, 10012, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (100123, 10012, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (100101, 10010, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (100102, 10010, 'نشانی', 'address', 'text', NULL, TRUE, TRUE),
    (100103, 10010, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
    (34, 3, 'ساعت بازدید', 'hours', 'text', NULL, TRUE, FALSE),
    (44, 4, 'ساعت بازدید', 'hours', 'text', NULL, TRUE, FALSE),
    (100114, 10011, 'خرید بلیت', 'cinematicket', 'link', NULL, FALSE, FALSE),
    (100124, 10012, 'درجه', 'stars', 'text', NULL, TRUE, FALSE),
    (100104, 10010, 'ظرفیت خالی', 'capacity', 'online', NULL, TRUE, FALSE),
    (200001, 20000, 'نام', 'title', 'text', NULL, FALSE, FALSE),
    (200002, 20000, 'نماد', 'icontype', 'text', NULL, FALSE, FALSE),
    (200003, 20000, 'رنگ', 'iconcolor', 'text', NULL, FALSE, FALSE),
    (300041, 30004, 'عنوان', 'title', 'text', NULL, FALSE, FALSE),
    (300081, 30008, 'عنوان', 'title', 'text', NULL, FALSE, FALSE);

INSERT INTO PLAYERS (ID, NAME) VALUES
    (101, 'علی رضایی'),
    (102, 'مریم احمدی'),
    (103, 'حسین کریمی');

INSERT INTO SETTINGS (`KEY`, VALUE) VALUES ('user', 0), ('player', -1), ('dontknow', 0), ('validation', 0);

-- ---------------------------------------------------------------- places
-- Confirmed places: SERVER_ID 100000 + ID, their own GROUP, version 1.
INSERT INTO POINTS (ID, GEOMETRY, SERVER_ID, IS_TRANSPARENT, PLAYER_ID, EDITOR_ID, LAYER_ID, VERSION, `GROUP`, IS_TRAP, IS_VALIDATE) VALUES
    (1, ST_GEOMFROMTEXT('POINT(52.5583 29.6256)', 4326), 100001, 0, NULL, NULL, 3, 1, 100001, 0, NULL),
    (2, ST_GEOMFROMTEXT('POINT(52.5822 29.6222)', 4326), 100002, 0, NULL, NULL, 3, 1, 100002, 0, NULL),
    (3, ST_GEOMFROMTEXT('POINT(52.5434 29.6176)', 4326), 100003, 0, NULL, NULL, 3, 1, 100003, 0, NULL),
    (4, ST_GEOMFROMTEXT('POINT(52.5484 29.6083)', 4326), 100004, 0, NULL, NULL, 3, 1, 100004, 0, NULL),
    (5, ST_GEOMFROMTEXT('POINT(52.548 29.6126)', 4326), 100005, 0, NULL, NULL, 3, 1, 100005, 0, NULL),
    (6, ST_GEOMFROMTEXT('POINT(52.5627 29.6331)', 4326), 100006, 0, NULL, NULL, 3, 1, 100006, 0, NULL),
    (7, ST_GEOMFROMTEXT('POINT(52.546 29.6178)', 4326), 100007, 0, NULL, NULL, 3, 1, 100007, 0, NULL),
    (8, ST_GEOMFROMTEXT('POINT(52.5252 29.6355)', 4326), 100008, 0, NULL, NULL, 4, 1, 100008, 0, NULL),
    (9, ST_GEOMFROMTEXT('POINT(52.5093 29.6238)', 4326), 100009, 0, NULL, NULL, 4, 1, 100009, 0, NULL),
    (10, ST_GEOMFROMTEXT('POINT(52.5555 29.6268)', 4326), 100010, 0, NULL, NULL, 4, 1, 100010, 0, NULL),
    (11, ST_GEOMFROMTEXT('POINT(52.579 29.619)', 4326), 100011, 0, NULL, NULL, 4, 1, 100011, 0, NULL),
    (12, ST_GEOMFROMTEXT('POINT(52.5375 29.6286)', 4326), 100012, 0, NULL, NULL, 4, 1, 100012, 0, NULL),
    (13, ST_GEOMFROMTEXT('POINT(52.519 29.621)', 4326), 100013, 0, NULL, NULL, 1, 1, 100013, 0, NULL),
    (14, ST_GEOMFROMTEXT('POINT(52.529 29.619)', 4326), 100014, 0, NULL, NULL, 1, 1, 100014, 0, NULL),
    (15, ST_GEOMFROMTEXT('POINT(52.535 29.622)', 4326), 100015, 0, NULL, NULL, 1, 1, 100015, 0, NULL),
    (16, ST_GEOMFROMTEXT('POINT(52.53 29.6181)', 4326), 100016, 0, NULL, NULL, 2, 1, 100016, 0, NULL),
    (17, ST_GEOMFROMTEXT('POINT(52.5205 29.6205)', 4326), 100017, 0, NULL, NULL, 2, 1, 100017, 0, NULL),
    (18, ST_GEOMFROMTEXT('POINT(52.5345 29.6172)', 4326), 100018, 0, NULL, NULL, 5, 1, 100018, 0, NULL),
    (19, ST_GEOMFROMTEXT('POINT(52.5445 29.619)', 4326), 100019, 0, NULL, NULL, 5, 1, 100019, 0, NULL),
    (20, ST_GEOMFROMTEXT('POINT(52.5705 29.612)', 4326), 100020, 0, NULL, NULL, 6, 1, 100020, 0, NULL),
    (21, ST_GEOMFROMTEXT('POINT(52.505 29.6385)', 4326), 100021, 0, NULL, NULL, 6, 1, 100021, 0, NULL),
    (22, ST_GEOMFROMTEXT('POINT(52.519 29.6345)', 4326), 100022, 0, NULL, NULL, 7, 1, 100022, 0, NULL),
    (23, ST_GEOMFROMTEXT('POINT(52.5265 29.6175)', 4326), 100023, 0, NULL, NULL, 7, 1, 100023, 0, NULL),
    (24, ST_GEOMFROMTEXT('POINT(52.5412 29.6146)', 4326), 100024, 0, NULL, NULL, 8, 1, 100024, 0, NULL),
    (25, ST_GEOMFROMTEXT('POINT(52.5 29.633)', 4326), 100025, 0, NULL, NULL, 8, 1, 100025, 0, NULL),
    (26, ST_GEOMFROMTEXT('POINT(52.5436 29.6095)', 4326), 100026, 0, NULL, NULL, 9, 1, 100026, 0, NULL),
    (27, ST_GEOMFROMTEXT('POINT(52.5421 29.6138)', 4326), 100027, 0, NULL, NULL, 9, 1, 100027, 0, NULL),
    (28, ST_GEOMFROMTEXT('POINT(52.5467 29.609)', 4326), 100028, 0, NULL, NULL, 9, 1, 100028, 0, NULL),
    (29, ST_GEOMFROMTEXT('POINT(52.5407 29.6098)', 4326), 100029, 0, NULL, NULL, 9, 1, 100029, 0, NULL),
    (30, ST_GEOMFROMTEXT('POINT(52.5415 29.6148)', 4326), 100030, 0, NULL, NULL, 10, 1, 100030, 0, NULL),
    (31, ST_GEOMFROMTEXT('POINT(52.542 29.613)', 4326), 100031, 0, NULL, NULL, 10, 1, 100031, 0, NULL),
    (32, ST_GEOMFROMTEXT('POINT(52.5385 29.6166)', 4326), 100032, 0, NULL, NULL, 10011, 1, 100032, 0, NULL),
    (33, ST_GEOMFROMTEXT('POINT(52.5362 29.6168)', 4326), 100033, 0, NULL, NULL, 10011, 1, 100033, 0, NULL),
    (34, ST_GEOMFROMTEXT('POINT(52.541 29.6255)', 4326), 100034, 0, NULL, NULL, 10012, 1, 100034, 0, NULL),
    (35, ST_GEOMFROMTEXT('POINT(52.495 29.64)', 4326), 100035, 0, NULL, NULL, 10012, 1, 100035, 0, NULL),
    (36, ST_GEOMFROMTEXT('POINT(52.5378 29.616)', 4326), 100036, 0, NULL, NULL, 10012, 1, 100036, 0, NULL),
    (37, ST_GEOMFROMTEXT('POINT(52.5445 29.611)', 4326), 100037, 0, NULL, NULL, 10010, 1, 100037, 0, NULL),
    (38, ST_GEOMFROMTEXT('POINT(52.5455 29.6185)', 4326), 100038, 0, NULL, NULL, 10010, 1, 100038, 0, NULL),
    (39, ST_GEOMFROMTEXT('POINT(52.5575 29.6245)', 4326), 100039, 0, NULL, NULL, 10010, 1, 100039, 0, NULL);

-- Places added by players and not yet confirmed (IS_TRANSPARENT 1); the first two are one
-- group of alternatives.
INSERT INTO POINTS (ID, GEOMETRY, SERVER_ID, IS_TRANSPARENT, PLAYER_ID, EDITOR_ID, LAYER_ID, VERSION, `GROUP`, IS_TRAP, IS_VALIDATE) VALUES
    (40, ST_GEOMFROMTEXT('POINT(52.5392 29.6173)', 4326), 100040, 1, 101, NULL, 8, 1, 900001, 0, NULL),
    (41, ST_GEOMFROMTEXT('POINT(52.5393 29.6174)', 4326), 100041, 1, 102, NULL, 8, 1, 900001, 0, NULL),
    (42, ST_GEOMFROMTEXT('POINT(52.5388 29.6175)', 4326), 100042, 1, 102, NULL, 2, 1, 900002, 0, NULL),
    (43, ST_GEOMFROMTEXT('POINT(52.5397 29.617)', 4326), 100043, 1, 101, NULL, 5, 1, 900003, 0, NULL),
    (44, ST_GEOMFROMTEXT('POINT(52.5386 29.6168)', 4326), 100044, 1, 103, NULL, 8, 1, 900004, 0, NULL),
    (45, ST_GEOMFROMTEXT('POINT(52.5396 29.6176)', 4326), 100045, 1, 103, NULL, 10, 1, 900005, 0, NULL);

-- A trap place (IS_TRAP 1) that the point review asks about.
INSERT INTO POINTS (ID, GEOMETRY, SERVER_ID, IS_TRANSPARENT, PLAYER_ID, EDITOR_ID, LAYER_ID, VERSION, `GROUP`, IS_TRAP, IS_VALIDATE) VALUES
    (46, ST_GEOMFROMTEXT('POINT(52.556 29.613)', 4326), 990001, 1, NULL, NULL, 8, 1, 990001, 1, NULL);

-- New points take the next id.
ALTER TABLE POINTS ALTER COLUMN ID RESTART WITH 47;

INSERT INTO METADATA (POINT_ID, DIC_ID, VALUE) VALUES
    (1, 31, 'آرامگاه حافظ (حافظیه)'),
    (1, 32, 'بلوار گلستان، حافظیه'),
    (1, 33, '071-32288550'),
    (1, 34, '۸ تا ۲۳'),
    (2, 31, 'آرامگاه سعدی (سعدیه)'),
    (2, 32, 'بلوار بوستان، سعدیه'),
    (2, 33, '071-37302020'),
    (2, 34, '۸ تا ۲۰'),
    (3, 31, 'ارگ کریمخان'),
    (3, 32, 'میدان شهدا، ضلع شمال شرقی'),
    (3, 33, '071-32227660'),
    (3, 34, '۸ تا ۲۱'),
    (4, 31, 'مسجد نصیرالملک'),
    (4, 32, 'خیابان لطفعلی‌خان زند، کوچه ۱۴'),
    (4, 33, '071-32241331'),
    (4, 34, '۷ تا ۱۷'),
    (5, 31, 'باغ نارنجستان قوام'),
    (5, 32, 'خیابان لطفعلی‌خان زند'),
    (5, 33, '071-32245600'),
    (5, 34, '۸ تا ۱۹'),
    (6, 31, 'دروازه قرآن'),
    (6, 32, 'ابتدای بزرگراه شیراز - اصفهان'),
    (7, 31, 'موزه پارس'),
    (7, 32, 'بلوار کریمخان زند، باغ نظر'),
    (7, 33, '071-32224151'),
    (7, 34, '۸ تا ۱۸'),
    (8, 41, 'باغ ارم'),
    (8, 42, 'بلوار ارم'),
    (8, 43, '071-32274848'),
    (8, 44, '۸ تا ۲۰'),
    (9, 41, 'باغ عفیف‌آباد'),
    (9, 42, 'خیابان عفیف‌آباد'),
    (9, 43, '071-36271090'),
    (9, 44, '۸ تا ۱۹'),
    (10, 41, 'باغ جهان‌نما'),
    (10, 42, 'بلوار گلستان، روبه‌روی حافظیه'),
    (11, 41, 'باغ دلگشا'),
    (11, 42, 'بلوار بوستان، نزدیک سعدیه'),
    (12, 41, 'پارک آزادی'),
    (12, 42, 'بلوار آزادی'),
    (13, 11, 'بیمارستان نمازی'),
    (13, 12, 'میدان نمازی'),
    (13, 13, '071-36474331'),
    (14, 11, 'بیمارستان شهید فقیهی'),
    (14, 12, 'خیابان زند'),
    (14, 13, '071-32351087'),
    (15, 11, 'بیمارستان خلیلی'),
    (15, 12, 'خیابان ملاصدرا'),
    (15, 13, '071-32302001'),
    (16, 21, 'داروخانه شبانه‌روزی زند'),
    (16, 22, 'خیابان زند، نبش کوچه ۲۱'),
    (16, 23, '071-32333840'),
    (17, 21, 'داروخانه نمازی'),
    (17, 22, 'میدان نمازی، ضلع شرقی'),
    (17, 23, '071-36260045'),
    (18, 51, 'بانک ملی شعبه زند'),
    (18, 52, 'خیابان زند'),
    (18, 53, '071-32332010'),
    (19, 51, 'بانک صادرات شعبه میدان شهدا'),
    (19, 52, 'میدان شهدا'),
    (19, 53, '071-32225016'),
    (20, 61, 'جایگاه سوخت بلوار مدرس'),
    (20, 62, 'بلوار مدرس'),
    (21, 61, 'جایگاه سوخت چمران'),
    (21, 62, 'بلوار چمران'),
    (22, 71, 'دانشگاه شیراز'),
    (22, 72, 'بلوار ارم، پردیس ارم'),
    (22, 73, '071-36132000'),
    (23, 71, 'دانشگاه علوم پزشکی شیراز'),
    (23, 72, 'خیابان زند، ساختمان مرکزی'),
    (23, 73, '071-32357282'),
    (24, 81, 'رستوران شرزه'),
    (24, 82, 'بازار وکیل، سرای مشیر'),
    (24, 83, '071-32241963'),
    (25, 81, 'سفره‌خانه هفت‌خوان'),
    (25, 82, 'بلوار چمران'),
    (25, 83, '071-36363000'),
    (26, 91, 'حرم شاهچراغ'),
    (26, 92, 'خیابان احمدی'),
    (26, 93, '071-32225000'),
    (27, 91, 'مسجد وکیل'),
    (27, 92, 'خیابان طالقانی، کنار بازار وکیل'),
    (28, 91, 'مسجد جامع عتیق'),
    (28, 92, 'خیابان لطفعلی‌خان زند'),
    (29, 91, 'آرامگاه سید علاءالدین حسین'),
    (29, 92, 'خیابان احمدی'),
    (30, 101, 'بازار وکیل'),
    (30, 102, 'خیابان زند، میدان شهدا'),
    (31, 101, 'سرای مشیر'),
    (31, 102, 'بازار وکیل، خیابان لطفعلی‌خان زند'),
    (32, 100111, 'سینما سعدی'),
    (32, 100112, 'خیابان زند'),
    (32, 100113, '071-32330200'),
    (32, 100114, 'http://ticket.example/cinema/saadi'),
    (33, 100111, 'سینما آفریقا'),
    (33, 100112, 'خیابان زند'),
    (33, 100113, '071-32333333'),
    (33, 100114, 'http://ticket.example/cinema/africa'),
    (34, 100121, 'هتل هما'),
    (34, 100122, 'خیابان مشکین‌فام'),
    (34, 100123, '071-32288000'),
    (34, 100124, 'پنج ستاره'),
    (35, 100121, 'هتل بزرگ چمران'),
    (35, 100122, 'بلوار چمران'),
    (35, 100123, '071-36262000'),
    (35, 100124, 'پنج ستاره'),
    (36, 100121, 'هتل زندیه'),
    (36, 100122, 'خیابان زند'),
    (36, 100123, '071-32140000'),
    (36, 100124, 'پنج ستاره'),
    (37, 100101, 'پارکینگ طبقاتی شاهچراغ'),
    (37, 100102, 'خیابان احمدی'),
    (38, 100101, 'پارکینگ ارگ'),
    (38, 100102, 'بلوار کریمخان زند، پشت ارگ'),
    (39, 100101, 'پارکینگ حافظیه'),
    (39, 100102, 'بلوار گلستان'),
    (40, 81, 'کافه لوطی'),
    (40, 82, 'خیابان زند، نبش کوچه ۲۹'),
    (41, 81, 'کافه لوتی'),
    (41, 82, 'خیابان زند'),
    (42, 21, 'داروخانه سعدی'),
    (42, 22, 'خیابان زند، روبه‌روی سینما سعدی'),
    (43, 51, 'خودپرداز بانک ملت'),
    (43, 52, 'خیابان زند'),
    (44, 81, 'آبمیوه‌فروشی زند'),
    (44, 82, 'خیابان زند'),
    (45, 101, 'فروشگاه کتاب زند'),
    (45, 102, 'خیابان زند'),
    (46, 81, 'نانوایی سنگکی گلستان'),
    (46, 82, 'بلوار گلستان');

-- ---------------------------------------------------------------- roads and traffic
INSERT INTO ROADS (ID, TITLE, TYPE, GEOMETRY) VALUES
    (5001, 'بلوار کریمخان زند', 2, ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.529 29.6182, 52.5385 29.617, 52.544 29.6165, 52.552 29.615, 52.56 29.612)', 4326)),
    (5002, 'لطفعلی‌خان زند', 3, ST_GEOMFROMTEXT('LINESTRING(52.54 29.6125, 52.545 29.6118, 52.55 29.6112)', 4326)),
    (5003, 'بلوار ارم', 2, ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.5215 29.626, 52.5235 29.631, 52.525 29.635)', 4326)),
    (5004, 'بلوار چمران', 2, ST_GEOMFROMTEXT('LINESTRING(52.525 29.636, 52.51 29.639, 52.495 29.641, 52.48 29.646)', 4326)),
    (5005, 'حافظ', 3, ST_GEOMFROMTEXT('LINESTRING(52.544 29.618, 52.549 29.622, 52.556 29.625)', 4326)),
    (5006, 'بلوار گلستان', 2, ST_GEOMFROMTEXT('LINESTRING(52.556 29.625, 52.5583 29.6245, 52.5627 29.63)', 4326)),
    (5007, 'شیراز - اصفهان', 1, ST_GEOMFROMTEXT('LINESTRING(52.5627 29.6331, 52.566 29.65, 52.57 29.67)', 4326)),
    (5008, 'بلوار مدرس', 2, ST_GEOMFROMTEXT('LINESTRING(52.564 29.63, 52.569 29.615, 52.57 29.602, 52.578 29.58, 52.588 29.545)', 4326)),
    (5009, 'احمدی', 3, ST_GEOMFROMTEXT('LINESTRING(52.5438 29.6163, 52.5437 29.613, 52.5436 29.61)', 4326)),
    (5010, 'ملاصدرا', 3, ST_GEOMFROMTEXT('LINESTRING(52.533 29.618, 52.534 29.623, 52.535 29.628)', 4326)),
    (5011, 'بلوار آزادی', 2, ST_GEOMFROMTEXT('LINESTRING(52.53 29.63, 52.5375 29.629, 52.545 29.628)', 4326)),
    (5012, 'بلوار بوستان', 2, ST_GEOMFROMTEXT('LINESTRING(52.57 29.623, 52.579 29.6195, 52.5822 29.6215)', 4326)),
    (5013, 'نمازی', 0, ST_GEOMFROMTEXT('LINESTRING(52.5199 29.6196, 52.519783 29.619846, 52.5195 29.619948, 52.519217 29.619846, 52.5191 29.6196, 52.519217 29.619354, 52.5195 29.619252, 52.519783 29.619354, 52.5199 29.6196)', 4326)),
    (5014, 'شهدا', 0, ST_GEOMFROMTEXT('LINESTRING(52.5444 29.6165, 52.544283 29.616746, 52.544 29.616848, 52.543717 29.616746, 52.5436 29.6165, 52.543717 29.616254, 52.544 29.616152, 52.544283 29.616254, 52.5444 29.6165)', 4326)),
    (5015, 'ارم', 0, ST_GEOMFROMTEXT('LINESTRING(52.5239 29.631, 52.523783 29.631246, 52.5235 29.631348, 52.523217 29.631246, 52.5231 29.631, 52.523217 29.630754, 52.5235 29.630652, 52.523783 29.630754, 52.5239 29.631)', 4326)),
    (5016, 'امام حسین', 0, ST_GEOMFROMTEXT('LINESTRING(52.5604 29.609, 52.560283 29.609246, 52.56 29.609348, 52.559717 29.609246, 52.5596 29.609, 52.559717 29.608754, 52.56 29.608652, 52.560283 29.608754, 52.5604 29.609)', 4326)),
    (5017, '۲۹ زند', 4, ST_GEOMFROMTEXT('LINESTRING(52.5392 29.6171, 52.5393 29.619)', 4326)),
    (5018, '۱۴ لطفعلی‌خان زند', 4, ST_GEOMFROMTEXT('LINESTRING(52.5478 29.6116, 52.5484 29.6088)', 4326));

INSERT INTO TRAFFIC (ID, LEVEL, DATA1) VALUES
    (1, 11, ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.529 29.6182, 52.5385 29.617)', 4326)),
    (2, 11, ST_GEOMFROMTEXT('LINESTRING(52.5385 29.617, 52.544 29.6165, 52.552 29.615, 52.56 29.612)', 4326)),
    (3, 13, ST_GEOMFROMTEXT('LINESTRING(52.54 29.6125, 52.545 29.6118, 52.55 29.6112)', 4326)),
    (4, 11, ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.5215 29.626, 52.5235 29.631, 52.525 29.635)', 4326)),
    (5, 11, ST_GEOMFROMTEXT('LINESTRING(52.525 29.636, 52.51 29.639, 52.495 29.641, 52.48 29.646)', 4326)),
    (6, 13, ST_GEOMFROMTEXT('LINESTRING(52.544 29.618, 52.549 29.622, 52.556 29.625)', 4326)),
    (7, 11, ST_GEOMFROMTEXT('LINESTRING(52.556 29.625, 52.5583 29.6245, 52.5627 29.63)', 4326)),
    (8, 11, ST_GEOMFROMTEXT('LINESTRING(52.5627 29.6331, 52.566 29.65, 52.57 29.67)', 4326)),
    (9, 11, ST_GEOMFROMTEXT('LINESTRING(52.564 29.63, 52.569 29.615, 52.57 29.602)', 4326)),
    (10, 11, ST_GEOMFROMTEXT('LINESTRING(52.57 29.602, 52.578 29.58, 52.588 29.545)', 4326)),
    (11, 13, ST_GEOMFROMTEXT('LINESTRING(52.5438 29.6163, 52.5437 29.613, 52.5436 29.61)', 4326)),
    (12, 13, ST_GEOMFROMTEXT('LINESTRING(52.53 29.63, 52.5375 29.629, 52.545 29.628)', 4326));

-- ---------------------------------------------------------------- zones
INSERT INTO POLYGONS (ID, LAYER_ID, GEOMETRY) VALUES
    (1, 10005, ST_GEOMFROMTEXT('POLYGON((52.536 29.606, 52.552 29.606, 52.552 29.619, 52.536 29.619, 52.536 29.606))', 4326)),
    (2, 10006, ST_GEOMFROMTEXT('POLYGON((52.525 29.603, 52.56 29.603, 52.56 29.625, 52.525 29.625, 52.525 29.603))', 4326));

-- ---------------------------------------------------------------- buses and taxis
INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, BRT, TAG, GEOMETRY) VALUES
    (701, '70', 'نمازی - ترمینال کاراندیش', FALSE, NULL, ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.529 29.6183, 52.5385 29.6171, 52.544 29.6165, 52.56 29.609, 52.57 29.602)', 4326)),
    (702, '70', 'ترمینال کاراندیش - نمازی', FALSE, NULL, ST_GEOMFROMTEXT('LINESTRING(52.57 29.602, 52.56 29.609, 52.544 29.6165, 52.5385 29.6171, 52.529 29.6183, 52.5195 29.6196)', 4326)),
    (201, '20', 'دروازه قرآن - شاهچراغ', FALSE, NULL, ST_GEOMFROMTEXT('LINESTRING(52.5627 29.6331, 52.5583 29.6256, 52.5434 29.6176, 52.5436 29.6095)', 4326)),
    (202, '20', 'شاهچراغ - دروازه قرآن', FALSE, NULL, ST_GEOMFROMTEXT('LINESTRING(52.5436 29.6095, 52.5434 29.6176, 52.5583 29.6256, 52.5627 29.6331)', 4326)),
    (11, '1', 'فرودگاه - دروازه قرآن', TRUE, 'تندرو', ST_GEOMFROMTEXT('LINESTRING(52.5898 29.5392, 52.57 29.602, 52.569 29.615, 52.5627 29.6331)', 4326)),
    (12, '1', 'دروازه قرآن - فرودگاه', TRUE, 'تندرو', ST_GEOMFROMTEXT('LINESTRING(52.5627 29.6331, 52.569 29.615, 52.57 29.602, 52.5898 29.5392)', 4326));

INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES
    (1, 'میدان نمازی', '70', ST_GEOMFROMTEXT('POINT(52.5195 29.6196)', 4326)),
    (2, 'بیمارستان فقیهی', '70', ST_GEOMFROMTEXT('POINT(52.529 29.6183)', 4326)),
    (3, 'سینما سعدی', '70', ST_GEOMFROMTEXT('POINT(52.5385 29.6171)', 4326)),
    (4, 'میدان شهدا', '70', ST_GEOMFROMTEXT('POINT(52.544 29.6165)', 4326)),
    (5, 'میدان امام حسین', '70', ST_GEOMFROMTEXT('POINT(52.56 29.609)', 4326)),
    (6, 'ترمینال کاراندیش', '70, 1', ST_GEOMFROMTEXT('POINT(52.57 29.602)', 4326)),
    (7, 'دروازه قرآن', '20, 1', ST_GEOMFROMTEXT('POINT(52.5627 29.6331)', 4326)),
    (8, 'حافظیه', '20', ST_GEOMFROMTEXT('POINT(52.5583 29.6256)', 4326)),
    (9, 'ارگ کریمخان', '20', ST_GEOMFROMTEXT('POINT(52.5434 29.6176)', 4326)),
    (10, 'حرم شاهچراغ', '20', ST_GEOMFROMTEXT('POINT(52.5436 29.6095)', 4326)),
    (11, 'بلوار مدرس', '1', ST_GEOMFROMTEXT('POINT(52.569 29.615)', 4326)),
    (12, 'فرودگاه', '1', ST_GEOMFROMTEXT('POINT(52.5898 29.5392)', 4326));

INSERT INTO STATION_LINE (STATION_ID, LINE_ID, `ORDER`) VALUES
    (1, 701, 1),
    (2, 701, 2),
    (3, 701, 3),
    (4, 701, 4),
    (5, 701, 5),
    (6, 701, 6),
    (6, 702, 1),
    (5, 702, 2),
    (4, 702, 3),
    (3, 702, 4),
    (2, 702, 5),
    (1, 702, 6),
    (7, 201, 1),
    (8, 201, 2),
    (9, 201, 3),
    (10, 201, 4),
    (10, 202, 1),
    (9, 202, 2),
    (8, 202, 3),
    (7, 202, 4),
    (12, 11, 1),
    (6, 11, 2),
    (11, 11, 3),
    (7, 11, 4),
    (7, 12, 1),
    (11, 12, 2),
    (6, 12, 3),
    (12, 12, 4);

INSERT INTO TAXI (ID, TID, START, END, COURSE, GEOMETRY) VALUES
    (101, 1.0, 'میدان نمازی', 'میدان شهدا', 'خیابان زند', ST_GEOMFROMTEXT('LINESTRING(52.5195 29.6196, 52.529 29.6183, 52.5385 29.6171, 52.544 29.6165)', 4326)),
    (102, 1.0, 'میدان شهدا', 'میدان نمازی', 'خیابان زند', ST_GEOMFROMTEXT('LINESTRING(52.544 29.6165, 52.5385 29.6171, 52.529 29.6183, 52.5195 29.6196)', 4326)),
    (201, 2.0, 'دروازه قرآن', 'میدان شهدا', 'حافظیه، خیابان حافظ', ST_GEOMFROMTEXT('LINESTRING(52.5627 29.6331, 52.5583 29.6256, 52.549 29.622, 52.544 29.6165)', 4326)),
    (202, 2.0, 'میدان شهدا', 'دروازه قرآن', 'حافظیه، خیابان حافظ', ST_GEOMFROMTEXT('LINESTRING(52.544 29.6165, 52.549 29.622, 52.5583 29.6256, 52.5627 29.6331)', 4326));

-- ---------------------------------------------------------------- metro and pilgrim walk
INSERT INTO METRO_LINES (ID, LINENUMBER, TITLE, COLOR, GEOMETRY) VALUES
    (1, 1, 'خط ۱: احسان - شهید دستغیب', '#E3001B', ST_GEOMFROMTEXT('LINESTRING(52.47 29.65, 52.518 29.629, 52.5195 29.6196, 52.529 29.6183, 52.544 29.6165, 52.56 29.609, 52.5898 29.5392)', 4326));

INSERT INTO METRO_STATIONS (ID, LINENUMBER, TITLE, GEOMETRY) VALUES
    (1, 1, 'احسان', ST_GEOMFROMTEXT('POINT(52.47 29.65)', 4326)),
    (2, 1, 'میدان ارم', ST_GEOMFROMTEXT('POINT(52.518 29.629)', 4326)),
    (3, 1, 'نمازی', ST_GEOMFROMTEXT('POINT(52.5195 29.6196)', 4326)),
    (4, 1, 'زند', ST_GEOMFROMTEXT('POINT(52.529 29.6183)', 4326)),
    (5, 1, 'شهدا', ST_GEOMFROMTEXT('POINT(52.544 29.6165)', 4326)),
    (6, 1, 'امام حسین', ST_GEOMFROMTEXT('POINT(52.56 29.609)', 4326)),
    (7, 1, 'شهید دستغیب', ST_GEOMFROMTEXT('POINT(52.5898 29.5392)', 4326));

INSERT INTO PLIGRIM_LINE (ID, LINENUMBER, TITLE, COLOR, GEOMETRY) VALUES
    (1, 0, 'مسیر پیاده زائران شاهچراغ', '#2E7D32', ST_GEOMFROMTEXT('LINESTRING(52.544 29.616, 52.5437 29.613, 52.5436 29.6102)', 4326));

INSERT INTO PLIGRIM_STATIONS (ID, LINENUMBER, TITLE, GEOMETRY) VALUES
    (1, 0, 'موکب میدان شهدا', ST_GEOMFROMTEXT('POINT(52.544 29.616)', 4326)),
    (2, 0, 'موکب خیابان احمدی', ST_GEOMFROMTEXT('POINT(52.5437 29.613)', 4326)),
    (3, 0, 'موکب حرم', ST_GEOMFROMTEXT('POINT(52.5436 29.6102)', 4326));

-- ---------------------------------------------------------------- to the map projection, indexes
-- Places to six decimals, as the app writes a place's position (PointStore, "%f").
UPDATE POINTS SET GEOMETRY = ST_SETSRID(ST_PRECISIONREDUCER(ST_TRANSFORM(GEOMETRY, 3857), 6), 3857);
UPDATE ROADS SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE TRAFFIC SET DATA1 = ST_TRANSFORM(DATA1, 3857);
UPDATE POLYGONS SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE BUS_LINES SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE BUS_STATIONS SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE TAXI SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE METRO_LINES SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE METRO_STATIONS SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE PLIGRIM_LINE SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);
UPDATE PLIGRIM_STATIONS SET GEOMETRY = ST_TRANSFORM(GEOMETRY, 3857);

CREATE SPATIAL INDEX POINTS_GEOMETRY ON POINTS(GEOMETRY);
CREATE SPATIAL INDEX ROADS_GEOMETRY ON ROADS(GEOMETRY);
CREATE SPATIAL INDEX BUS_STATIONS_GEOMETRY ON BUS_STATIONS(GEOMETRY);
CREATE INDEX POINTS_LAYER ON POINTS(LAYER_ID);
CREATE INDEX POINTS_SERVER ON POINTS(SERVER_ID);
CREATE INDEX POINTS_GROUP ON POINTS(`GROUP`);
CREATE INDEX METADATA_POINT ON METADATA(POINT_ID);
CREATE INDEX METADATA_DIC_LAYER ON METADATA_DIC(LAYER_ID);
CREATE INDEX STATION_LINE_LINE ON STATION_LINE(LINE_ID);
CREATE INDEX STATION_LINE_STATION ON STATION_LINE(STATION_ID);
CREATE INDEX TAXI_TID ON TAXI(TID);
