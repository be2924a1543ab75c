/*
 * Static helpers for the legacy UI: fixed brand and chart colours, conversion of colours to
 * normalized floats, a cached Dutch locale, and font and drawable handling for views styled with
 * LegacyView attributes. FontCache sends a few legacy font names to FontLoader fonts and loads any
 * other name once from the legacy_fonts asset folder, keeping it for reuse. FontSpan,
 * setTitleWithFont and applyFontFromAttrs all get their typefaces through FontCache.
 * applyCompoundDrawables reads normal and selected drawables for each side and replaces only the
 * sides that have at least one, using state lists built by createStateDrawable.
 */
package nl.elletec.routeradar.__legacy__.app;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.StateSet;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;

public class UiUtils {
	
	/**
	 * Set on the first getDutchLocale call and never reset, so a fallback default locale stays
	 * fixed even if the default later changes.
	 */
	private static Locale cachedLocale = null;
	
	public static final int brandRed = Color.rgb(181,25,13);
	public static final int alertRed = Color.rgb(255,18,0);
	public static final int warningOrange = Color.rgb(245,152,7);
	public static final int neutralGray = Color.rgb(84,82,67);
	
	/**
	 * Eight fixed colours for chart series.
	 */
	public static final int[] chartPalette = new int[] {
		Color.rgb(71, 169, 255),
		Color.rgb(182, 164, 10),
		Color.rgb(219, 126, 68),
		Color.rgb(241, 110, 146),
		Color.rgb(100, 137, 137),
		Color.rgb(125, 66, 171),
		Color.rgb(94, 176, 11),
		Color.rgb(17, 56, 108),
	};
	
	/**
	 * Returns red, green, blue and alpha, each in 0..1; brandRed gives about {0.710, 0.098, 0.051,
	 * 1.0}.
	 */
	public static float[] toNormalizedRgba(int color) {
		return new float[] {
			Color.red(color) / 255.f,
			Color.green(color) / 255.f,
			Color.blue(color) / 255.f,
			Color.alpha(color) / 255.f,
		};
	}
	
	/**
	 * The first available locale with language "nl" and country "NL" wins; when none exists, the
	 * default locale is used.
	 */
	public static Locale getDutchLocale() {
		if (cachedLocale == null) {
			Locale[] locales = Locale.getAvailableLocales();
			for (int i = 0; i < locales.length; ++i) {
				Locale locale = locales[i];
				if ("NL".equals(locale.getCountry()) && "nl".equals(locale.getLanguage())) {
					cachedLocale = locale;
					break;
				}
			}
			if (cachedLocale == null) {
				cachedLocale = Locale.getDefault();
			}
		}
		return cachedLocale;
	}

	/**
	 * An IllegalArgumentException while building the styled title falls back to the plain,
	 * unstyled title.
	 */
	public static void setTitleWithFont(Context context, ActionBar actionBar, CharSequence title) {
		try {
			SpannableString styledTitle = new SpannableString(title);
			styledTitle.setSpan(new FontSpan(context, "SofiaProBold.otf"), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(styledTitle);
		} catch (IllegalArgumentException e) {
			actionBar.setTitle(title);
		}
	}

	public static void applyFontFromAttrs(Context context, TextView view, TypedArray a) {
		// Without a fontName attribute the view keeps its current typeface.
		String fontFamily = a.getString(R.styleable.LegacyView_fontName);
		if (fontFamily != null) {
			view.setTypeface(FontCache.getTypeface(context, fontFamily));
		}
	}

	
	/**
	 * Only drawableLeftSelected set replaces the left side and leaves top, right and bottom as
	 * already set on the view.
	 */
	public static void applyCompoundDrawables(final Context context, final TextView view, final TypedArray a) {
		Drawable leftNormal = a.getDrawable(R.styleable.LegacyView_drawableLeftNormal);
		Drawable leftSelected = a.getDrawable(R.styleable.LegacyView_drawableLeftSelected);
		Drawable rightNormal = a.getDrawable(R.styleable.LegacyView_drawableRightNormal);
		Drawable rightSelected = a.getDrawable(R.styleable.LegacyView_drawableRightSelected);
		Drawable topNormal = a.getDrawable(R.styleable.LegacyView_drawableTopNormal);
		Drawable topSelected = a.getDrawable(R.styleable.LegacyView_drawableTopSelected);
		Drawable bottomNormal = a.getDrawable(R.styleable.LegacyView_drawableBottomNormal);
		Drawable bottomSelected = a.getDrawable(R.styleable.LegacyView_drawableBottomSelected);
		if (leftNormal != null || leftSelected != null ||
				rightNormal != null || rightSelected != null ||
				topNormal != null || topSelected != null ||
				bottomNormal != null || bottomSelected != null) {
			// Array slots follow getCompoundDrawables order: left, top, right, bottom.
			Drawable[] drawables = view.getCompoundDrawables();
			StateListDrawable left = createStateDrawable(leftNormal, leftSelected);
			drawables[0] = left != null ? left : drawables[0];
			StateListDrawable top = createStateDrawable(topNormal, topSelected);
			drawables[1] = top != null ? top : drawables[1];
			StateListDrawable right = createStateDrawable(rightNormal, rightSelected);
			drawables[2] = right != null ? right : drawables[2];
			StateListDrawable bottom = createStateDrawable(bottomNormal, bottomSelected);
			drawables[3] = bottom != null ? bottom : drawables[3];
			view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
		}
	}

	/**
	 * StateListDrawable uses the first entry that matches, so the selected and checked entries
	 * must come before the wildcard normal one; with only a selected drawable, an unselected view
	 * shows nothing. Returns null when both inputs are null.
	 */
	private static StateListDrawable createStateDrawable(Drawable normal, Drawable selected) {
		if (selected != null || normal != null) {
			StateListDrawable drawable = new StateListDrawable();
			if (selected != null) {
				drawable.addState(new int[] { android.R.attr.state_selected }, selected);
				drawable.addState(new int[] { android.R.attr.state_checked }, selected);
			}
			if (normal != null) {
				drawable.addState(StateSet.WILD_CARD, normal);
			}
			return drawable;
		}
		return null;
	}

    public static class FontCache {

        /**
         * Entries are never evicted, so each asset font is created at most once per process.
         */
        private static final Map<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

        /**
         * "SofiaProBold.otf" and "rtl_graphiktt_semibold.ttf" both return the semibold FontLoader
         * font without touching the cache, while "Other.ttf" is created from
         * "legacy_fonts/Other.ttf" on first request and the same Typeface is returned afterwards.
         * A null name throws NullPointerException at the string switch.
         */
        public static Typeface getTypeface(Context context, String fileName) {
        	// Legacy font names are served by the FontLoader fonts
        	switch(fileName) {
        	case "rtl_graphiktt_regular.ttf":
        	case "SofiaProRegular.otf":
            	return FontLoader.loadTypeface(context, "font/rtl_graphiktt_regular.ttf");

        	case "rtl_graphiktt_semibold.ttf":
        	case "SofiaProBold.otf":
            	return FontLoader.loadTypeface(context, "font/rtl_graphiktt_semibold.ttf");
            	
        	case "rtl_graphiktt_medium.ttf":
            	return FontLoader.loadTypeface(context, "font/rtl_graphiktt_medium.ttf");
        	
        	}
        	
            // The synchronized block makes the contains-then-put step atomic, so concurrent
            // callers create a font only once.
            synchronized (typefaceCache) {
                if (!typefaceCache.containsKey(fileName)) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "legacy_fonts/" + fileName);
                    typefaceCache.put(fileName, typeface);
                    return typeface;
                } else {
                    return typefaceCache.get(fileName);
                }
            }
        }
    }

    public static class FontSpan extends MetricAffectingSpan {
        /**
         * Resolved once in the constructor, so measuring and drawing reuse the same typeface.
         */
        private final Typeface typeface;

        public FontSpan(Context context, String fontAssetName) {
            typeface = FontCache.getTypeface(context, fontAssetName);
        }

        /**
         * Measuring and drawing apply the same typeface and subpixel flag, so the measured text
         * width matches the drawn text.
         */
        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }	
	
}
