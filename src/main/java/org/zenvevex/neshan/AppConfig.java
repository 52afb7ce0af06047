package org.zenvevex.neshan;

import org.zenvevex.neshan.tools.SourceType;
import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;

/**
 * Build settings of the app. The server base URLs are fields rather than constants, so a start or
 * a test can point them at another server.
 */
public class AppConfig {

    /**
     * Which navigator the routing screen's navigate button opens: the app's own turn-by-turn
     * screen.
     */
    public static final SourceType NAV = SourceType.internal;

    /**
     * The same API over https, which the traffic layer asks for its colours.
     */
    public static String apiSecureUrl = "https://api.example/";

    /**
     * Base of the point and road service (comments, photos, error reports, events).
     */
    public static String pointsUrl = "http://points.example/api/";

    /**
     * Base of the where-is service.
     */
    public static String locateUrl = "http://locate.example/";

    /**
     * Base of the speech service that voices the navigator's prompts.
     */
    public static String ttsUrl = "http://tts.example/";

    /**
     * Base of the place photos.
     */
    public static String mediaUrl = "http://media.example/";

    /**
     * Base of the app's update files (flavour/version.json and the APK it names).
     */
    public static String updateUrl = "http://update.mapservice.example/";

    /**
     * The sign-in portal, without a trailing "/".
     */
    public static String portalUrl = "https://portal.example";

    /**
     * Where an opened push notification is reported; the notification id follows.
     */
    public static String oneSignalUrl = "https://onesignal.com/api/v1/notifications/";

    /**
     * Host of the plugin files, as the file names in the plugins.json asset begin.
     */
    public static String pluginUrl = "http://plugins.example/";

    /**
     * Base of the API's module/method calls (ApiClient) and of the panorama data the panorama
     * screen asks for; it ends in "/".
     */
    public static String apiBaseUrl = "http://api.example/";

    /**
     * Base of the panorama lookup of a long-pressed spot, the same service as apiBaseUrl. Null
     * turns the lookup off, as in this build: panorama layers are defined only for other cities.
     */
    public static String panoramaServer = null;

    /**
     * The city's extent, in map projection (EPSG:3857). The map can't be panned past it, and
     * locations and positions outside it are not used.
     */
    public static class MapBounds2 {
        // About 52.25..52.85 E and 29.40..29.85 N: the city and its outskirts.
        private static final MapBounds BOUNDS = new MapBounds(
                new MapPos(5816443.4, 3426656.3),
                new MapPos(5883235.1, 3484283.3));

        public static MapBounds getBounds() {
            return BOUNDS;
        }
    }
}
