/*
 * Holds one map layer's name, kind, description, ordering index and enabled flag, all set once by
 * the constructor.
 */
package org.zenvevex.neshan.map.layers2;

public class MapLayer {

    private final String name;
    private final LayerType type;
    private final String description;
    /**
     * The only non-final field, but setIndex is private and called only from the constructor, so
     * the index is fixed after construction as well.
     */
    private int index;
    private final boolean enabled;

    public MapLayer(String name, LayerType type, String description, int index, boolean enabled) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.enabled = enabled;
        setIndex(index);
    }

    public String getName() {
        return name;
    }

    public LayerType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
