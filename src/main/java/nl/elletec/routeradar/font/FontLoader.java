package nl.elletec.routeradar.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads a Typeface from the assets folder. Provides Typefaces cached by filename;
 * returns null when the font cannot be loaded.
 */
public class FontLoader
{
    /**
     * Keyed by asset path; a loaded typeface stays cached for the life of the process.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context context, String file)
    {
        // The check and the put happen under one lock, so two threads never both load the same
        // file.
        synchronized (cache)
        {
            if (!cache.containsKey(file))
            {
                try
                {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), file);
                    cache.put(file, typeface);
                }
                catch (Exception e)
                {
                    // Failures are not cached: each later call retries the load and returns null
                    // again.
                    return null;
                }
            }
            return cache.get(file);
        }
    }
}
