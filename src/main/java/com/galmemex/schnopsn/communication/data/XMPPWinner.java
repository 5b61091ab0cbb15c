/*
 * Mutable holder for a winner entry, with the same fields and accessors as XMPPRank. It is
 * declared separately rather than derived from it, so the two types are not interchangeable. Unset
 * fields stay null, and extra properties go into a per-instance map.
 */
package com.galmemex.schnopsn.communication.data;

import java.util.HashMap;
import java.util.Map;

public class XMPPWinner {

    private String profileUrl;
    /**
     * Boxed Long fields start as null until set, so unboxing an unset value into a long throws
     * NullPointerException.
     */
    private Long bummerlsPlayed;
    private Long wonschneider;
    private Long score;
    private Long scoreplus;
    private Long scoreminus;
    private Long bummerlsWon;
    private Long elo;
    private Long rank;
    private String name;
    private Long lostschneider;
    private Long userSchnopsn;
    private Long tusid;
    private String platformUrl;
    /**
     * Created with each instance, so getAdditionalProperties never returns null.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public Long getBummerlsPlayed() {
        return bummerlsPlayed;
    }

    public void setBummerlsPlayed(Long bummerlsPlayed) {
        this.bummerlsPlayed = bummerlsPlayed;
    }

    public Long getWonschneider() {
        return wonschneider;
    }

    public void setWonschneider(Long wonschneider) {
        this.wonschneider = wonschneider;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public Long getScoreplus() {
        return scoreplus;
    }

    public void setScoreplus(Long scoreplus) {
        this.scoreplus = scoreplus;
    }

    public Long getScoreminus() {
        return scoreminus;
    }

    public void setScoreminus(Long scoreminus) {
        this.scoreminus = scoreminus;
    }

    public Long getBummerlsWon() {
        return bummerlsWon;
    }

    public void setBummerlsWon(Long bummerlsWon) {
        this.bummerlsWon = bummerlsWon;
    }

    public Long getElo() {
        return elo;
    }

    public void setElo(Long elo) {
        this.elo = elo;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getLostschneider() {
        return lostschneider;
    }

    public void setLostschneider(Long lostschneider) {
        this.lostschneider = lostschneider;
    }

    public Long getUserSchnopsn() {
        return userSchnopsn;
    }

    public void setUserSchnopsn(Long userSchnopsn) {
        this.userSchnopsn = userSchnopsn;
    }

    public Long getTusid() {
        return tusid;
    }

    public void setTusid(Long tusid) {
        this.tusid = tusid;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * put replaces any earlier value stored under the same name.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
