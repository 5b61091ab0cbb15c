/*
 * Builds an XMPPUserRating either blank for a given rater (id and rating 0; empty comment, date
 * and time) or as a field-by-field copy of another rating.
 */
package com.galmemex.schnopsn.communication.data;

public class XMPPMyUserRating extends XMPPUserRating {

    public XMPPMyUserRating(XMPPUser ratedBy) {
        this.ratedBy = ratedBy;
        this.id = 0;
        this.rating = 0;
        this.comment = "";
        this.date = "";
        this.time = "";
    }

    public XMPPMyUserRating(XMPPUserRating rating) {
        this.ratedBy = rating.getRatedBy();
        this.id = rating.getId();
        this.rating = rating.getRating();
        this.comment = rating.getComment();
        this.date = rating.getDate();
        this.time = rating.getTime();
    }
}
