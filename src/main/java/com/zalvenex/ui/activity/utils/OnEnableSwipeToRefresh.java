/*
 * Single-method callback that takes whether swipe-to-refresh should be enabled.
 */
package com.zalvenex.ui.activity.utils;

public interface OnEnableSwipeToRefresh {

    void setEnableSwipeToRefresh (boolean enable);

}
