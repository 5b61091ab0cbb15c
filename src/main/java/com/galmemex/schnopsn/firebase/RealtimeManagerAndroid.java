/*
 * Connects the game's realtime-database interface to Firebase Realtime Database on Android. One
 * FirebaseDatabase handle and its "onlineusers" and "tournaments" references are created lazily by
 * initRealtime and shared by every method. The online-user listener flattens a two-level snapshot
 * into a map keyed by numeric user id and hands it to RealtimeManager, but only while no game is
 * running. Emojis travel through one node per player under each game: this device listens on its
 * own user's node and writes to the opponent's. Each add method first removes its earlier
 * listener, so at most one listener of each kind stays registered.
 */
package com.galmemex.schnopsn.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmemex.schnopsn.actors.coregame.EmojiListener;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.realtimedb.EmojiRDB;
import com.galmemex.schnopsn.utility.realtimedb.IRealtimeDatabase;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RealtimeManagerAndroid implements IRealtimeDatabase {


    /**
     * Each field holds the listener currently attached, so the remove methods can detach it; null
     * means none is registered.
     */
    ValueEventListener userListListner, emojiListener;
    DatabaseReference onlineReference, tournamentsReference;
    /**
     * The send reference points at the opponent's node and the receive reference at this user's
     * node.
     */
    DatabaseReference emojiRecvReference, emojiSendReference;

    FirebaseDatabase mDatabase;

    /**
     * Game-side callback that gets the emoji names decoded by the emoji listener; set by
     * addEmojiListener.
     */
    EmojiListener coreEmojiListener;

    /**
     * The query and listener from the latest getTournamentData call, kept so the next call can
     * detach them.
     */
    Query tournamentQuery;
    ChildEventListener tournamentListener;

    private ValueEventListener createUserListener() {
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SchnopsnLog.v("FBREAL: OnDataChange, game Running: " + SchnopsnSettingsData.getInstance().isGameRunning());
                // A snapshot that arrives while a game runs is dropped, not queued, so the user
                // list stays as it was until the next change after the game.
                if (!SchnopsnSettingsData.getInstance().isGameRunning()) {
                    try {

                        Map<Long, JSONObject> users = new HashMap<>();
                        int i = 0;
                        int ip = 0;
                        // Each top-level child is a list whose children are users keyed by numeric
                        // id; e.g. two lists with 3 and 2 users give i=5, ip=2 and five map
                        // entries, fewer if an id repeats, since the later entry wins.
                        Iterator it = dataSnapshot.getChildren().iterator();

                        while (it.hasNext()) {
                            for (DataSnapshot child : ((DataSnapshot) it.next()).getChildren()) {
                                // Gson turns the plain maps and lists Firebase returns back into
                                // JSON text so the project's JSONObject can parse it.
                                String json = new Gson().toJson(child.getValue());

                                // A key that is not a number makes parseLong throw; the catch
                                // below then drops the whole update and userListGotten is not
                                // called.
                                users.put(Long.parseLong(child.getKey()), new JSONObject(json));
                                i++;
                            }
                            ip++;
                        }


                        RealtimeManager.getInstance().userListGotten(users);
                        SchnopsnLog.v("FBREAL: Users found:" + i + " Lists found " + ip);
                    } catch (Exception e) {
                        SchnopsnLog.v("FBREAL:Exception at onDataChange:" + SchnopsnUtils.stackTraceToString(e));
                    }
                }

            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                SchnopsnLog.v("FBREAL: onCancelled");
            }
        };
        return postListener;
    }

    public ValueEventListener createEmojiListener() {
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SchnopsnLog.v("FBREAL: OnDataChange");
                try {
                    SchnopsnLog.i("uwihduew " + dataSnapshot.getValue().toString());
                    // The value's text form is parsed into EmojiRDB; an empty node gives a null
                    // value and the resulting exception is only logged.
                    EmojiRDB emojiRDB = new Gson().fromJson(dataSnapshot.getValue().toString(), EmojiRDB.class);
                    SchnopsnLog.i("EmojiRCV: " + emojiRDB.getName());
                    coreEmojiListener.receiveEmoji(emojiRDB.getName());
                } catch (Exception e) {
                    SchnopsnLog.v("FBREALEMO:Exception at onDataChange:" + SchnopsnUtils.stackTraceToString(e));
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                SchnopsnLog.v("FBREALEMO: onCancelled");

            }
        };
        return postListener;
    }

    /**
     * Idempotent: the database handle and both references are made once and reused by every later
     * call.
     */
    public void initRealtime() {
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance("https://YOUR_DATABASE_NAME.firebaseio.com/");
            onlineReference = mDatabase.getReference("onlineusers");
            tournamentsReference = mDatabase.getReference("tournaments");
        }
    }

    @Override
    public void addUserListener() {
        try {
            // On the very first call mDatabase is still null, so the remove returns early and
            // nothing is detached.
            removeUserListener();
            initRealtime();
            SchnopsnLog.v("REALTIME: Adding User Listener");
            userListListner = createUserListener();
            onlineReference.addValueEventListener(userListListner);
        } catch (Exception e) {
            SchnopsnLog.v("Error at addUserListener:" + SchnopsnUtils.stackTraceToString(e));
        }
    }

    @Override
    public void addEmojiListener(long gameId, EmojiListener coreEmojiListener) {
        removeEmojiListener();
        initRealtime();
        try {
            // If either player is unknown nothing is registered, and because removeEmojiListener
            // already cleared emojiListener, sendEmoji then stays a no-op.
            if (MessageReceiver.getInstance().getMyUser() != null && MessageReceiver.getInstance().getYourUser() != null) {
                // Paths are emoji/<gameId>/<userId>; e.g. game 7, me 10, opponent 20 writes to
                // emoji/7/20 and listens on emoji/7/10, while the opponent's device does the
                // mirror image.
                emojiSendReference = mDatabase.getReference("emoji/" + gameId + "/" + MessageReceiver.getInstance().getYourUser().getId());
                emojiRecvReference = mDatabase.getReference("emoji/" + gameId + "/" + MessageReceiver.getInstance().getMyUser().getId());
                emojiListener = createEmojiListener();
                emojiRecvReference.addValueEventListener(emojiListener);

                this.coreEmojiListener = coreEmojiListener;
            }
        } catch (Exception e) {
            SchnopsnLog.v("Error at addUserListener:" + SchnopsnUtils.stackTraceToString(e));
        }
    }


    @Override
    public void sendEmoji(String emojiName) {
        // Sending needs addEmojiListener to have succeeded and no removeEmojiListener call since
        // then.
        if (emojiSendReference == null) {
            SchnopsnLog.i("No Emoji Reference");
            return;
        }
        if (emojiListener == null) {
            SchnopsnLog.i("sendEmoji emojiListener == null");
            return;
        }
        EmojiRDB emojiRDB = new EmojiRDB();

        emojiRDB.setName(emojiName);
        emojiRDB.setSenderId(MessageReceiver.getInstance().getMyUser().getId());
        // setValue overwrites the whole node, so only the latest emoji is stored; the timestamp
        // makes each write differ from the last one, even for the same name.
        emojiRDB.setTimeStamp(System.currentTimeMillis());
        emojiSendReference.setValue(emojiRDB);
    }

    @Override
    public void removeEmojiListener() {
        // Before initRealtime has run no listener can have been attached, so there is nothing to
        // detach.
        if (mDatabase == null)
            return;

        if (emojiRecvReference != null && emojiListener != null) {
            emojiRecvReference.removeEventListener(emojiListener);
            // Only the listener is cleared; the references stay, and sendEmoji relies on this null
            // to stop sending.
            emojiListener = null;
        }
    }

    @Override
    public void removeUserListener() {
        if (mDatabase == null)
            return;

        if (onlineReference != null && userListListner != null) {
            SchnopsnLog.v("REALTIME: Removing User Listener");
            onlineReference.removeEventListener(userListListner);
            userListListner = null;
        }
    }

    @Override
    public void getTournamentData(Long id, Long id2, Long id3, Long id4) {
        initRealtime();
        // Detaches the previous tournament listener so repeated calls do not stack callbacks on
        // old queries.
        if (tournamentQuery != null && tournamentListener != null) {
            tournamentQuery.removeEventListener(tournamentListener);
        }
        // Ordering by "score" and keeping the last 100 yields the 100 highest-scoring entries of
        // tournaments/<id>, reported in ascending score order through onChildAdded.
        Query eventdata = tournamentsReference.child(id.toString()).orderByChild("score").limitToLast(100);
        tournamentQuery = eventdata;
        // Each call replaces the previous child listener; its callbacks only log.
        tournamentListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                SchnopsnLog.v("Realtime onChildAdded:" + dataSnapshot.getKey());
                SchnopsnLog.v("Realtime added json:" + new Gson().toJson(dataSnapshot.getValue()));
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                SchnopsnLog.v("Realtime onChildChanged:" + dataSnapshot.getKey());
                SchnopsnLog.v("Realtime changed json:" + new Gson().toJson(dataSnapshot.getValue()));
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                SchnopsnLog.v("Realtime onChildRemoved:" + dataSnapshot.getKey());
                SchnopsnLog.v("Realtime removed json:" + new Gson().toJson(dataSnapshot.getValue()));

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                SchnopsnLog.v("Realtime onChildMoved:" + dataSnapshot.getKey());
                SchnopsnLog.v("Realtime moved json:" + new Gson().toJson(dataSnapshot.getValue()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                SchnopsnLog.v("Realtime onCancelled:" + databaseError.toString());
            }
        };
        eventdata.addChildEventListener(tournamentListener);
    }
}
