// Stand-in for the QQ Connect SDK's sign-in callback (com.tencent.tauth.IUiListener).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
