/*
 * Margin layout params that also carry a gravity value. The gravity is read from XML through
 * gravityAttrs, copied from another instance, set to 0 when converted from plain params, or set to
 * start with vertical centre when built from a width and height.
 */
package app.layout;

import app.storage.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity;

    public GravityLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.gravityAttrs);
        // Index 0 is the only entry in gravityAttrs; when the attribute is absent, gravity falls
        // back to 0.
        this.gravity = a.getInt(0, 0);
        a.recycle();
    }

    public GravityLayoutParams(GravityLayoutParams grav) {
        super(grav);
        this.gravity = grav.gravity;
    }

    public GravityLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
        this.gravity = 0;
    }

    public GravityLayoutParams(int width, int height) {
        super(width, height);
        this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }
}
