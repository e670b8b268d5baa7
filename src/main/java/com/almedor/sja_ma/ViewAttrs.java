package com.almedor.sja_ma;

/**
 * Attribute sets of the app's custom views, in the order each view reads them.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** 0 scale flags, 1 height ratio, 2 ratio-parent id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
            R.attr.aspectFit, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio
        };
    }
}
