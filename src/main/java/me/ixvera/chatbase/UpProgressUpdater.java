/*
 * Progress callback for HttpUtil transfers that writes the percentage into a ProgressBar attached
 * with addProgressBar. Updates are ignored while no bar is attached or while the bar is GONE.
 */
package me.ixvera.chatbase;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.utils.HttpUtil;

public class UpProgressUpdater implements HttpUtil.ProgressUpdater{
	ProgressBar progressBar;
	ImageView sendError;
	/**
	 * Ignores the file and returns this, so calls can be chained.
	 */
	public UpProgressUpdater setFile(File file) {
		return this;
	}
 
	@Override
	public void downloadProgressUpdate(int percent) {
		if(progressBar != null && progressBar.getVisibility() != View.GONE){
			progressBar.setProgress(percent);
		}
	}
	public void addProgressBar(ProgressBar pbar,ImageView sendError,BaseChat muc) {
		this.progressBar = pbar;
		this.sendError = sendError;
	}
}
