/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped at a fraction
 * of a chosen ancestor's size. The constructor reads the adjust flags, ancestor id and ratios once
 * from XML attributes. onMeasure then subtracts padding from the incoming spec sizes and lowers
 * them to the ancestor cap when one applies. It hands super.onMeasure either exact specs computed
 * from the drawable or the original specs when no adjustment is possible.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that allows you to adjust one dimension of it to fill certain percentage of another view
 * while preserving image aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 when the attribute is absent, which turns off the ancestor cap.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width used as the cap; when both ratios keep their default of
     * 1.0, no cap is applied.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get flags
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 adjusts width and bit 2 adjusts height, so 3
        // adjusts both and 0 adjusts neither.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling gives the TypedArray back, so every attribute read has to happen before this
        // call.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        double widthSize = MeasureSpec.getSize(widthMeasureSpec);
        double heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate width and height available for image after discounting any interior padding
        int interiorWidth = getPaddingLeft() + getPaddingRight();
        int interiorHeight = getPaddingTop() + getPaddingBottom();
        widthSize -= interiorWidth;
        // From here on the sizes are content sizes; padding is added back only when the exact
        // specs are built.
        heightSize -= interiorHeight;

        // Locate parent view
        if (parentId != -1) {
            // The ancestor search runs only when at least one ratio differs from 1.0, so a
            // parentId with both ratios left at 1.0 has no effect.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = (View) getParent();
                while (parent != null) {
                    if (parent.getId() == parentId ) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            double clampWidth, clampHeight;
                            // Positive layout sizes are fixed pixel sizes, while MATCH_PARENT and
                            // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                            // measured size. Example: width 1000, widthRatio 0.5 and 20 px of
                            // horizontal padding give clampWidth 480.
                            if (params.width > 0) {
                                clampWidth = (double) params.width * widthRatio - interiorWidth;
                            }
                            else {
                                clampWidth = (double) parent.getMeasuredWidth() * widthRatio - interiorWidth;
                            }
                            if (params.height > 0) {
                                clampHeight = (double) params.height * heightRatio - interiorHeight;
                            }
                            else {
                                clampHeight = (double) parent.getMeasuredHeight() * heightRatio - interiorHeight;
                            }
                            // A cap can only lower the available size, and a cap of zero or less,
                            // such as one from an ancestor not yet measured, is ignored.
                            if (clampWidth > 0 && widthSize > clampWidth) {
                                widthSize = clampWidth;
                            }
                            if (clampHeight > 0 && heightSize > clampHeight) {
                                heightSize = clampHeight;
                            }
                        }
                        // The walk stops at the first ancestor with the id, even when that
                        // ancestor has no layout params.
                        break;
                    }
                    // Reaching a parent that is not a View ends the walk with no cap applied.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double dw = (double) drawable.getIntrinsicWidth();
                double dh = (double) drawable.getIntrinsicHeight();
                if (dw > 0.0 && dh > 0.0) {
                    // Scale the drawable to fit the available space after discounting padding
                    double max_w = Math.abs((double) widthSize / dw);
                    double max_h = Math.abs((double) heightSize / dh);
                    // Taking the smaller factor fits the whole drawable inside both limits.
                    // Example: a 200x100 drawable in 400x400 gives factors 2 and 4, so zoom is 2
                    // and the result is 400x200 plus padding, rounded to nearest by adding 0.5
                    // before truncating.
                    double zoom = Math.min(max_w, max_h);
                    dw *= zoom;
                    dh *= zoom;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dw + 0.5) + interiorWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dh + 0.5) + interiorHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // A drawable without a positive intrinsic size leaves the original specs in
                    // place.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                double dw = (double) drawable.getIntrinsicWidth();
                if (dw > 0.0) {
                    double dh = (double) drawable.getIntrinsicHeight();
                    // Height follows from width as intrinsic height times available width over
                    // intrinsic width. Example: a 200x100 drawable with 400 px available gives 200
                    // px plus vertical padding. The width spec is passed on unchanged.
                    dw = dh * widthSize / dw;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(dw + 0.5) + interiorHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                double dh = (double) drawable.getIntrinsicHeight();
                if (dh > 0.0) {
                    double dw = (double) drawable.getIntrinsicWidth();
                    // This mirrors the width case, so dw times the available height over dh
                    // becomes the width, held in dh. Example: a 200x100 drawable with 300 px of
                    // height gives 600 px plus horizontal padding.
                    dh = dw * heightSize / dh;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dh + 0.5) + interiorWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
