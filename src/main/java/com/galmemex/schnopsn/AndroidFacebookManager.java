/*
 * Wraps the Facebook SDK for one Android activity: login and logout with read permissions, Graph
 * API queries for the current user, friends, invitable friends and pending app requests, and the
 * game request and share dialogs. Every SDK callback here registers on the shared callbackManager,
 * so the hosting activity must pass its activity results to onActivityResult or none of them fire.
 * Results come back asynchronously and go to the FacebookListener set through setFacebookListener;
 * when no listener is set they are dropped. When a new non-null token becomes current, the token
 * tracker calls requestUser, which also refreshes inviteIds from the user's app requests.
 */
package com.galmemex.schnopsn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFacebookManager implements FacebookDelegate
{
    /**
     * Shared by the login, game request and share callbacks; they only receive results once
     * onActivityResult forwards them here.
     */
    private CallbackManager callbackManager;
    /**
     * Snapshot taken in the constructor and used only for the startup log; every other method
     * reads AccessToken.getCurrentAccessToken() instead.
     */
    private AccessToken accessToken;
    /**
     * Its change callback calls requestUser whenever a new non-null token becomes current, for
     * example after login completes.
     */
    private AccessTokenTracker accessTokenTracker;

    /**
     * Request ids from /me/apprequests, each cut at the first underscore and held without
     * duplicates; cleared on logout and handed out by reference from getFacebookInviteIds.
     */
    private final List<String> inviteIds = new ArrayList<>();

    private final Activity mainActivity;
    /**
     * Read permissions passed to the login flow; setPermissions only appends, so a name added
     * twice appears twice.
     */
    private final List<String> permissions = new ArrayList<>();

    /**
     * Target for all asynchronous results; null until setFacebookListener is called, and each
     * callback checks it and drops the result when it is null.
     */
    private FacebookListener list;
    /**
     * One instance reused for the logged-in user: requestUser parses into it each time and passes
     * this same object to the listener, and sendInvites sends its id as request data.
     */
    private final FacebookUser user;
    /**
     * Dialog used by doGameRequest; it stays null if its construction in the constructor throws.
     */
    GameRequestDialog requestDialog;
    /**
     * Callback of the dialog opened by the most recent sendInvites call.
     */
    SchnopsnFacebookInviteRequest req;

    public AndroidFacebookManager(Activity mainActivity)
    {
        this.mainActivity = mainActivity;
        user = new FacebookUser();

        callbackManager = CallbackManager.Factory.create();

        callbackManager = CallbackManager.Factory.create();

        // SDK setup failures here are logged so construction still finishes and the dialog and
        // permissions below are still set up.
        try {
            accessTokenTracker = new AccessTokenTracker()
            {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken accessToken1, AccessToken accessToken2)
                {
                    // The second argument is the new token; null means there is no current token,
                    // so nothing is fetched.
                    if (accessToken2 != null)
                    {
                        SchnopsnLog.v("Facebook profile tracker logged in");
                        requestUser();
                    }
                    else
                    {
                        SchnopsnLog.v("No current access token found!");
                    }
                }
            };

            accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                SchnopsnLog.v("FACEBOOK LOGGED IN");
            } else {
                SchnopsnLog.v("FACEBOOK NOT LOGGED IN");
            }
        } catch (Exception e) {
            SchnopsnLog.v("Unable to init accessTokenTracker!" + SchnopsnUtils.stackTraceToString(e));
        }

        // The login callback only logs; a successful login reaches the rest of the app through the
        // token tracker above, which calls requestUser.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                SchnopsnLog.i("Facebook SDK: User is logged in!");
                            }

                            @Override
                            public void onCancel() {
                                SchnopsnLog.i("Facebook SDK: Login Cancelled");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                SchnopsnLog.i("Facebook SDK: Login Error");
                            }
                        });
            }
        }).start();

        try {
            requestDialog = new GameRequestDialog(mainActivity);
            // Handles the outcome of the dialog shown by doGameRequest.
            requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    // A null result or request id is not reported onward at all.
                    if (result != null && result.getRequestId() != null) {
                        SchnopsnLog.v("GameRequestDialog: onSuccess, request id is " + result.getRequestId());
                        ArrayList<String> invites = new ArrayList<>();
                        invites.add(result.getRequestId());
                        // The single request id is passed on with the "facebook" tag and a flag
                        // that is true only when at least one recipient was chosen.
                        MessageManager.getInstance().sendFirebaseInvites(invites, "facebook", result.getRequestRecipients().size() > 0);

                        // Only a request that reached at least one recipient sets
                        // setEnableFbShareCred(false).
                        if (result.getRequestRecipients().size() > 0) {
                            SchnopsnSettingsData.getInstance().setEnableFbShareCred(false);
                            for (String s : result.getRequestRecipients()) {
                                SchnopsnLog.v("Recpipient:" + s);
                            }
                        }

                    }
                }

                @Override
                public void onCancel() {
                    SchnopsnLog.v("GameRequestDialog: onSuccess");
                }

                @Override
                public void onError(FacebookException error) {
                    SchnopsnLog.v("GameRequestDialog: onError");
                }
            });
        } catch (Exception e) {
            SchnopsnLog.v("Unable to init requestDialog!" + SchnopsnUtils.stackTraceToString(e));
        }
        setStandardPermissions();
    }

    /**
     * Shows a game request with translated title and message, filtered with APP_NON_USERS to
     * people who do not use the app yet; its outcome goes to the callback registered in the
     * constructor.
     */
    public void doGameRequest() {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(TranslationManager.translate("facebookInviteNewText"))
                .setTitle(TranslationManager.translate("facebookInviteNewTitle"))
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();
        requestDialog.show(content);
    }

    /**
     * Called once from the constructor, so later setPermissions calls add to these three names
     * rather than replace them.
     */
    private void setStandardPermissions()
    {

        setPermissions("email", "public_profile", "user_friends");
    }
    @Override
    public void setPermissions(String... permissions)
    {
        for (String permisson : permissions)
        {
            this.permissions.add(permisson);
        }
    }

    /**
     * Starts the SDK login flow only when no current token exists; the result goes through
     * onActivityResult into callbackManager, and the token tracker then calls requestUser.
     */
    @Override
    public void login()
    {
        if (!isLoggedIn())
        {
            LoginManager.getInstance().logInWithReadPermissions(mainActivity, permissions);
        }
        SchnopsnLog.i("Facebook SDK: Logged in");
    }

    /**
     * inviteIds is cleared even when no user was logged in.
     */
    @Override
    public void logout()
    {
        if (isLoggedIn())
        {
            LoginManager.getInstance().logOut();
        }
        inviteIds.clear();
        SchnopsnLog.i("Facebook SDK: Logged out");
    }

    /**
     * Starts the app request fetch first, which fills inviteIds on its own schedule, then asks /me
     * for the listed fields. When that completes, the shared user is parsed again and passed with
     * the current token string to the listener; a null response object is ignored.
     */
    @Override
    public void requestUser()
    {
        if (isLoggedIn())
        {
            appRequests();
            SchnopsnLog.i("Facebook SDK: User requested");
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response)
                        {
                            if (object != null)
                            {
                                SchnopsnLog.i(object.toString());
                                user.parseOtherJSON(object.toString());
                                SchnopsnLog.i("Facebook SDK: User Request Successful for " + user.getName());

                                if (list != null)
                                {
                                    // The callback runs later, so the token is read again and
                                    // nothing is sent if it became null meanwhile.
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        list.onUserReceived(user, AccessToken.getCurrentAccessToken().getToken());
                                    }
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // The fields parameter limits the response to these values, with the picture sized 256
            // by 256.
            parameters.putString("fields", "id,name,email,gender,birthday,picture.width(256).height(256)");
            request.setParameters(parameters);
            request.executeAsync();
        }
        else
        {
            SchnopsnLog.i("Facebook SDK: User Request Failed - User has to login first");
        }
    }

    /**
     * Fetches every page of /me/friends and hands the listener one combined list of FacebookUser
     * objects. A JSONException on any page drops the whole result and the listener gets nothing;
     * when logged out only a log line is written.
     */
    @Override
    public void requestUserFriends()
    {
        if (isLoggedIn())
        {
            SchnopsnLog.i("Facebook SDK: User friends requested");

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender,birthday,picture.width(256).height(256)");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    parameters,
                    HttpMethod.GET);

            // The new JSONArray collects one JSON body per page until the last page arrives.
            getPagedGraphRequest(request, new JSONArray(), new callbackListener()
            {
                @Override
                public void onPagedGraphResponseArrived(JSONArray graphResponses)
                {
                    try
                    {
                        List<FacebookUser> friends = new ArrayList<>();
                        for (int k = 0; k < graphResponses.length(); k++)
                        {
                            // Each element is one page body whose "data" array holds that page's
                            // entries; two pages of 25 and 3 entries give a list of 28 friends.
                            JSONArray jsonArray = (JSONArray)(graphResponses.getJSONObject(k).get("data"));
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject object = jsonArray.getJSONObject(i);
                                FacebookUser user = new FacebookUser();
                                user.parseOtherJSON(object.toString());
                                friends.add(user);
                            }
                        }
                        SchnopsnLog.i("User friends request successful!");
                        if (list != null)
                            list.onUserFriendsReceived(friends);

                    }
                    catch (JSONException e)
                    {
                        SchnopsnLog.i("Facebook SDK: Error while getting User Friends!");
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            SchnopsnLog.i("Facebook SDK: User Friend Request Failed - User has to login first");
        }
    }

    /**
     * Fetches every page of /me/apprequests and adds each trimmed request id to inviteIds when not
     * already present. The list is never cleared here, so ids from earlier calls stay until
     * logout.
     */
    public void appRequests() {
        if (isLoggedIn()) {
            SchnopsnLog.i("Facebook SDK: Getting App Requests");

            Bundle parameters = new Bundle();
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/apprequests",
                    parameters,
                    HttpMethod.GET);

            getPagedGraphRequest(request, new JSONArray(), new callbackListener() {
                @Override
                public void onPagedGraphResponseArrived(JSONArray graphResponses) {
                    try {
                        SchnopsnLog.v("App Requests received "+graphResponses.toString());
                        for (int k = 0; k < graphResponses.length(); k++) {
                            JSONArray jsonArray = graphResponses.getJSONObject(k).getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String id = jsonArray.getJSONObject(i).getString("id");
                                SchnopsnLog.v("APPREQUEST:" + id);
                                // keep only the part before the first underscore
                                int pos = id.indexOf("_");
                                // An id such as "123_456" becomes "123"; an id with no underscore,
                                // or one starting with an underscore, is kept whole because pos is
                                // not above 0.
                                if (pos > 0) {
                                    id = id.substring(0, pos);
                                }
                                SchnopsnLog.v("REQUESTID:" + id);
                                // The contains check collapses duplicates across pages and across
                                // repeated calls.
                                if (!inviteIds.contains(id)) inviteIds.add(id);
                            }
                        }

                    } catch (JSONException e) {
                        SchnopsnLog.i("Facebook SDK: Error while getting appRequests");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same paging and parsing as requestUserFriends but for /me/invitable_friends, delivered to
     * onInvitableFriendsReceived; nothing at all happens when logged out.
     */
    @Override
    public void requestInvitableFriends()
    {
        if (isLoggedIn())
        {
            SchnopsnLog.i("Facebook SDK: Invitable User friends requested");

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender,birthday,picture.width(256).height(256)");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/invitable_friends",
                    parameters,
                    HttpMethod.GET);

            getPagedGraphRequest(request, new JSONArray(), new callbackListener()
            {
                @Override
                public void onPagedGraphResponseArrived(JSONArray graphResponses)
                {
                    try
                    {
                        List<FacebookUser> friends = new ArrayList<>();
                        for (int k = 0; k < graphResponses.length(); k++)
                        {
                            JSONArray jsonArray = (JSONArray)(graphResponses.getJSONObject(k).get("data"));
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject object = jsonArray.getJSONObject(i);
                                FacebookUser user = new FacebookUser();
                                user.parseOtherJSON(object.toString());

                                friends.add(user);
                            }
                        }
                        SchnopsnLog.i("Invitable friends request successful!");
                        if (list != null) list.onInvitableFriendsReceived(friends);

                    }
                    catch (JSONException e)
                    {
                        SchnopsnLog.i("Facebook SDK: Error while getting Invitable Friends!");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // collects the responses of all result pages before handing them to the listener
    private void getPagedGraphRequest(final GraphRequest request, final JSONArray graphResponses, final callbackListener listener)
    {

        // Pages are fetched one after another: each completed page starts the request for the
        // next, and only the last page calls the listener, once, with all pages in the order they
        // arrived.
        request.setCallback(new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                // The page body is stored before the check so the last page is included in what
                // the listener receives.
                graphResponses.put(response.getJSONObject());
                if (next == null)
                {
                    listener.onPagedGraphResponseArrived(graphResponses);
                }
                else
                {
                    getPagedGraphRequest(next, graphResponses, listener);
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Opens a game request addressed to the given ids, with a new dialog and a new
     * SchnopsnFacebookInviteRequest on the shared callbackManager each call; does nothing when
     * logged out. The interface names these parameters message and info, while here the second is
     * used as the title and the third as the message.
     */
    @Override
    public void sendInvites(List<String> ids, String title, String message)
    {
        if (isLoggedIn())
        {
            GameRequestContent.Builder builder = new GameRequestContent.Builder();

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setRecipients(ids);
            // The id comes from the shared user, so it is whatever the last requestUser call
            // parsed.
            builder.setData(user.getId());

            GameRequestDialog dialog = new GameRequestDialog(mainActivity);
            req = new SchnopsnFacebookInviteRequest();
            dialog.registerCallback(callbackManager, req);
            dialog.show(builder.build());
        }
    }

    @Override
    public FacebookUser getUser()
    {
        return user;
    }

    /**
     * Builds a games.victory Open Graph object with description as its title, url as its image and
     * message as its description, wraps it in a games.celebrate action and shows the share dialog
     * in web mode; the share callback only logs.
     */
    @Override
    public void shareAchievement(String url, String message, String description) {
        SchnopsnLog.i("shareAchievement Android");
        ShareOpenGraphObject victory = new ShareOpenGraphObject.Builder()
                .putString("og:type", "games.victory")
                .putString("og:title", description)
                .putString("og:image", url)
                .putString("og:description", message)
                .build();
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("games.celebrate")
                .putObject("games:victory", victory)
                .putString("og:title", "Test")
                .build();
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("games:victory")
                .setAction(action)
                .build();
        ShareDialog shareDialog = new ShareDialog(mainActivity);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                SchnopsnLog.i("sharedialog onSuccess");
            }

            @Override
            public void onCancel() {
                SchnopsnLog.i("sharedialog onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                SchnopsnLog.i("sharedialog exception: "+error.getMessage());
            }
        });
        shareDialog.show(content, ShareDialog.Mode.WEB);
    }

    /**
     * True whenever the SDK holds a current token; expiry is not checked here.
     */
    @Override
    public boolean isLoggedIn()
    {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Uses a substring match, so a requested name matches any granted permission that contains it.
     * Call only while isLoggedIn() is true, since it reads the permissions of the current token
     * directly.
     */
    @Override
    public boolean isPermissionGranted(String permission)
    {
        for (String extraPermission : AccessToken.getCurrentAccessToken().getPermissions())
        {
            if (extraPermission.contains(permission))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called from the activity's own onActivityResult; without it the login, game request
     * and share callbacks never run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SchnopsnLog.v("Facebook Manager on Activitiy Result");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setFacebookListener(FacebookListener l)
    {
        list = l;
    }

    /**
     * Returns the live list, so the caller sees later updates and any change the caller makes
     * affects this manager.
     */
    @Override
    public List<String> getFacebookInviteIds() {
        return inviteIds;
    }

    /**
     * Receives the array of all page bodies collected by getPagedGraphRequest.
     */
    private interface callbackListener
    {
        void onPagedGraphResponseArrived(JSONArray graphResponses);
    }

    /**
     * Callback for dialogs opened by sendInvites: a sent request's id goes to the listener's
     * onFriendsInvited, while cancel, error and a missing id are only logged.
     */
    private class SchnopsnFacebookInviteRequest implements FacebookCallback<GameRequestDialog.Result> {
        public SchnopsnFacebookInviteRequest() {
        }

        @Override public void onSuccess(GameRequestDialog.Result result) {
            SchnopsnLog.v("InviteFriends: request success");
            String requestId = result.getRequestId();
            if(requestId != null) {
                SchnopsnLog.v("InviteFriends: request sent, requestid="+requestId);
                if (list != null) list.onFriendsInvited(requestId);

            } else {
                SchnopsnLog.v("InviteFriends: request id is null");
            }
        }

        @Override public void onCancel() {
            SchnopsnLog.v("InviteFriends: request cancelled");
        }

        @Override public void onError(FacebookException error) {
            SchnopsnLog.v("InviteFriends: request error: "+error.getLocalizedMessage());
        }
    }
}
