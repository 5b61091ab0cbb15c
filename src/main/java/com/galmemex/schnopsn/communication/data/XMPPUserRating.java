/*
 * Reads one rating from JSON in the public constructor and splits its timestamp into separate date
 * and time strings. The protected no-argument constructor and the protected fields let a subclass
 * fill a rating in another way.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

/**
 * A rating one user gave another: stars (rating), comment and when. JSON keys: id, ratedBy (user
 * object), rating, comment, timestamp (ms).
 */
public class XMPPUserRating {
    protected XMPPUser ratedBy;
    protected int id;
    protected int rating;
    protected String comment;
    protected String date;
    protected String time;

    protected XMPPUserRating() {
    }

    public XMPPUserRating(JSONObject jo) {
        id = jo.optInt("id");
        JSONObject jr = jo.optJSONObject("ratedBy");
        // A missing ratedBy gives an empty XMPPUser rather than null, so JSON-built ratings never
        // return null from getRatedBy().
        ratedBy = jr != null ? new XMPPUser(jr) : new XMPPUser();
        rating = jo.optInt("rating");
        comment = jo.optString("comment");
        // A missing timestamp reads as 0, so date and time then show the 0 ms instant.
        Date when = new Date(jo.optLong("timestamp"));
        date = SchnopsnUtils.convertDateWithFormat(when, "dd.MM.yyyy");
        time = SchnopsnUtils.convertDateWithFormat(when, "HH:mm");
    }

    public XMPPUser getRatedBy() {
        return ratedBy;
    }

    public int getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
