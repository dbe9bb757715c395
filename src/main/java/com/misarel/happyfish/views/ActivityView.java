/*
 * Defines the base for panels that are shown and hidden inside one screen: a subclass builds its
 * widgets in init, returns them from getView and is identified by the string from getName.
 */
package com.misarel.happyfish.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

/**
 * 在应用的activity中显示的view的抽象类。
 * 所有的ActivityView实现类都需要实现此抽象类。
 */
public abstract class ActivityView {
    /**
     * 此activity view的名字，但每个ActivityView的子类都必须实现此方法。
     * 此名字在窗口所有列表中必须是唯一的。
     *
     * @return 此activityView的名字.
     */
	abstract String getName();

    /**
     * 对此ActivityView类的初始化函数。
     *
     * @param context Current ApplicationActivity.
     */
	abstract void init(Context context);

    /**
     * 此ActivityView类配置的主要view。
     *
     * @return 主要view.
     */
	abstract View getView();

    /**
     * 改变view的可见性。
     * 
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
		// getView must already return a built view, so init has to run before any visibility
		// change.
		View v = getView();
		v.setVisibility(visibility);
	}

    /**
     * 对back键提供活动界面。
     * 
     * @param keyCode
     * @param event
     * @return True if the screen is handled.
     */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false reports the key as unhandled, so the caller falls back to its own
		// default handling.
		return false;
	}

}
