/*
 * Builds every listed panel once, stacks all their views in a single full-screen container and
 * keeps them in a map keyed by name, so that switching screens only flips visibility instead of
 * creating views. switchView tracks the one visible panel, and the container forwards the back key
 * to that panel, so a panel can react to back only while it is current.
 */
package com.misarel.happyfish.views;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.misarel.happyfish.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ActivityView}的管理类。
 * 此类包含一个map列表，可通过名字来得到ActivityView。所有
 * ActivityViews显示与隐藏都由此类来完成。
 * {@link LayoutContainer}它仅容纳所有的ActivityView.
 *
 */
public class ActivityViewManager {
    /**
     * 容器，仅容纳所有的ActivityView.
     */
	private LayoutContainer container;

    /**
     * ActivityView列表.
     */
	private Map<String, ActivityView> map;

    /**
     * 当前显示的ActivityView.
     */
	private ActivityView currentActivityView;

    /**
     * 初始化所有的ActivityViews.
     *
     * @param context Current ApplicationActivity.
     * @param parentView The AndroidUI layout's root.
     */
    @SuppressWarnings("unchecked")
	public ActivityViewManager(Context context, ViewGroup parentView) {
        // Each class is instantiated by reflection below, so every entry needs a public
        // no-argument constructor.
        Class<ActivityView> classes[] = new Class[] {
                ContactUsActivityView.class,
				SplashActivityView.class };

		container = new LayoutContainer(this, context);
		// The container is attached before any panel view is added to it, and it stays in the
		// parent for the manager's whole life.
		parentView.addView(container);
		try {
			map = new HashMap<String, ActivityView>(classes.length);
            for (Class<ActivityView> cls : classes) {
				ActivityView view = cls.newInstance();
				view.init(context);
				// Every panel starts hidden; nothing becomes visible until switchView picks a
				// name.
				view.setVisibility(View.INVISIBLE);
				String key = view.getName();
				// Names are map keys, so a duplicate name replaces the earlier map entry while
				// that earlier view stays inside the container.
				map.put(key, view);
				container.addView(view.getView());
			}
		} catch (Exception e) {
			// Any failure ends the loop here: panels registered before it remain usable, and the
			// later ones are simply absent from the map and the container.
			LogUtils.e("Unable to init ActivityViewManager", e);
		}
	}

    /**
     * 获取ActivityView列表。
     *
     * @return The list.
     */
	public List<ActivityView> getAllViews() {
		// Returns a fresh copy in HashMap order, so callers can change the list without touching
		// the map.
		return new ArrayList<ActivityView>(map.values());
	}

    /**
     * 获取当前显示的ActivityView示示名。
     *
     * @return The name.
     */
	public String getCurrentActivityViewName() {
		if (currentActivityView != null)
			return currentActivityView.getName();
		// Stays null until switchView has found a name in the map at least once.
		return null;
	}

    /**
     * 获取当前显示ActivityView示。
     *
     * @return The ActivityView.
     */
	public ActivityView getCurrentActivityView() {
		return currentActivityView;
	}

    /**
     * 切换当前显示的ActivityView.
     *
     * @param name The new ActivityView's name.
     */
	public void switchView(String name) {
        if (currentActivityView != null) {
            // Switching to the current name re-shows it, which undoes an earlier hideAllViews, and
            // refocuses the container so key events keep arriving.
            if (currentActivityView.getName().equals(name)) {
                currentActivityView.setVisibility(View.VISIBLE);
            container.requestFocus();
                return;
            }
			currentActivityView.setVisibility(View.INVISIBLE);
		}

        // An unknown name leaves every panel hidden, yet currentActivityView still points at the
        // panel that was just hidden.
        ActivityView activityView = map.get(name);
        if (activityView != null) {
            activityView.setVisibility(View.VISIBLE);
            currentActivityView = activityView;
            container.requestFocus();
        }
	}

    /**
     * 隐藏所有的ActivityView.
     */
	public void hideAllViews() {
        if (currentActivityView != null) {
            // Only the current panel is hidden and the reference is kept, so switchView with the
            // same name shows it again.
            currentActivityView.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * 容器，仅仅包含所有的ActivityView.
     */
    static class LayoutContainer extends FrameLayout {
		ActivityViewManager manager;

        public LayoutContainer(ActivityViewManager manager, Context context) {
			super(context);
			this.manager = manager;
            setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
            setBackgroundColor(Color.WHITE);
            setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // Returning true consumes every touch, so touches never fall through to views
                    // behind the container.
                    return true;
                }
            });
            // Lets requestFocus succeed in touch mode, which is how key events such as back reach
            // onKeyDown below.
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ActivityView view = manager.getCurrentActivityView();
                if (view != null) {
                    // The current panel's result is returned as is, so a panel that returns false
                    // leaves the back key unhandled.
                    return view.onKeyDown(keyCode, event);
                }
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
