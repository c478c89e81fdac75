// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose links open on a tap, whether or not its text is selectable.
 * addClickableExtendedLinks also links URIs of other schemes (ftp://, market://, ...) that
 * Linkify leaves out.
 */
public class ClickableLinksTextView extends TextView {

	private static final Pattern EXTENDED_LINK = Pattern.compile("\\b([a-zA-Z][a-zA-Z0-9+.-]*)://\\S+");

	public ClickableLinksTextView(Context context) {
		super(context);
	}

	public ClickableLinksTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableLinksTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addClickableExtendedLinks() {
		SpannableString text = SpannableString.valueOf(getText());
		Matcher matcher = EXTENDED_LINK.matcher(text);
		while (matcher.find()) {
			// web links are Linkify's
			if (!matcher.group(1).toLowerCase().matches("https?|rtsp")) {
				text.setSpan(new ExtendedLinkSpan(matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(text, BufferType.SPANNABLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ClickableSpan link = getLinkAt(event);
		int action = event.getActionMasked();
		if (link != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
			if (action == MotionEvent.ACTION_UP) {
				link.onClick(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private ClickableSpan getLinkAt(MotionEvent event) {
		Layout layout = getLayout();
		if (layout == null || !(getText() instanceof Spanned)) {
			return null;
		}
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		return links.length > 0 ? links[0] : null;
	}

	private static class ExtendedLinkSpan extends ClickableSpan {

		private final String _url;

		ExtendedLinkSpan(String url) {
			_url = url;
		}

		@Override
		public void onClick(View widget) {
			try {
				widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
			} catch (ActivityNotFoundException e) {
				// nothing on the device opens this kind of link
			}
		}
	}
}
