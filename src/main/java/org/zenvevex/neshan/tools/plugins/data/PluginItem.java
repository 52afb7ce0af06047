package org.zenvevex.neshan.tools.plugins.data;

import java.io.Serializable;

public class PluginItem implements Serializable {

    /**
     * Unlike id, which stays null until assigned, this Integer starts at 0, so toString can always
     * format it with %d.
     */
    public Integer currentfileVersion = 0; // current file version
    public Integer id; // plugin id
    public int fileVersion; // file version
    public int kind; // plugin kind
    public String name; // plugin name
    public String description; // plugin description
    public String fileName; // plugin file name
    public int minVersionCode; // app min version code supported
    public int maxVersionCode; // app max version code supported
    public String minVersionName; // app min version name supported
    public String maxVersionName; // app max version name supported
    public PluginStatus status; // plugin current status
    public int progress = 0 ;

    /**
     * A new item starts NotActive, with progress 0 and currentfileVersion 0.
     */
    public PluginItem() {
        status = PluginStatus.NotActive;
    }

    @Override
    public String toString() {
        return String.format("%s - status: %s - progress: %d - currentfileVersion: %d ",name,status,progress,currentfileVersion);
    }

    public enum PluginStatus {
        NotActive, Downloading, Active
    }
}
