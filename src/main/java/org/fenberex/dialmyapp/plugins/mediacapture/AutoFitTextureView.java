/*
 * A TextureView that, once given an aspect ratio, measures itself to the largest size of that
 * ratio fitting inside the space its parent offers; until a ratio is set, or when either side is
 * zero, it takes the full offered size. setAspectRatio stores the ratio and asks for a new layout
 * pass, so onMeasure applies it.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion matters, so 4,3 and 640,480 give the same result; passing zero for
     * either side makes the view fill its offered space again, and negative values throw.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMeassureSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeassureSize = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(widthMeassureSize, heightMeassureSize);
        }
        else {
            // Example: offered 1080x1920 with ratio 3:4 gives 1920*3/4 = 1440, and 1080 < 1440, so
            // the height becomes 1080*4/3 = 1440 and the view measures 1080x1440; integer division
            // truncates any remainder.
            if (widthMeassureSize < heightMeassureSize * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(widthMeassureSize,
                        widthMeassureSize * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(heightMeassureSize * mRatioWidth / mRatioHeight,
                        heightMeassureSize);
            }
        }
    }

}
