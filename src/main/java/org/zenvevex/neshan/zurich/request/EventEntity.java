/*
 * Describes a map event: its kind, title, description, end time, shape, zoom range and a style
 * string. EventType binds each kind to a display title and three separate style strings, one for
 * points, one for lines and one for polygons. ZoomLevel binds a level to a minimum and a maximum
 * zoom. End time and shape are kept as raw text and parsed only when their getters run, so a
 * malformed value surfaces as an exception from the getter, never from the setter.
 */
package org.zenvevex.neshan.zurich.request;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventEntity {

    /**
     * Each constant carries a title and one style string per geometry kind, and callers choose the
     * string that matches the shape they draw. The four Spacial constants pass an empty title.
     * CustomType passes empty strings for all four values, so code that renders from these getters
     * must cope with empty text.
     */
    public enum EventType {
        RoadOpening("افتتاح مسیر", "point-file: url('//assets/icons/event_construction.png'); point-size:22;", "line-fill:#EF6C00; line-cap:round; line-width:4; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),
        ConstructionOperations("عملیات ساختمانی", "point-file: url('//assets/icons/event_construction.png'); point-size:22;", "line-fill:#EF6C00; line-cap:round; line-width:4; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),
        RoadBuildingOperations("عملیات راه\u200cسازی", "point-file: url('//assets/icons/event_construction.png'); point-size:22;", "line-fill:#FB8C00; line-cap:round; line-width:4; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FB8C00; polygon-opacity:0.3;"),
        DrillingOperations("عملیات حفاری", "point-file: url('//assets/icons/event_construction.png'); point-size:22;", "line-fill:#FFA726; line-cap:round; line-width:4; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FFA726; polygon-opacity:0.3;"),
        WayBlocked("مسیر مسدود است", "point-file: url('//assets/icons/event_blocked.png'); point-size:20;", "line-fill:#666666; line-cap:round; line-width:4; line-dasharray:4,2;", "polygon-fill:#666666; polygon-opacity:0.3;"),
        Warning("هشدار", "point-file: url('//assets/icons/event_alert.png'); point-size:18;", "line-fill:#FF3D00; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF3D00; polygon-opacity:0.3;"),
        ReligiousBoards("مسیر هیئت\u200cهای مذهبی ", "point-file: url('//assets/icons/event_blocked.png'); point-size:18;", "line-fill:#263238; line-cap:round; line-width:4; line-dasharray:4,2;", "polygon-fill:#263238; polygon-opacity:0.3;"),
        Parade("مسیر راهپیمایی", "point-file: url('//assets/icons/event_blocked.png'); point-size:18;", "line-fill:#8E24AA; line-cap:round; line-width:4; line-dasharray:4,2;", "polygon-fill:#8E24AA; polygon-opacity:0.3;"),
        Accident("حادثه", "point-file: url('//assets/icons/event_alert.png'); point-size:18;", "line-fill:#F4511E; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#F4511E; polygon-opacity:0.3;"),
        SpacialEventGreen("", "point-file: url('//assets/icons/event_spacial_green.png'); point-size:18;", "line-fill:#00FF00; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#00FF00; polygon-opacity:0.3;"),
        SpacialEventRed("", "point-file: url('//assets/icons/event_spacial_red.png'); point-size:18;", "line-fill:#FF003B; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF003B; polygon-opacity:0.3;"),
        SpacialEventPurple("", "point-file: url('//assets/icons/event_spacial_purple.png'); point-size:18;", "line-fill:#FF0090; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF0090; polygon-opacity:0.3;"),
        SpacialEventOrange("", "point-file: url('//assets/icons/event_spacial_orange.png'); point-size:18;", "line-fill:#FFB400; line-cap:round; line-width:4; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FFB400; polygon-opacity:0.3;"),
        CustomType("", "", "", "")
        ;

        private String title;
        private String pointStyle;
        private String lineStyle;
        private String polygonStyle;

        EventType(String title, String pointStyle, String lineStyle, String polygonStyle){
            this.title = title;
            this.pointStyle = pointStyle;
            this.lineStyle = lineStyle;
            this.polygonStyle = polygonStyle;
        }

        public String getTitle() {
            return this.title;
        }
        public String getPointStyle() {
            return this.pointStyle;
        }
        public String getLineStyle() {
            return this.lineStyle;
        }
        public String getPolygonStyle() {
            return this.polygonStyle;
        }
    }

    /**
     * Levels differ only in where they start showing: Level1 from zoom 11, Level3 from 16, and all
     * three stop at 20.
     */
    public enum ZoomLevel {
        /**
         * The zooms an event of the level is shown at: Level2 from 12.5 to 20.
         */
        Level1(11, 20), Level2(12.5f, 20), Level3(16, 20);

        private float maxZoom;
        private float minZoom;

        /**
         * Arguments come minimum first and maximum second, the reverse of the field order above;
         * Level1(11, 20) gives minZoom 11 and maxZoom 20.
         */
        ZoomLevel(float minZoom, float maxZoom) {
            this.maxZoom = maxZoom;
            this.minZoom = minZoom;
        }

        public float getMaxZoom() {
            return maxZoom;
        }
        public float getMinZoom() {
            return minZoom;
        }
    }

    /**
     * type and zoomLevel hold enum constants, while style is a per-event string kept apart from
     * the style strings of the type.
     */
    private EventType type;
    private String title;
    private String description;
    /**
     * Kept as text in the pattern getEndDate expects; the setter stores any string unchecked.
     */
    private String endDate;
    /**
     * Well-Known Text, turned into a geometry only by getShape.
     */
    private String shape;
    private ZoomLevel zoomLevel;
    private String style;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    /**
     * The ParseException declared here is the java.text one, thrown when the stored text does not
     * match the pattern.
     */
    public Date getEndDate() throws ParseException {

        // 'Z' is matched as a literal letter, not as a zone, so the formatter is set to read the
        // time in UTC. A null endDate makes parse throw NullPointerException. A new
        // formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(endDate);
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public ZoomLevel getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(ZoomLevel zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    /**
     * A new WKTReader parses the stored text on each call, so each call returns a newly built
     * geometry. Malformed text throws the JTS ParseException, a different type from the one
     * getEndDate throws.
     */
    public Geometry getShape() throws com.vividsolutions.jts.io.ParseException {

        WKTReader wktReader = new WKTReader();
        return wktReader.read(shape);
    }
}
