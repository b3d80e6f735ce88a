/*
 * Callback base: subclasses supply onSuccess, while onFail returns true and onLoading does nothing
 * unless overridden.
 */
package me.ixvera.chatbase;

public abstract class CallBack<E> {
    public abstract void onSuccess(E param) throws Exception;

    public boolean onFail() {
        return true;
    }

    public void onLoading(long total, long current) {
    };
}
