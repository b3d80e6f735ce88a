/*
 * Holds one conversation's rows in datas for a ListView. initData must run first: it sets the peer
 * and session, registers on the Otto bus and reads the newest page. loadMore then adds older
 * pages, filtered by _id. Bus events add, mark sent or remove rows, each matched by pid, and the
 * bus handlers pass their changes to the UI thread. onDestroy must be called to unregister from
 * the bus.
 */
package me.ixvera.chatbase.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.event.ChatDelete;
import me.ixvera.chatbase.event.ChatSendOKEvent;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.view.SingleChatView;
import me.ixvera.chatbase.view.SingleChatView_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Rows of one conversation (jid + sessionId), oldest first. Pages of Consts.LOAT_CHAT_NUM rows are
 * read by _id, newest page first; new, acknowledged and deleted rows arrive through the bus.
 */
@EBean
public class SingleChatAdapter extends BaseAdapter {

	@RootContext
	Context context;

	public LinkedList<Chat> datas = new LinkedList<Chat>();
	/** true once no older row is left to load */
	public boolean complete;

	Contact contact;
	String jid;
	String sessionId;
	boolean isPrivate;
	ListView listView;
	/** big image URLs of the image rows bound so far, shared by every row */
	ArrayList<String> mSelectPhotos = new ArrayList<String>();

	public void initData(Contact contact, String sessionId, ListView listView) {
		this.contact = contact;
		this.jid = contact.userId;
		this.sessionId = sessionId;
		// A sessionId longer than one character counts as private, e.g. "0" is public and "15" is
		// private.
		this.isPrivate = sessionId.length() > 1;
		this.listView = listView;
		// Registered before the read, so a row stored meanwhile still arrives (once: by pid).
		Consts.BUS.register(this);
		LinkedList<Chat> page = new LinkedList<Chat>();
		// The page is read into a local list, so datas itself changes only inside showFirstPage on
		// the UI thread.
		DataUtils.appendList(false, page, Chat.class, "_id desc limit " + Consts.LOAT_CHAT_NUM,
				"jid=? and sessionId=?", jid, sessionId);
		showFirstPage(page);
	}

	@UiThread
	void showFirstPage(LinkedList<Chat> page) {
		complete = page.size() < Consts.LOAT_CHAT_NUM;
		Iterator<Chat> it = page.descendingIterator();
		while (it.hasNext()) {
			Chat c = it.next();
			// Skips a row that a bus event has already added, so a message stored during the read
			// is not shown twice.
			if (indexOf(c.pid) < 0)
				datas.addFirst(c);
		}
		notifyDataSetChanged();
	}

	int indexOf(String pid) {
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).pid.equals(pid))
				return i;
		}
		return -1;
	}

	/** Puts the next older page in front of the rows shown. */
	public void loadMore() {
		// Does nothing until initData has set jid.
		if (jid == null)
			return;
		// The size is taken before the read because appendList adds to datas directly. The caller
		// must call notifyDataSetChanged afterwards.
		int before = datas.size();
		String where = "jid=? and sessionId=?";
		String[] args = { jid, sessionId };
		// With rows shown, only rows whose _id is below that of the first row are read; with none,
		// the query matches the one in initData.
		if (!datas.isEmpty()) {
			where += " and _id<?";
			args = new String[] { jid, sessionId, String.valueOf(datas.getFirst()._id) };
		}
		DataUtils.appendList(false, datas, Chat.class, "_id desc limit " + Consts.LOAT_CHAT_NUM, where, args);
		// Fewer new rows than a full page means the history is used up; e.g. 7 rows added with a
		// page size of 20 sets complete.
		complete = datas.size() - before < Consts.LOAT_CHAT_NUM;
	}

	public void onDestroy() {
		Consts.BUS.unregister(this);
	}

	@Subscribe
	public void onChat(Chat chat) {
		// Keeps only rows of this conversation; sessionId is compared as text because the row
		// holds a long.
		if (jid != null && jid.equals(chat.jid) && sessionId.equals(String.valueOf(chat.sessionId)))
			addChat(chat);
	}

	@UiThread
	void addChat(Chat chat) {
		// A duplicate pid is dropped, so a row that the page read already loaded is not added
		// again.
		if (indexOf(chat.pid) < 0) {
			datas.addLast(chat);
			notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onChatSendOK(ChatSendOKEvent evt) {
		markSent(evt.pid, evt.createAt);
	}

	@UiThread
	void markSent(String pid, long createAt) {
		// The row also takes the createAt from the event; a pid that is not shown is ignored.
		int i = indexOf(pid);
		if (i >= 0) {
			datas.get(i).sendok = Enums.MsgState.sendOk.val;
			datas.get(i).createAt = createAt;
			notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onChatDelete(ChatDelete evt) {
		removeChat(evt.chat.pid);
	}

	@UiThread
	void removeChat(String pid) {
		int i = indexOf(pid);
		if (i >= 0) {
			datas.remove(i);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return datas.get(position)._id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when it is a SingleChatView; otherwise it builds the generated
		// SingleChatView_.
		SingleChatView view = convertView instanceof SingleChatView ? (SingleChatView) convertView
				: SingleChatView_.build(context);
		view.buildView(contact, datas.get(position), position, datas, isPrivate, sessionId, mSelectPhotos);
		return view;
	}
}
