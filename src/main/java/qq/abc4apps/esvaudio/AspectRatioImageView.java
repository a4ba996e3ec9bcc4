/*
 * Sizes the image view from its drawable's aspect ratio, fitting the drawable to the available
 * width, the available height, or both, as chosen by a bit-flag attribute. Both ratios, an
 * ancestor id and the fit mode are read once in the constructor. onMeasure may first shrink the
 * available space to a fraction of that ancestor's size. It then turns the drawable's intrinsic
 * size into exact measure specs for ImageView.onMeasure. With no drawable, no fit bits or an
 * unusable intrinsic size, the incoming specs pass through unchanged.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int scaling = ta.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 0 of fit turns on width fitting and bit 1 turns on height fitting, so 3 sets both
        // and 0 sets neither; with neither set, measuring is left entirely to ImageView.
        this.fitWidth = (scaling & 1) == 1;
        this.fitHeight = (scaling & (1 << 1)) == (1 << 1);
        // View.NO_ID means no ancestor id was given, which turns off the ancestor cap.
        this.parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor cap is skipped even
        // if parentId is set.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
	}

	/**
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingInsetH = this.getPaddingLeft() + this.getPaddingRight();
        int paddingInsetV = this.getPaddingTop() + this.getPaddingBottom();
        // dw and dh are the content sizes left once padding is removed; they can go negative when
        // the padding exceeds the spec size.
        double dw = MeasureSpec.getSize(widthMeasureSpec) - paddingInsetH;
        double dh = MeasureSpec.getSize(heightMeasureSpec) - paddingInsetV;
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // If width and/or height ratio set, and the ratio is something other than 1.0, check parent
            // The walk ends at the root, whose parent is not a View.
            View parent = getParent() instanceof View ? (View)getParent() : null;
            while (parent!=null){
                if(parent.getId() == this.parentId){
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double pw;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (params.width > 0) {
                            pw = (double) params.width;
                        } else {
                            pw = (double) parent.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives mw = 1000 * 0.5 - 20 = 480.
                        double mw = pw * this.widthRatio - paddingInsetH;
                        double mh;
                        if (params.height > 0) {
                            mh = (double) params.height * this.heightRatio - paddingInsetV;
                        } else {
                            mh = (double) parent.getMeasuredHeight() * this.heightRatio - paddingInsetV;
                        }
                        // The cap can only narrow the space, and a cap of zero or less is ignored.
                        if (mw > 0 && dw > mw) dw = mw;
                        if (mh > 0 && dh > mh) dh = mh;
                    }
                    // Only the nearest ancestor with the matching id is used; the walk stops there
                    // even if it has no layout params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.fitWidth && this.fitHeight) {
                double iw = (double)drawable.getIntrinsicWidth();
                double ih = (double)drawable.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Math.abs turns a negative dw or dh into a positive scale; the smaller scale
                    // wins so the drawable fits both ways, e.g. dw 480, dh 800 and a 200x100
                    // drawable give scales 2.4 and 8, so 2.4.
                    double scaleW = Math.abs(dw / iw);
                    double scaleH = Math.abs(dh / ih);
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before truncating rounds to the nearest pixel, and the padding is
                    // added back so the spec covers the whole view: 200 * 2.4 = 480 plus padding.
                    int dimW = paddingInsetH + (int)((iw * scale) + 0.5);
                    int dimH = paddingInsetV + (int)((ih * scale) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(dimW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dimH, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so there is no ratio to keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {
                double iw = (double)drawable.getIntrinsicWidth();
                if (iw > 0) {
                    double ih = (double)drawable.getIntrinsicHeight();
                    // Height follows the width, keeping the ratio, and the width spec is passed on
                    // unchanged; e.g. dw 300 and a 400x200 drawable give 150 plus vertical
                    // padding.
                    int dimH = paddingInsetV + (int)((dw * ih / iw) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dimH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight) {
                double ih = (double)drawable.getIntrinsicHeight();
                if (ih > 0) {
                    double iw = (double)drawable.getIntrinsicWidth();
                    // Width follows the height the same way; e.g. dh 300 and a 200x400 drawable
                    // give 150 plus horizontal padding.
                    int dimW = paddingInsetH + (int)((dh * iw / ih) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(dimW, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
	}
}
