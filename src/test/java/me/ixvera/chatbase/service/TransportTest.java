/*
 * Runs one-to-one chat end to end against a local XMPP server: the app side signs in through
 * Globals and SingleChatService, while the other user is a plain Smack XMPPConnection whose
 * incoming message bodies land in peerInbox. Each test registers fresh accounts with a shell
 * script and then waits on database rows or Otto events in polling loops. IxveraXMPPConnect.conn
 * and XMPPData.peddingMaps are static, so setUp and tearDown drop the app's connection, clear the
 * pending map, reset the port and register or unregister the bus listener to keep state from
 * passing between tests.
 */
package me.ixvera.chatbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.ST;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatDAO;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.ChatSendOKEvent;
import me.ixvera.chatbase.event.NewMsgEvent;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.shanyu.activity.ShanyuActivity_;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One-to-one chat over the XMPP stand-in (prosody on 127.0.0.1:5222, stubs/server/prosody): the app is one user,
 * the other one is a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * The other user's connection; tearDown closes it when a test opened one.
     */
    private XMPPConnection peer;
    /**
     * Filled by the peer's listener on Smack's thread and polled with a timeout by the test.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<Message>();
    private final Events events = new Events();

    /**
     * Records NewMsgEvent and ChatSendOKEvent posts in arrival order; the copy-on-write list lets
     * the test read while posting threads add.
     */
    public static class Events {
        final List<Object> seen = new CopyOnWriteArrayList<Object>();

        @Subscribe
        public void on(NewMsgEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(ChatSendOKEvent e) {
            seen.add(e);
        }
    }

    @Before
    public void setUp() {
        // Clears messages left queued by earlier tests, so the pending-map checks see only this
        // test's pid.
        XMPPData.peddingMaps.clear();
        dropAppConnection(); // another test's login may still be open
        Consts.BUS.register(events);
    }

    @After
    public void tearDown() {
        Consts.BUS.unregister(events);
        dropAppConnection();
        if (peer != null) peer.disconnect();
        // Puts back the port that the offline test points elsewhere.
        IxveraSettings.OPENFIRE_PORT = 5222;
    }

    @Test
    public void signedInUserIsLoggedIntoTheChatWhenTheMainScreenOpens() throws Exception {
        // A null userId and a token that changes every run through nanoTime make loginByQQ sign in
        // as a new user.
        Globals.userId = null;
        Globals.qqToken = "t5" + System.nanoTime();
        ApiImpl.loginByQQ(); // the API stand-in makes the XMPP account with the password it answers
        // Drains the services the login started, so runStartedServices below handles only what the
        // activity starts and the test shows the screen itself starts the chat login.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // only what the screen starts counts
        }
        Robolectric.buildActivity(ShanyuActivity_.class).setup();
        runStartedServices();
        assertNotNull("the screen started no chat login", IxveraXMPPConnect.conn);
        assertTrue(IxveraXMPPConnect.conn.isAuthenticated());
        // The connection's full address is reduced to its bare form before comparing, dropping the
        // resource part.
        assertEquals(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, StringUtils.parseBareAddress(IxveraXMPPConnect.conn.getUser()));
    }

    @Test
    public void sentMessageReachesThePeerAndTheServersAckMarksItSent() throws Exception {
        String a = newUser(), b = newUser();
        signIn(a);
        peer = connectPeer(b);

        // compose inserts the row as toSend; intentSave(true) asks SingleChatService to send it,
        // and runStartedServices runs that service on this thread.
        Chat chat = compose(b, "你好");
        chat.intentSave(true);
        runStartedServices();

        Message m = peerInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the peer", m);
        // The packet id equals the Chat pid, the key by which the server's ack is matched back to
        // the row.
        assertEquals(chat.pid, m.getPacketID());
        assertEquals("你好", m.getBody());
        assertEquals(0, m.getProperty("msgType"));

        // The ack arrives asynchronously; once sendok is sendOk, the row's createAt equals the
        // message's date property, the pending entry is gone and a ChatSendOKEvent carried the
        // same pid and time.
        waitFor(() -> ChatDAO.findByPid(chat.pid).sendok == Enums.MsgState.sendOk.val);
        long serverTime = Long.parseLong((String) m.getProperty("date"));
        assertEquals(serverTime, ChatDAO.findByPid(chat.pid).createAt);
        assertTrue(!XMPPData.peddingMaps.containsKey(chat.pid));
        ChatSendOKEvent ok = (ChatSendOKEvent) events.seen.get(0);
        assertEquals(chat.pid, ok.pid);
        assertEquals(serverTime, ok.createAt);
    }

    @Test
    public void receivedMessageIsStoredOnceCountedAndNotified() throws Exception {
        String a = newUser(), b = newUser();
        signIn(b);
        // initXMPP only queues a service start; running it connects the app before the peer sends
        // anything.
        SingleChatService.intent().initXMPP().start();
        runStartedServices();
        assertTrue(IxveraXMPPConnect.connectFlag);
        peer = connectPeer(a);

        // Two packets share pid, the second imitating a redelivery.
        String pid = Message.nextID(), pid2 = Message.nextID();
        peer.sendPacket(chatMessage(b, pid, "早上好"));
        peer.sendPacket(chatMessage(b, pid, "早上好")); // redelivered: same packet id
        peer.sendPacket(chatMessage(b, pid2, "在吗"));
        // Waits until the second distinct message is stored and two events arrived; the duplicate
        // must add neither a row nor an event.
        waitFor(() -> ChatDAO.findByPid(pid2) != null && events.seen.size() >= 2);

        Chat row = ChatDAO.findByPid(pid);
        assertEquals("早上好", row.msg);
        assertEquals(0, row.msgType);
        assertEquals(a, row.jid);
        assertEquals(Enums.MsgState.receive.val, row.sendok);
        assertTrue(row.createAt > 0);
        assertEquals(1, DataUtils.queryCont(Chat.class, "pid=?", pid));
        // Counted once per message, not per delivery.
        assertEquals(2, DataUtils.query(Msg.class, "userId=? and chatType=2", a).unread);
        assertEquals(2, events.seen.size());
        NewMsgEvent last = (NewMsgEvent) events.seen.get(1);
        assertEquals(a, last.fromUserId);
        assertEquals(2, last.unread);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the sender id's hashCode.
        assertNotNull(shadowOf(nm).getNotification(a.hashCode()));
    }

    @Test
    public void messageWrittenOfflineGoesOutOnceTheServerIsReachable() throws Exception {
        String a = newUser(), b = newUser();
        signIn(a);
        peer = connectPeer(b);
        // Binds a free port and closes it at once, leaving a port with no XMPP server behind it,
        // so the send fails and the message stays queued.
        ServerSocket s = new ServerSocket(0);
        IxveraSettings.OPENFIRE_PORT = s.getLocalPort(); // nothing answers XMPP there
        s.close();

        Chat chat = compose(b, "离线时写的");
        chat.intentSave(true);
        runStartedServices();
        // The failed send leaves the message in peddingMaps under its pid.
        assertTrue(XMPPData.peddingMaps.containsKey(chat.pid));

        IxveraSettings.OPENFIRE_PORT = 5222;
        XMPPData.peddingMaps.get(chat.pid).localTime -= 61 * 1000; // a minute has passed
        SingleChatService.intent().initXMPP().start(); // as the connectivity receiver does
        runStartedServices();

        Message m = peerInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("the queued message was not resent", m);
        assertEquals(chat.pid, m.getPacketID());
        assertEquals("离线时写的", m.getBody());
        waitFor(() -> ChatDAO.findByPid(chat.pid).sendok == Enums.MsgState.sendOk.val);
    }

    @Test
    public void leavingARoomAddressesItsOccupantInTheGroupDomain() throws Exception {
        String a = newUser();
        signIn(a);
        assertTrue(IxveraXMPPConnect.isAuthenticated());
        final List<Packet> sent = new CopyOnWriteArrayList<Packet>();
        IxveraXMPPConnect.conn.addPacketInterceptor(new PacketInterceptor() {
            public void interceptPacket(Packet p) {
                sent.add(p);
            }
        }, new PacketTypeFilter(Presence.class));
        // quitXmppRoomImpl must send exactly one presence, seen by the interceptor before it goes
        // out: type unavailable, addressed to the room id plus GROUP_DOMAIN, a slash and the user
        // id.
        MucChatService.quitXmppRoomImpl("r1");
        assertEquals(1, sent.size());
        assertEquals(Presence.Type.unavailable, ((Presence) sent.get(0)).getType());
        assertEquals("r1" + IxveraSettings.GROUP_DOMAIN + "/" + a, sent.get(0).getTo());
    }

    @Test
    public void statusCodesReadBackAsTheirOwnStatus() {
        // getST maps a state code back to its constant; these two constants are the cases checked.
        assertEquals(ST.creatRoomTooMore, ST.getST(ST.creatRoomTooMore.getState()));
        assertEquals(ST.userSmsSendMax, ST.getST(ST.userSmsSendMax.getState()));
    }

    // ---- helpers ----

    private static void dropAppConnection() {
        // conn is static and shared by all tests; disconnecting and nulling it makes the next
        // sign-in build a new connection.
        if (IxveraXMPPConnect.conn != null) IxveraXMPPConnect.conn.disconnect();
        IxveraXMPPConnect.conn = null;
    }

    /** A new XMPP account on the stand-in (what the API stand-in's login does); the password is the user id. */
    private static String newUser() throws Exception {
        // "t" plus nanoTime in base 36 gives a short name unique within a run; register.sh creates
        // it with the name as password, its output is discarded and a nonzero exit fails the test.
        String user = "t" + Long.toString(System.nanoTime(), 36);
        Process p = new ProcessBuilder("bash", "stubs/server/prosody/register.sh", user, user)
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        assertEquals("register.sh " + user, 0, p.waitFor());
        return user;
    }

    /** The app's sign-in state, as the login answer leaves it. */
    private static void signIn(String user) {
        Globals.userId = user;
        Globals.password = user;
    }

    /** A message as the chat editor writes it (ChatEditor) before the view sends it. */
    private static Chat compose(String to, String text) {
        Chat chat = new Chat();
        chat.msgType = 0;
        chat.sendok = Enums.MsgState.toSend.val;
        chat.msg = text;
        chat.jid = to;
        chat.sessionId = 0;
        chat.pid = Message.nextID();
        // Inserted before sending, as in the app, so the ack can find the row by pid.
        chat.insert();
        return chat;
    }

    /** Runs the chat service's started intents, as Android would. */
    private static void runStartedServices() {
        Intent i;
        // Robolectric records started services without running them; each SingleChatService_
        // intent is run here through handleIntent and the rest are dropped. The loop ends only
        // when none are left, including any started while handling.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SingleChatService_.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(SingleChatService_.class, i).create().handleIntent();
            }
        }
    }

    private XMPPConnection connectPeer(String user) throws Exception {
        // Connects with TLS off and no debugger; the listener is added before login so nothing
        // sent after login is missed, and only packets with a body enter peerInbox.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, IxveraSettings.OPENFIRE_DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setDebuggerEnabled(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        c.addPacketListener(new PacketListener() {
            public void processPacket(Packet p) {
                if (((Message) p).getBody() != null) peerInbox.add((Message) p);
            }
        }, new PacketTypeFilter(Message.class));
        c.login(user, user);
        return c;
    }

    /** A one-to-one message in the form the app sends (XMPPData.sendMessage). */
    private static Message chatMessage(String to, String pid, String text) {
        // Addressed to the bare account on the app's domain, with the msgType and sessionId
        // properties the receiving tests expect to be stored.
        Message m = new Message(to + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
        m.setPacketID(pid);
        m.setBody(text);
        m.setProperty("msgType", 0);
        m.setProperty("sessionId", 0L);
        return m;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 10 s and fails with "timed out"; an exception from the condition
     * ends the test at once.
     */
    private static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
