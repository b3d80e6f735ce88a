/*
 * Exercises the app's storage layer under Robolectric: Chat, Contact, Msg and Globals beans are
 * inserted, updated, looked up and removed through their DAOs and DataUtils queries, and each test
 * asserts the rows that result. All tests share the database created when BaseApplication starts
 * and no table is cleared, so each test makes its own ids with uid() and compares against totals
 * read before it writes. The chat-list comparator is checked on beans built in memory, and
 * DataHelper's schema upgrade on in-memory databases made inside the test.
 */
package me.ixvera.chatbase.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.CrashHandler;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.event.NewMsgEvent;
import me.ixvera.chatbase.utils.DataUtils;

/** Messages, contacts, conversations and settings stored and read back through the app's provider. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Gives "u" plus the first 8 characters of a random UUID, 9 characters in all, so rows written
     * by other tests do not match this test's pid, jid or userId queries.
     */
    private static String uid() {
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Builds an unsaved Chat in the received state with a fresh pid and the current time; callers
     * insert it or pass it to updateMsgList themselves.
     */
    private static Chat chat(String jid, String msg) {
        Chat c = new Chat();
        c.jid = jid;
        c.pid = uid();
        c.msg = msg;
        c.sendok = Enums.MsgState.receive.val;
        c.createAt = System.currentTimeMillis();
        return c;
    }

    /**
     * Inserts a Contact so that lookups and updateMsgList have a sender with a nickname, and
     * returns the bean insert() was called on.
     */
    private static Contact knownContact(String userId, String nickname) {
        Contact c = new Contact();
        c.userId = userId;
        c.nickname = nickname;
        c.insert();
        return c;
    }

    @Test
    public void applicationStartsWithItsDatabaseAndCrashHandler() {
        // Starting the application must install CrashHandler as the default handler and create
        // every table; the sqlite_master count is 1 for a table that exists and 0 if it is
        // missing.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        for (String table : new String[]{"DataKeyVal", "Contact", "Msg", "Muc", "MucRoom", "Chat"}) {
            assertEquals(table, 1, DataUtils.simpleQueryForLong("select count(*) from sqlite_master where type='table' and name=?", table));
        }
    }

    @Test
    public void simpleQueryBindsAnIntArgument() {
        // sendok 4 is passed as an int bind argument, so simpleQueryForLong must bind non-string
        // values; the count is 1 only if both pid and sendok match the stored row.
        Chat c = chat(uid(), "n");
        c.sendok = 4;
        c.insert();
        assertEquals(1, DataUtils.simpleQueryForLong("select count(*) from Chat where pid=? and sendok=?", c.pid, 4));
    }

    @Test
    public void chatIsInsertedOnceFoundByPidAndItsSendOkUpdated() {
        Chat c = chat(uid(), "hello");
        c.insert();
        assertTrue(c._id > 0);
        // A redelivered packet with the same pid adds no second row.
        Chat again = chat(c.jid, "hello");
        again.pid = c.pid;
        again.insert();
        assertEquals(1, DataUtils.queryCont(Chat.class, "pid=?", c.pid));

        // findByPid returns the row with the first insert's _id and fields, showing the second
        // insert left it as it was.
        Chat found = ChatDAO.findByPid(c.pid);
        assertEquals(c._id, found._id);
        assertEquals("hello", found.msg);
        assertEquals(c.jid, found.jid);

        // updateSendOK is keyed by pid and changes sendok; after delete, findByPid returns null.
        ChatDAO.updateSendOK(c.pid, 4);
        assertEquals(4, ChatDAO.findByPid(c.pid).sendok);

        ChatDAO.delete(c.pid);
        assertNull(ChatDAO.findByPid(c.pid));
    }

    @Test
    public void globalsAreSavedClearedFromMemoryAndLoadedAgain() {
        // Globals are static fields; save() writes them as key/value rows and
        // loadKeyVal(Globals.class) reads them back into the same fields.
        String me = uid();
        Globals.userId = me;
        Globals.nickname = "Ann";
        Globals.notifyVoice = 1;
        Globals.maxRoomId = 42L;
        Globals.save();

        // Clearing the fields in memory first proves the asserted values come from storage and not
        // from what save() left behind.
        Globals.userId = null;
        Globals.nickname = null;
        Globals.notifyVoice = 0;
        Globals.maxRoomId = 0;
        DataHelper.loadKeyVal(Globals.class);
        assertEquals(me, Globals.userId);
        assertEquals("Ann", Globals.nickname);
        assertEquals(1, Globals.notifyVoice);
        assertEquals(42L, Globals.maxRoomId);

        // Signing out empties the stored settings too.
        Globals.ResetGlobas();
        // userId must stay null after reloading, so ResetGlobas clears the stored rows and not
        // only the fields.
        DataHelper.loadKeyVal(Globals.class);
        assertNull(Globals.userId);
    }

    @Test
    public void knownContactIsFoundByUserIdAndRemoved() {
        String id = uid();
        knownContact(id, "Bo");
        Contact found = Contact.findByUserId(id);
        assertEquals("Bo", found.getNickname());
        assertTrue(found._id > 0);

        // removeByUserId reports true here, and afterwards the DAO lookup by the same userId finds
        // nothing.
        assertTrue(Contact.removeByUserId(id));
        assertNull(ContactDAO.findByUserId(id));
    }

    /** An Intent extra carries no _id: the update then matches the row by pid, and observers hear of it. */
    @Test
    public void updateWithoutIdMatchesByPidAndNotifies() {
        Chat c = chat(uid(), "x");
        c.sendok = Enums.MsgState.toSend.val;
        c.insert();

        // The service hands a Chat on as an Intent extra, which is marshalled through a Parcel.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("chat", c).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy arrives with _id 0, the case update() must handle by matching the row through
        // pid.
        Chat sent = (Chat) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("chat");
        parcel.recycle();
        assertEquals(0, sent._id);

        // Records every Uri the resolver reports for Chat.CONTENT_URI or any Uri below it
        // (notifyForDescendants true).
        final List<Uri> changes = new ArrayList<Uri>();
        BaseApplication.getAppContext().getContentResolver().registerContentObserver(Chat.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        // A two-line message with a link replaces the text; update() must write it to the existing
        // row.
        sent.msg = "x\nhttp://127.0.0.1:18080/upload/x.jpg";
        sent.update();

        // One row for the jid shows update() did not insert a copy; matching _id and msg show the
        // original row was rewritten.
        assertEquals(1, DataUtils.queryCont(Chat.class, "jid=?", c.jid));
        Chat stored = ChatDAO.findByPid(c.pid);
        assertEquals(c._id, stored._id);
        assertEquals(sent.msg, stored.msg);
        assertTrue(changes.contains(Chat.CONTENT_URI));
    }

    /** Received messages add up per conversation (and per private session); the total is Globals.msgUnRead. */
    @Test
    public void receivedMessagesSumTheirUnreadAndAnnounceTheSender() {
        // Collects NewMsgEvent posts from the Otto bus; the finally block unregisters it so later
        // tests do not feed this list.
        final List<NewMsgEvent> events = new ArrayList<NewMsgEvent>();
        Object listener = new Object() {
            @Subscribe
            public void on(NewMsgEvent e) {
                events.add(e);
            }
        };
        Consts.BUS.register(listener);
        try {
            String a = uid();
            String b = uid();
            knownContact(a, "A");
            knownContact(b, "B");
            // Unread total before this test, since the shared Msg table may already hold rows from
            // other tests.
            int before = (int) DataUtils.simpleQueryForLong("select sum(unread) from Msg");

            // Each call adds the second argument to the unread count of the Msg row for that peer
            // and session; the last argument picks the session, "0" being the public one, so
            // "secret" lands in a separate row for a.
            chat(a, "one").updateMsgList(a, 1, Enums.ChatType.chat, false, false, "0");
            Msg last = chat(a, "two").updateMsgList(a, 1, Enums.ChatType.chat, false, false, "0");
            chat(a, "secret").updateMsgList(a, 1, Enums.ChatType.chat, false, false, "123456");
            chat(b, "hi").updateMsgList(b, 1, Enums.ChatType.chat, false, false, "0");
            // My own message moves the conversation but adds nothing unread.
            chat(b, "mine").updateMsgList(b, 0, Enums.ChatType.chat, true, false, "0");

            // Worked count: a's public row gets 1 + 1 = 2, a's "123456" row gets 1, b's row gets 1
            // from "hi" and 0 from "mine"; three rows, adding 4 to Globals.msgUnRead. The stored
            // msg is a name prefix, a colon and the text.
            assertEquals(2, last.unread);
            assertEquals("A:two", last.msg);
            Msg publicA = DataUtils.query(Msg.class, "userId=? and roomId=?", a, "0");
            assertEquals(2, publicA.unread);
            Msg withB = DataUtils.query(Msg.class, "userId=?", b);
            assertEquals(1, withB.unread);
            assertEquals("我:mine", withB.msg);
            assertEquals(3, DataUtils.queryCont(Msg.class, "userId=? or userId=?", a, b));
            assertEquals(before + 4, Globals.msgUnRead);

            // One event per received message, 4 in all, with none for "mine"; the second is a's
            // "two" carrying the running unread of 2.
            assertEquals(4, events.size());
            assertEquals(a, events.get(1).fromUserId);
            assertEquals(2, events.get(1).unread);
        } finally {
            Consts.BUS.unregister(listener);
        }
    }

    /**
     * Only _id and createAt are set; the comparator tests below need nothing else.
     */
    private static Chat at(long id, long createAt) {
        Chat c = new Chat();
        c._id = id;
        c.createAt = createAt;
        return c;
    }

    @Test
    public void chatListOrderIsConsistentForEqualAndUnstampedTimes() {
        // Equal times fall back to _id, smaller first, so the order is total and compare(x, x) is
        // 0.
        Chat first = at(1, 5000), second = at(2, 5000);
        assertTrue(Consts.ChaListOrder.compare(first, second) < 0);
        assertTrue(Consts.ChaListOrder.compare(second, first) > 0);
        assertEquals(0, Consts.ChaListOrder.compare(first, first));
        // A row not yet stamped (createAt 0) sorts after the stamped ones.
        Chat early = at(3, 1000), unstamped = at(2, 0), late = at(1, 2000);
        List<Chat> list = new ArrayList<Chat>(Arrays.asList(late, unstamped, early));
        Collections.sort(list, Consts.ChaListOrder);
        // Expected: 1000 then 2000 by time, and the createAt 0 row last although its _id lies
        // between the other two.
        assertEquals(Arrays.asList(early, late, unstamped), list);
    }

    /** A bean whose fields have one-letter names; v is unique. */
    public static class Pin extends DataBean {
        public String k;
        public String v;

        @Override
        public String[] dbUnique() {
            return new String[]{"v"};
        }
    }

    @Test
    public void upgradeAddsAUniqueColumnAndRebuildsATableWithOneLetterFields() {
        // BaseApplication.dataHelper is saved here and restored in finally, so other tests keep
        // the app's helper after a second DataHelper is built.
        DataHelper app = BaseApplication.dataHelper;
        try {
            // Version 2 helper that knows only Pin; modifyDatabase runs directly on in-memory
            // databases (create(null)), not on the app's file.
            DataHelper helper = new DataHelper(2, Pin.class);
            // An older table without the unique column v gains it.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("create table Pin(_id INTEGER PRIMARY KEY AUTOINCREMENT,k TEXT)");
            db.execSQL("insert into Pin(k) values('a')");
            helper.modifyDatabase(db);
            ContentValues row = new ContentValues();
            row.put("k", "b");
            row.put("v", "x");
            // With v added and unique, the first insert succeeds and the identical second one
            // returns -1, as SQLiteDatabase.insert does on a constraint failure.
            assertTrue(db.insert("Pin", null, row) > 0);
            assertEquals(-1, db.insert("Pin", null, row));
            db.close();

            // A table with a column the bean dropped is rebuilt and keeps its rows.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table Pin(_id INTEGER PRIMARY KEY AUTOINCREMENT,k TEXT,v TEXT,old TEXT)");
            db.execSQL("insert into Pin(k,v,old) values('a','b','c')");
            helper.modifyDatabase(db);
            // The bean no longer has old; the rebuilt table must still hold the row with its k and
            // v values.
            assertEquals(1, db.compileStatement("select count(*) from Pin where k='a' and v='b'").simpleQueryForLong());
            db.close();
        } finally {
            BaseApplication.dataHelper = app;
        }
    }
}
