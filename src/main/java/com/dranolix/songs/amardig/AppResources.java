package com.dranolix.songs.amardig;

/**
 * Resource-id arrays the widgets read, backed by the generated R class.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /** Sorted by attr id: [0] forceRatio, [1] heightRatio, [2] ratioAnchor, [3] widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
