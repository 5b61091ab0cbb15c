/*
 * Callback contract through which FacebookManager reports logon and friend-list progress as int
 * codes. The constants are the codes it passes to actionReceived.
 */
package com.galmemex.schnopsn.utility.facebook;

public interface IFacebookActionReceiver {

    public static final int USER_GOTTEN = 10;
    public static final int FRIENDS_GOTTEN = 20;
    public static final int INVITABLE_GOTTEN = 30;
    public static final int FILTERED_FRIENDS_GOTTEN = 40;
    public static final int USER_EXISTS = 50;
    public static final int USER_DOESNOTEXIST = 60;
    public static final int LOGON_CANCELLED = 70;

    /**
     * FacebookManager calls this through postRunnable, so it runs on the libGDX render thread.
     */
    public void actionReceived(int action);

}
