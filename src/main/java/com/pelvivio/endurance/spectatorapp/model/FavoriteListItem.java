package com.pelvivio.endurance.spectatorapp.model;

/**
 * One row of the favourite and friend lists. It is turned into a map with Gson, so the field
 * names are the row keys; entity keeps the raw ParticipantEntity or FriendEntity.
 */
public class FavoriteListItem {
    private String id;
    private String avatar;
    private String name;
    private String desc;
    private String action;
    private String status;
    private boolean isChecked;
    private boolean isUnread;
    private Object entity;

    /**
     * Keyed by the participant id; desc starts as the bib number.
     */
    public FavoriteListItem(Participant participant) {
        id = participant.getParticipantId();
        avatar = participant.getAvatar();
        name = participant.getName();
        desc = participant.getBibNumber();
        action = participant.getAction();
        status = participant.getStatus();
        entity = participant.getParticipantEntity();
    }

    /**
     * Keyed by the friend's user id, which the friend finder calls take.
     */
    public FavoriteListItem(Friend friend) {
        id = friend.getUserId();
        avatar = friend.getAvatar();
        name = friend.getName();
        action = friend.getAction();
        status = friend.getStatus();
        entity = friend.getFriendEntity();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
