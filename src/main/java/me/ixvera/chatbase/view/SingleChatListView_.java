/*
 * Subclass that does this package's view wiring and thread routing. Each constructor injects the
 * SingleChatAdapter_ instance while its own change notifier is active, then restores the previous
 * notifier. The first onFinishInflate finds refreshableView and listView, then calls initListView
 * and initView; build() calls onFinishInflate itself for views made in code. stop, init and
 * playStep are moved to the main thread, with playStep delayed 300 ms. The registAudioEvent and
 * onListViewGoToEndEvent overrides only re-declare @Subscribe and pass the event through.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.SingleChatAdapter_;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleChatListView_ extends SingleChatListView implements HasViews, OnViewChangedListener {

	/**
	 * Ensures view binding and initView run only on the first onFinishInflate, even when build()
	 * has already called it.
	 */
	private boolean alreadyInflated_ = false;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public SingleChatListView_(Context context) {
		super(context);
		init_();
	}

	public SingleChatListView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static SingleChatListView build(Context context) {
		SingleChatListView_ instance = new SingleChatListView_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The listener is registered on this view's notifier, not on whichever one was current;
		// the old one is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		adapter = SingleChatAdapter_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static SingleChatListView build(Context context, AttributeSet attrs) {
		SingleChatListView_ instance = new SingleChatListView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Views are bound before initListView and initView, which both use them.
		refreshableView = (SwipeRefreshLayout) hasViews.findViewById(R.id.refreshableView);
		listView = (ListView) hasViews.findViewById(R.id.listView);
		initListView();
		initView();
	}

	@Override
	@Subscribe
	public void registAudioEvent(AudioEvent event) {
		super.registAudioEvent(event);
	}

	@Override
	@Subscribe
	public void onListViewGoToEndEvent(ListViewGoToEndEvent evt) {
		super.onListViewGoToEndEvent(evt);
	}

	/**
	 * Bound to the main looper, so every posted call runs on the UI thread whatever thread calls
	 * it.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void stop(final String url) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				SingleChatListView_.super.stop(url);
			}
		});
	}

	@Override
	public void playStep(final AudioEvent event) {
		// Runs the parent's playStep 300 ms later on the UI thread.
		handler_.postDelayed(new Runnable() {

			@Override
			public void run() {
				SingleChatListView_.super.playStep(event);
			}
		}, 300);
	}

	@Override
	public void init(final Contact contact, final String sesseionId, final ChatEditor editor) {
		// The parent's init runs later on the UI thread. The caller returns before the adapter is
		// bound.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				SingleChatListView_.super.init(contact, sesseionId, editor);
			}
		});
	}

}
