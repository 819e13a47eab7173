/*
 * Measures an ImageView so that its content box follows the drawable's aspect ratio. The space to
 * fill is the incoming measure size minus padding. It can be capped to a fraction of an ancestor
 * view picked by id. Depending on the forceRatio flags, the drawable is fitted inside that space
 * on both axes, or one side is derived from the other. The result is passed to ImageView as
 * EXACTLY specs. With no drawable, or no force flag, ImageView measures normally.
 */
package com.dranolix.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that tries to preserve its {@link Drawable}'s aspect ratio.
 */
public class AspectRatioImageView extends ImageView 
{
    private final boolean forceWidthRatio;
    private final boolean forceHeightRatio;
    /**
     * Fractions of the anchor's width and height that the content may take. When both stay at 1.0,
     * the anchor search is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor used as the size reference; -1 means none is set.
     */
    private final int ratioAnchorId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // forceRatio holds the force flags: bit 1 forces the width ratio, bit 2 the height ratio
        forceWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_forceRatio, 0) & 1) == 1;
        forceHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_forceRatio, 0) & 2) == 2;
        ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();
        // aw and ah are the room left for the drawable itself, after padding.
        double aw = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double ah = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
        
        // Walks up the parents until one has the anchor id; it stops at the first match or when
        // the parent is no longer a View.
        if(ratioAnchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        View anchor = (View) getParent();
	        while(anchor != null) {
	        	if(anchor.getId() == ratioAnchorId) {
					ViewGroup.LayoutParams lp = anchor.getLayoutParams();
	        		if(lp == null) break;
	        		
	        		// A fixed positive layout width is used as is; MATCH_PARENT and WRAP_CONTENT
	        		// are negative constants, so the anchor's last measured width is used instead.
	        		// Example: lp.width 400, widthRatio 0.5, hpadding 20 gives aw2 = 180.
	        		double aw2 = (lp.width > 0) ? lp.width : anchor.getMeasuredWidth();
	        		aw2 *= widthRatio;
	        		aw2 -= hpadding;
	        		
	        		double ah2 = (lp.height > 0) ? lp.height * heightRatio - vpadding : anchor.getMeasuredHeight() * heightRatio - vpadding;
	        		
	        		// The anchor can only shrink the available space, never enlarge it, and a
	        		// non-positive cap is ignored.
	        		if(aw2 > 0 && aw > aw2) aw = aw2;
	        		if(ah2 > 0 && ah > ah2) ah = ah2;
	        		break;
	        	}
	        	
	        	anchor = anchor.getParent() instanceof View ? (View) anchor.getParent() : null;
	        }
        }
        
        Drawable d = getDrawable();
        if(d != null)
        {
        	// Both sides forced: the drawable is scaled uniformly by the smaller ratio so that it
        	// fits. Example: a 200x100 drawable in 300x300 gives wr 1.5 and hr 3, so ratio 1.5 and
        	// a size of 300x150.
        	if(forceWidthRatio && forceHeightRatio) {
            	double iw = d.getIntrinsicWidth();
            	double ih = d.getIntrinsicHeight();
            	// Drawables without an intrinsic size report -1, so they fall back to default
            	// measuring.
            	if(iw > 0 && ih > 0) {
            		double wr = Math.abs(aw/iw);
            		double hr = Math.abs(ah/ih);
            		double ratio = wr > hr ? hr : wr;
            		// Adding 0.5 before the int cast rounds to the nearest pixel.
            		int nw = (int)(iw * ratio + 0.5);
            		int nh = (int)(ih * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(nw+hpadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nh+vpadding, MeasureSpec.EXACTLY));
            	} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else if(forceWidthRatio) {
            	double iw = d.getIntrinsicWidth();
            	if(iw > 0) {
	            	double ih = d.getIntrinsicHeight();
	        		// Only the height is replaced, keeping the drawable's ratio at the available
	        		// width. Example: aw 300 and a 200x100 drawable give a height of 150 plus
	        		// vpadding.
	        		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (aw * ih / iw + 0.5) + vpadding, MeasureSpec.EXACTLY);
        		}
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if(forceHeightRatio) {
            	double ih = d.getIntrinsicHeight();
            	if(ih > 0) {
	            	double iw = d.getIntrinsicWidth();
	        		// Mirror of the width case: the width is derived from the available height,
	        		// and the height spec is kept.
	        		widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (ah * iw / ih + 0.5) + hpadding, MeasureSpec.EXACTLY);
            	}
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
