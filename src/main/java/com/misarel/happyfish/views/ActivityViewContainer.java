package com.misarel.happyfish.views;

/**
 * ActivityView位于活动界面中的容器。
 */
public interface ActivityViewContainer {
    /**
     * 封闭ActivityView接口。
     * 子ActivityView类可以通过调用此函数来关闭本身。
     *
     * @param view The ActivityView to close.
     */
	void onClose(ActivityView view);
}
