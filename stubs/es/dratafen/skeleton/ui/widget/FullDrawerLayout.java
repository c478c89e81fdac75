// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout whose drawers open over the full width, without the stock margin.
 */
public class FullDrawerLayout extends DrawerLayout {

	public FullDrawerLayout(Context context) {
		super(context);
	}

	public FullDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && ((LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
				child.measure(width, height);
			}
		}
	}
}
