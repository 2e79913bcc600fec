/*
 * Exposes the generated AspectRatioImageView attribute array through a nested holder class.
 */
package net.fentedor.mlheroringtones;

/**
 * The styleable attribute arrays that custom views read by index.
 */
final class ViewAttrs {
    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
