/*
 * Sets up a title bar in one call, showing or hiding a back and a next button and setting the
 * title text.
 */
package me.ixvera.chatbase.utils;

import android.view.View;
import android.widget.TextView;

public class UIUtil {

	public static void updateTitle(TextView backButton, Boolean isVisible,
			int back, String backText, TextView textView, String title,
			TextView nextButton, Boolean isNvisible, int next, String nextText) {

		if (isVisible) {
			backButton.setVisibility(View.VISIBLE);
			// A resource id of 0 keeps the current background; a shown button must be non-null,
			// while null is only tolerated when hiding it.
			if (back != 0)
				backButton.setBackgroundResource(back);
			backButton.setText(backText);
		} else if (backButton != null) {
			backButton.setVisibility(View.GONE);
		}

		if (isNvisible) {
			nextButton.setVisibility(View.VISIBLE);
			if (next != 0)
				nextButton.setBackgroundResource(next);
			nextButton.setText(nextText);
		} else if (nextButton != null) {
			nextButton.setVisibility(View.GONE);
		}

		if (textView != null)
			textView.setText(title);
	}
}
