/*
 * Dispatches intents to the SingleChatService action methods and offers a fluent builder for
 * creating them. Each action is identified by one of the ACTION_ strings. onHandleIntent compares
 * the intent's action against these strings and, for actions that carry data, reads the extra
 * under the matching key before calling the superclass method. IntentBuilder_ wraps a single
 * Intent aimed at this class: an action method sets the action and its extra, and start() hands
 * the intent to Context.startService. An intent whose action matches none of the constants, or
 * whose extras bundle is absent, is received without any work being done.
 */
package me.ixvera.chatbase.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.Contact;

public final class SingleChatService_
    extends SingleChatService
{

    public final static String ACTION_DO_DISCONNECT = "doDisconnect";
    public final static String ACTION_DO_PING = "doPing";
    public final static String ACTION_INIT_XMPP = "initXMPP";
    public final static String ACTION_SEND_CHAT_IMAGE = "sendChatImage";
    public final static String ACTION_SEND_PACKET = "sendPacket";
    public final static String ACTION_SYNC_CONTACT_INFO = "syncContactInfo";
    public final static String ACTION_UPDATE_USER_LOCATION = "updateUserLocation";
    public final static String BASE_EXTRA = "base";
    public final static String CONTACT_EXTRA = "contact";
    public final static String IMG_EXTRA = "img";
    public final static String LOCATION_EXTRA = "location";

    public static SingleChatService_.IntentBuilder_ intent(Context context) {
        return new SingleChatService_.IntentBuilder_(context);
    }

    public static SingleChatService_.IntentBuilder_ intent(Fragment supportFragment) {
        return new SingleChatService_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The superclass onHandleIntent is empty, so this call has no effect; all the work comes
        // from the chain below.
        super.onHandleIntent(intent);
        final String action = intent.getAction();
        // Only one branch runs per intent, chosen by the exact action string. The extra keys read
        // below are the literal values of IMG_EXTRA, CONTACT_EXTRA, LOCATION_EXTRA and BASE_EXTRA,
        // so renaming a constant requires changing the matching literal.
        if (ACTION_SEND_CHAT_IMAGE .equals(action)) {
            final Bundle extras_ = intent.getExtras();
            // If the intent has no extras bundle the action is skipped; if the bundle lacks the
            // key, the method is called with null.
            if (extras_!= null) {
                final ChatImage imgExtra = ((ChatImage) extras_.getSerializable("img"));
                super.sendChatImage(imgExtra);
            }
        }  else {
            if (ACTION_DO_DISCONNECT .equals(action)) {
                super.doDisconnect();
            }  else {
                if (ACTION_DO_PING .equals(action)) {
                    super.doPing();
                }  else {
                    if (ACTION_SYNC_CONTACT_INFO .equals(action)) {
                        final Bundle extras_ = intent.getExtras();
                        if (extras_!= null) {
                            final Contact contactExtra = ((Contact) extras_.getSerializable("contact"));
                            super.syncContactInfo(contactExtra);
                        }
                    }  else {
                        if (ACTION_UPDATE_USER_LOCATION .equals(action)) {
                            final Bundle extras_ = intent.getExtras();
                            if (extras_!= null) {
                                // Location is read with getParcelable, while the other extras are
                                // read with getSerializable.
                                final Location locationExtra = ((Location) extras_.getParcelable("location"));
                                super.updateUserLocation(locationExtra);
                            }
                        }  else {
                            if (ACTION_INIT_XMPP .equals(action)) {
                                super.initXMPP();
                            }  else {
                                if (ACTION_SEND_PACKET .equals(action)) {
                                    final Bundle extras_ = intent.getExtras();
                                    if (extras_!= null) {
                                        final Chat baseExtra = ((Chat) extras_.getSerializable("base"));
                                        super.sendPacket(baseExtra);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each builder owns one Intent, and calling a second action method replaces the action but
     * keeps any extras already put, so one builder is meant for one action.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, SingleChatService_.class);
        }

        /**
         * Uses the fragment's activity as the context, so the fragment must be attached when the
         * builder is created.
         */
        public IntentBuilder_(Fragment fragment) {
            super();
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SingleChatService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SingleChatService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Returns the ComponentName that startService gives back; stop() passes the same intent to
         * stopService.
         */
        public ComponentName start() {
            return context_.startService(intent_);
        }

        public boolean stop() {
            return context_.stopService(intent_);
        }

        /**
         * Sets the action and stores the image under IMG_EXTRA through img(); the plain extra
         * setters such as img() leave the action unchanged.
         */
        public SingleChatService_.IntentBuilder_ sendChatImage(ChatImage img) {
            intent_.setAction(ACTION_SEND_CHAT_IMAGE);
            img(img);
            return this;
        }

        public SingleChatService_.IntentBuilder_ img(ChatImage img) {
            intent_.putExtra(IMG_EXTRA, img);
            return this;
        }

        public SingleChatService_.IntentBuilder_ doDisconnect() {
            intent_.setAction(ACTION_DO_DISCONNECT);
            return this;
        }

        public SingleChatService_.IntentBuilder_ doPing() {
            intent_.setAction(ACTION_DO_PING);
            return this;
        }

        public SingleChatService_.IntentBuilder_ syncContactInfo(Contact contact) {
            intent_.setAction(ACTION_SYNC_CONTACT_INFO);
            contact(contact);
            return this;
        }

        public SingleChatService_.IntentBuilder_ contact(Contact contact) {
            intent_.putExtra(CONTACT_EXTRA, contact);
            return this;
        }

        public SingleChatService_.IntentBuilder_ updateUserLocation(Location location) {
            intent_.setAction(ACTION_UPDATE_USER_LOCATION);
            location(location);
            return this;
        }

        public SingleChatService_.IntentBuilder_ location(Location location) {
            intent_.putExtra(LOCATION_EXTRA, location);
            return this;
        }

        public SingleChatService_.IntentBuilder_ initXMPP() {
            intent_.setAction(ACTION_INIT_XMPP);
            return this;
        }

        public SingleChatService_.IntentBuilder_ sendPacket(Chat base) {
            intent_.setAction(ACTION_SEND_PACKET);
            base(base);
            return this;
        }

        public SingleChatService_.IntentBuilder_ base(Chat base) {
            intent_.putExtra(BASE_EXTRA, base);
            return this;
        }

    }

}
