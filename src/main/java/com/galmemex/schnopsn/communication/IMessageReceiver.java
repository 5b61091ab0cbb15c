/*
 * Declares one callback for each kind of non-game server reply or push. Most methods receive
 * values already taken out of the message, either as data objects such as XMPPUser, HouseAd or
 * XMPPTournament or as plain strings and numbers, so an implementer does not parse JSON for them.
 * The five team and season callbacks are the exception and receive the raw payload. Failures
 * arrive as ordinary calls that carry a reason or code, not as exceptions.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What MessageManager hands parsed server messages to (the non-game ones).
 */
public interface IMessageReceiver {
    void triggerAskTrack();

    void triggerLogonText(String text);

    void houseAdUrlReceived(String url);

    void houseAdReceived(HouseAd ad);

    void receivedMatchStatus(int expectedWait, int tournStatus, String gameCode, String matchType);

    void receivedMatchMessage(String matchmsg);

    /**
     * uniqueLogonBonus and dataCredits are boxed Long values, so an implementation has to allow
     * for null.
     */
    void XMPPloginConfirmed(XMPPUser myUser, Long uniqueLogonBonus, Long dataCredits);

    void infoUrlReceived(String infoURL, String infoURLTag);

    void usersOnline(List<XMPPUser> users);

    void friendsList(List<XMPPUser> friends, List<XMPPUser> ignores);

    void usersOffline(List<XMPPUser> users);

    void conversationList(List<UserConversation> conversations, int unread);

    void connectionErrorResolved();

    void autoOpen(UserConversationMessage msg);

    void singleConversationList(Long forUser, List<UserConversationMessage> messages);

    void tournamentsList(List<XMPPTournament> tournaments);

    /**
     * One call carries two lists, the ranking of the given type and the friends ranking, with the
     * player's own rank and score beside them.
     */
    void rankingList(ArrayList<XMPPRanking> rankings, String type, long myRank, long myscore, ArrayList<XMPPRanking> friendsRanking);

    void creditHistoryList(ArrayList<XMPPCreditHistoryEntry> history);

    void teamChat(JSONObject payload);

    void teamlist(JSONObject payload);

    /**
     * The payload arrives unparsed, and Team(JSONObject) can read it whether the team object sits
     * under "team" or is the payload itself.
     */
    void team(JSONObject payload);

    void seasonGames(JSONObject payload);

    void season(JSONObject payload);

    void chatHistoryList(ArrayList<XMPPChatMessage> history);

    void userChallenged(XMPPUser user, boolean revanche, long stake);

    /**
     * responseTo names the request that failed, and the three values match the fields of
     * SchnopsnError.
     */
    void errorReceieved(String responseTo, int code, String message);

    void sendError();

    void XMPPError();

    void quickLogonOK();

    void quickLoggedOn(XMPPUser user);

    void mailChecked(String status, long uid, XMPPUser existingUser);

    void passwordChecked(String status, String localref);

    void facebookChecked(boolean userExists, String localid, XMPPUser user);

    /**
     * stake and tournament are primitive longs, so a value always arrives and neither can be null.
     */
    void startGame(String cardback, long stake, long tournament);

    void eloChange(XMPPUser user, long newElo, long delta);

    /**
     * Unlike eloChange, which gets both newElo and delta, this call carries only the delta and its
     * reason, so the implementer has to work out any new balance.
     */
    void creditChange(XMPPUser user, long delta, String reason, EmojiInventory emoji);

    void matchingFailed(String reason);

    void matchingCancelled();

    void receivedMatchCancel();

    void usermessageDeleted(boolean ok);

    void usermessageSent(boolean ok);

    void usermessageUrl(String url);

    void refreshInbox(Long user);

    void responseFriendInvitationMessage(boolean accepted, XMPPUser friend);

    void responseFriendRemove(XMPPUser friend);

    void refreshUserDetails(XMPPUser user);

    void gotoTournament(long id);

    void joinedTournamentWithId(long id);

    void joinTournamentError(String reason);

    void userDeleted();

    void consentRequest(String title, String text, String link, String linkText);

    void createdTournament(long id, String code);

    void showBummerlResult(XMPPBummerlResult result);

    void specialOfferReceived(XMPPOffer offer);

    void facebookDialogReceived();

    void dataCreditsDialogReceived();

    void ratemeReceived();

    void nameAskReceived();

    void confirmNothingSpecial();

    void archievementReceived(XMPPArchievement archievement);

    void triggerFBSearch();
}
