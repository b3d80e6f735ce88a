/*
 * Two no-argument hooks that a screen implements and calls in turn.
 */
package me.ixvera.shanyu.interfaces;

/**
 * 界面的两步初始化：先取资源和控件，再填充数据
 */
public interface DrawableUI {
	void initUIResources();

	void initUIDate();
}
