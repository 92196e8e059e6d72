package net.mivorio.dev341420.app361163;

/**
 * Resource ids the views read under their own names; aapt makes them from res/values.
 */
final class AppResources {
    static final class StyleableAttrs {
        /** [0] flag bits (1 adjust width, 2 adjust height), [1] heightRatio, [2] parentId, [3] widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
