/*
 * Holds one selectable content type for a list: a display name, whether it is checked, and its
 * LiveInfo.ContentType. The type stays Conference unless setType is called, and name and checked
 * start empty and false unless a constructor sets them. Serializable lets the item be written with
 * Java serialization.
 */
package com.torlatec.webrtcclient.conference.model;

import com.torlatec.webrtcclient.conference.LiveInfo;

import java.io.Serializable;

public class LiveTypeItem implements Serializable {
    private String name = "";
    private boolean checked = false;
    private LiveInfo.ContentType type = LiveInfo.ContentType.Conference;

    public LiveTypeItem(String name) {
        this.name = name;
    }

    public LiveTypeItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public LiveInfo.ContentType getType() {
        return type;
    }

    public void setType(LiveInfo.ContentType type) {
        this.type = type;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }
}
