/*
 * Describes a selectable room for a list, with a name, a selection flag, an id and whether it
 * already existed or was added.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

public class ConferenceRoom implements Serializable {
    public enum RoomState {rtExisted, rtAdded}
    private String name = "";
    private boolean selected = false;
    private String roomId = "";
    private RoomState state = RoomState.rtExisted;

    /**
     * Keeps all defaults: empty name and id, not selected, rtExisted.
     */
    public ConferenceRoom() {

    }

    /**
     * Leaves roomId empty and state at rtExisted.
     */
    public ConferenceRoom(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    /**
     * setState and setRoomState write the same field with the same effect.
     */
    public void setState(RoomState value) {
        this.state = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void setRoomId(String value) {
        this.roomId = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getRoomId() {
        return roomId;
    }

    public RoomState getState() {
        return state;
    }

    /**
     * The room id, the same value as roomId.
     */
    public String getId() {
        return roomId;
    }

    /**
     * Writes roomId, the same as setRoomId.
     */
    public void setId(String value) {
        this.roomId = value;
    }

    public void setRoomState(RoomState value) {
        this.state = value;
    }
}
