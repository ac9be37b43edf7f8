/*
 * Builds inflated TextViews itself with a Typeface loaded once from assets. For every other tag it
 * returns null, so the inflater falls back to its normal creation.
 */
package hk.teldato.swedawatch.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import hk.teldato.swedawatch.model.Model;

/**
 * Gives every inflated TextView the app's default font, the asset named by the
 * Model.getAppDefaultFont() meta-data. Other views are left to normal inflation.
 */
public class FontLayoutInflaterFactory implements LayoutInflater.Factory {

	/**
	 * Static, so one Typeface is shared by all factories for the life of the process; a later
	 * change of the font name is not picked up.
	 */
	private static Typeface typeface;

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		String font = Model.getAppDefaultFont();
		// Matches only the bare tag TextView; Button or fully qualified names don't match and keep
		// their own fonts.
		if (!"TextView".equals(name) || font == null) {
			return null;
		}
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), font);
		}
		// Passing attrs keeps the layout's XML attributes; setTypeface then overrides any font
		// those set.
		TextView textView = new TextView(context, attrs);
		textView.setTypeface(typeface);
		return textView;
	}
}
