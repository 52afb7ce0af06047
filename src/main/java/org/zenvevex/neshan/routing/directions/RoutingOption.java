package org.zenvevex.neshan.routing.directions;

/**
 * One routing type offered on the routing screen, as resource ids: its icons, colour, title, the
 * arrays of its option texts and their defaults, and the bool that says whether the options are
 * check boxes (true) or radio buttons (false).
 */
public class RoutingOption {
    private final int iconResId;
    private final int itemIconResId;
    private final int colorResId;
    private final int titleResId;
    private final int optionsResId;
    private final int defaultsResId;
    private final RoutingUtils.RoutingType type;
    private final int checkableResId;

    /**
     * offlineAvailable is true for the types that can also be routed offline (car and bus); no
     * caller reads it back, so it is not kept.
     */
    public RoutingOption(int iconResId, int itemIconResId, int colorResId, int titleResId,
                         int optionsResId, int defaultsResId, RoutingUtils.RoutingType type,
                         int checkableResId, boolean offlineAvailable) {
        this.iconResId = iconResId;
        this.itemIconResId = itemIconResId;
        this.colorResId = colorResId;
        this.titleResId = titleResId;
        this.optionsResId = optionsResId;
        this.defaultsResId = defaultsResId;
        this.type = type;
        this.checkableResId = checkableResId;
    }

    /**
     * The small (18 dp) icon, shown on the type button and in the title.
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * The large (24 dp) icon, shown in the list of types.
     */
    public int getItemIconResId() {
        return itemIconResId;
    }

    public int getColorResId() {
        return colorResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /**
     * A string array of option texts; its length and order match the defaults array.
     */
    public int getOptionsResId() {
        return optionsResId;
    }

    public int getDefaultsResId() {
        return defaultsResId;
    }

    public RoutingUtils.RoutingType getType() {
        return type;
    }

    /**
     * A bool resource: true shows the options as check boxes, false as radio buttons.
     */
    public int getCheckableResId() {
        return checkableResId;
    }
}
