/*
 * Holds the tournament detail reply exactly as Gson writes it: each field is set only from the key
 * of the same name, and the class offers getters and no setters. A key that the reply leaves out
 * keeps the Java default, 0 or false for primitives and null for the boxed numbers, strings and
 * the list.
 */
package com.galmemex.schnopsn.communication.data;

import java.util.List;

/**
 * Details of a tournament (general rank reply, rankingtype "tournamentdetail"), filled by Gson:
 * the JSON keys are the field names. MessageReceiver keeps one per tournament mode.
 */
public class XMPPTournamentDetail {
    /**
     * Boxed, so a reply without mode gives null rather than 0; unboxing it without a check throws
     * NullPointerException.
     */
    private Long mode;
    private long tournamentid;
    private boolean allowInvites;
    /**
     * Null when the reply has no ranks key; an empty JSON array gives an empty list.
     */
    private List<XMPPDetailRank> ranks;
    private String bigtext;
    private String smalltext;
    private long imageWidth;
    private long imageHeight;
    private String descriptionImageURL;
    private String fromString;
    /**
     * Boxed like mode, so null means the key was absent; maxMatches below is kept as text.
     */
    private Integer maxParticipants;
    private String maxMatches;
    private String code;

    public Long getMode() {
        return mode;
    }

    public long getTournamentid() {
        return tournamentid;
    }

    public boolean isAllowInvites() {
        return allowInvites;
    }

    public List<XMPPDetailRank> getRanks() {
        return ranks;
    }

    public String getBigtext() {
        return bigtext;
    }

    public String getSmalltext() {
        return smalltext;
    }

    public long getImageWidth() {
        return imageWidth;
    }

    public long getImageHeight() {
        return imageHeight;
    }

    public String getDescriptionImageURL() {
        return descriptionImageURL;
    }

    public String getFromString() {
        return fromString;
    }

    public Integer getMaxParticipants() {
        return maxParticipants;
    }

    public String getMaxMatches() {
        return maxMatches;
    }

    public String getCode() {
        return code;
    }
}
