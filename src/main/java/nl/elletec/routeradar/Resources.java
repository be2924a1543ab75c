package nl.elletec.routeradar;

/**
 * Attribute sets the custom widgets read by index.
 */
public final class Resources {

    /**
     * The widgets read attributes by position in this array, so its attribute order must keep
     * those indexes.
     */
    public static final class Styleables {

        /**
         * The widgets read: 10 the font file, 12/13, 14/15, 16/17 and 18/19 the bottom, left,
         * right and top drawables (normal/selected), 39 heightFollowsWidthUntil and 64 checked.
         */
        public static final int[] View = R.styleable.LegacyView;
    }
}
