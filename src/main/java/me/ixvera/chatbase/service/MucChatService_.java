/*
 * Subclass of MucChatService that turns intents into calls on its @ServiceAction methods.
 * IntentBuilder_ sets an action name and extras on an explicit intent for this class, and
 * onHandleIntent reads them back and calls the matching super method. The action and extra-key
 * constants are the contract between the two halves, so a builder method and its dispatch branch
 * must use the same keys. Callers build with intent(...), chain one action method and then call
 * start(). IntentService delivers the intents on its worker thread one at a time.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.ixvera.chatbase.data.Muc;

public final class MucChatService_
    extends MucChatService
{

    /**
     * Each action name is the same as its target method's name, and onHandleIntent compares the
     * intent action against these constants.
     */
    public final static String ACTION_DO_PING = "doPing";
    public final static String ACTION_MUC_ACTION_TICK = "mucActionTick";
    public final static String ACTION_KICK_PARTICIPANT = "kickParticipant";
    public final static String ACTION_DO_DOWN_ROOMS = "doDownRooms";
    public final static String ACTION_DO_WATCH_MUC_MSG_CHANGE = "doWatchMucMsgChange";
    public final static String ACTION_ENTER_ROOM = "enterRoom";
    public final static String ACTION_DO_DISCONNECT = "doDisconnect";
    public final static String ACTION_PHOTO_ACTION_REFRESH = "PhotoActionRefresh";
    public final static String ACTION_DO_QUIT_XMPP_ROOM = "doQuitXmppRoom";
    public final static String ACTION_SEND_PACKET = "sendPacket";
    public final static String ACTION_UPDATE_USER_LOCATION = "updateUserLocation";
    public final static String ACTION_MUC_ACTION_UP_DOWN = "mucActionUpDown";
    public final static String ACTION_DO_ENTER_SELF_ROOM = "doEnterSelfRoom";
    public final static String ACTION_PLAY = "play";
    public final static String ACTION_DO_RECONNECT = "doReconnect";
    /**
     * Extra keys. ROOM_ID_EXTRA serves mucActionTick, kickParticipant and mucActionUpDown, while
     * enterRoom uses ROOM_NAME_EXTRA and doQuitXmppRoom uses ROOM_EXTRA.
     */
    public final static String AUDIO_FILE_EXTRA = "audioFile";
    public final static String BASE_EXTRA = "base";
    public final static String LOCATION_EXTRA = "location";
    public final static String NUM_EXTRA = "num";
    public final static String ROOM_EXTRA = "room";
    public final static String ROOM_ID_EXTRA = "roomId";
    public final static String ROOM_NAME_EXTRA = "roomName";
    public final static String USER_ID_EXTRA = "userId";

    public static MucChatService_.IntentBuilder_ intent(Context context) {
        return new MucChatService_.IntentBuilder_(context);
    }

    /**
     * Takes the fragment's activity as the context, so the fragment must be attached when this is
     * called.
     */
    public static MucChatService_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new MucChatService_.IntentBuilder_(fragmentSupport);
    }

    /**
     * The super call runs MucChatService.onHandleIntent, whose body is empty, before dispatch.
     * Actions are matched by string equality, and an unknown or null action matches no branch and
     * is ignored.
     */
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        final String action = intent.getAction();
        if (ACTION_DO_PING .equals(action)) {
            super.doPing();
        } else
        if (ACTION_MUC_ACTION_TICK .equals(action)) {
            // For actions that take arguments, an intent with no extras skips the call instead of
            // passing nulls. If a Bundle is present but a key is missing, getString yields null
            // for that argument.
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                super.mucActionTick(((String) extras.getString(ROOM_ID_EXTRA)), ((String) extras.getString(USER_ID_EXTRA)));
            }
        } else
        if (ACTION_KICK_PARTICIPANT .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                super.kickParticipant(((String) extras.getString(ROOM_ID_EXTRA)), ((String) extras.getString(USER_ID_EXTRA)));
            }
        } else
        if (ACTION_DO_DOWN_ROOMS .equals(action)) {
            super.doDownRooms();
        } else
        if (ACTION_DO_WATCH_MUC_MSG_CHANGE .equals(action)) {
            super.doWatchMucMsgChange();
        } else
        if (ACTION_ENTER_ROOM .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                super.enterRoom(((String) extras.getString(ROOM_NAME_EXTRA)));
            }
        } else
        if (ACTION_DO_DISCONNECT .equals(action)) {
            super.doDisconnect();
        } else
        if (ACTION_PHOTO_ACTION_REFRESH .equals(action)) {
            super.PhotoActionRefresh();
        } else
        if (ACTION_DO_QUIT_XMPP_ROOM .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                super.doQuitXmppRoom(((String) extras.getString(ROOM_EXTRA)));
            }
        } else
        if (ACTION_SEND_PACKET .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                // The Muc is read back with getSerializable and cast, mirroring the builder's
                // base() extra.
                super.sendPacket(((Muc) extras.getSerializable(BASE_EXTRA)));
            }
        } else
        if (ACTION_UPDATE_USER_LOCATION .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                // The Location comes back through getParcelable under LOCATION_EXTRA.
                super.updateUserLocation(((Location) extras.getParcelable(LOCATION_EXTRA)));
            }
        } else
        if (ACTION_MUC_ACTION_UP_DOWN .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                // getInt returns 0 when NUM_EXTRA is absent, and mucActionUpDown then sends
                // msgType 7, the num-not-above-zero case.
                super.mucActionUpDown(((String) extras.getString(ROOM_ID_EXTRA)), ((int) extras.getInt(NUM_EXTRA)));
            }
        } else
        if (ACTION_DO_ENTER_SELF_ROOM .equals(action)) {
            super.doEnterSelfRoom();
        } else
        if (ACTION_PLAY .equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras!= null) {
                super.play(((String) extras.getString(AUDIO_FILE_EXTRA)));
            }
        } else
        if (ACTION_DO_RECONNECT .equals(action)) {
            super.doReconnect();
        }
    }

    /**
     * Fluent builder around one explicit Intent. Each action method overwrites the action, so only
     * the last one chained takes effect, while extras build up across calls.
     */
    public static class IntentBuilder_ {

        /**
         * Used by start and stop; for the fragment constructor it is the fragment's activity.
         */
        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, MucChatService_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super();
            fragmentSupport_ = fragmentSupport;
            context_ = fragmentSupport.getActivity();
            intent_ = new Intent(context_, MucChatService_.class);
        }

        /**
         * Returns the builder's own intent, so later builder calls still change it.
         */
        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags already set instead of adding to them.
         */
        public MucChatService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Hands the intent to Context.startService and returns the component that was started, or
         * null if the service could not be found.
         */
        public ComponentName start() {
            return context_.startService(intent_);
        }

        /**
         * Stops the service through Context.stopService and returns whether a matching service was
         * running.
         */
        public boolean stop() {
            return context_.stopService(intent_);
        }

        public MucChatService_.IntentBuilder_ doPing() {
            intent_.setAction(ACTION_DO_PING);
            return this;
        }

        /**
         * Puts both ids under ROOM_ID_EXTRA and USER_ID_EXTRA, which are the keys the
         * mucActionTick dispatch branch reads.
         */
        public MucChatService_.IntentBuilder_ mucActionTick(String roomId, String userId) {
            intent_.setAction(ACTION_MUC_ACTION_TICK);
            roomId(roomId);
            userId(userId);
            return this;
        }

        /**
         * Helper setters such as this one only add an extra; an action method must still be
         * chained for the intent to be dispatched.
         */
        public MucChatService_.IntentBuilder_ roomId(String roomId) {
            intent_.putExtra(ROOM_ID_EXTRA, roomId);
            return this;
        }

        public MucChatService_.IntentBuilder_ userId(String userId) {
            intent_.putExtra(USER_ID_EXTRA, userId);
            return this;
        }

        /**
         * Uses the same two keys as mucActionTick, and kickParticipant reads them the same way.
         */
        public MucChatService_.IntentBuilder_ kickParticipant(String roomId, String userId) {
            intent_.setAction(ACTION_KICK_PARTICIPANT);
            roomId(roomId);
            userId(userId);
            return this;
        }

        public MucChatService_.IntentBuilder_ doDownRooms() {
            intent_.setAction(ACTION_DO_DOWN_ROOMS);
            return this;
        }

        public MucChatService_.IntentBuilder_ doWatchMucMsgChange() {
            intent_.setAction(ACTION_DO_WATCH_MUC_MSG_CHANGE);
            return this;
        }

        /**
         * Uses ROOM_NAME_EXTRA rather than ROOM_ID_EXTRA, to match the enterRoom dispatch branch.
         */
        public MucChatService_.IntentBuilder_ enterRoom(String roomName) {
            intent_.setAction(ACTION_ENTER_ROOM);
            roomName(roomName);
            return this;
        }

        public MucChatService_.IntentBuilder_ roomName(String roomName) {
            intent_.putExtra(ROOM_NAME_EXTRA, roomName);
            return this;
        }

        public MucChatService_.IntentBuilder_ doDisconnect() {
            intent_.setAction(ACTION_DO_DISCONNECT);
            return this;
        }

        public MucChatService_.IntentBuilder_ PhotoActionRefresh() {
            intent_.setAction(ACTION_PHOTO_ACTION_REFRESH);
            return this;
        }

        /**
         * Uses ROOM_EXTRA, the key read by the doQuitXmppRoom branch.
         */
        public MucChatService_.IntentBuilder_ doQuitXmppRoom(String room) {
            intent_.setAction(ACTION_DO_QUIT_XMPP_ROOM);
            room(room);
            return this;
        }

        public MucChatService_.IntentBuilder_ room(String room) {
            intent_.putExtra(ROOM_EXTRA, room);
            return this;
        }

        /**
         * The Muc is stored under BASE_EXTRA, and onHandleIntent reads it back with
         * getSerializable.
         */
        public MucChatService_.IntentBuilder_ sendPacket(Muc base) {
            intent_.setAction(ACTION_SEND_PACKET);
            base(base);
            return this;
        }

        public MucChatService_.IntentBuilder_ base(Muc base) {
            intent_.putExtra(BASE_EXTRA, base);
            return this;
        }

        /**
         * The Location is stored as a Parcelable extra under LOCATION_EXTRA.
         */
        public MucChatService_.IntentBuilder_ updateUserLocation(Location location) {
            intent_.setAction(ACTION_UPDATE_USER_LOCATION);
            location(location);
            return this;
        }

        public MucChatService_.IntentBuilder_ location(Location location) {
            intent_.putExtra(LOCATION_EXTRA, location);
            return this;
        }

        /**
         * A num above zero becomes an up vote (msgType 6) in the service, and any other value
         * becomes msgType 7.
         */
        public MucChatService_.IntentBuilder_ mucActionUpDown(String roomId, int num) {
            intent_.setAction(ACTION_MUC_ACTION_UP_DOWN);
            roomId(roomId);
            num(num);
            return this;
        }

        public MucChatService_.IntentBuilder_ num(int num) {
            intent_.putExtra(NUM_EXTRA, num);
            return this;
        }

        public MucChatService_.IntentBuilder_ doEnterSelfRoom() {
            intent_.setAction(ACTION_DO_ENTER_SELF_ROOM);
            return this;
        }

        public MucChatService_.IntentBuilder_ play(String audioFile) {
            intent_.setAction(ACTION_PLAY);
            audioFile(audioFile);
            return this;
        }

        public MucChatService_.IntentBuilder_ audioFile(String audioFile) {
            intent_.putExtra(AUDIO_FILE_EXTRA, audioFile);
            return this;
        }

        /**
         * IxveraBroadcastReceiver chains this when the network comes back on a different type
         * while EnableMuc is set.
         */
        public MucChatService_.IntentBuilder_ doReconnect() {
            intent_.setAction(ACTION_DO_RECONNECT);
            return this;
        }

    }

}
