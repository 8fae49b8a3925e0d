package app.support.ui.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

/**
 * Tooltip of a view before the platform had them: shown on long click, or after a pause while
 * hovered, and hidden when the pointer leaves.
 */
public class TooltipHelper implements View.OnLongClickListener, View.OnHoverListener {

    /** The helper waiting for its hover delay to pass. */
    public static TooltipHelper pendingHelper;
    /** The helper whose tooltip is showing. */
    public static TooltipHelper activeHelper;

    public final View anchor;
    public final CharSequence text;
    public Toast toast;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    public TooltipHelper(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /**
     * Makes helper the one waiting to show, dropping the one that waited before.
     */
    public static void setPendingHelper(TooltipHelper helper) {
        if (pendingHelper != null) {
            pendingHelper.anchor.removeCallbacks(pendingHelper.showRunnable);
        }
        pendingHelper = helper;
        if (helper != null) {
            helper.anchor.postDelayed(helper.showRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    public void show() {
        if (activeHelper != null) {
            activeHelper.hide();
        }
        activeHelper = this;
        toast = Toast.makeText(anchor.getContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void hide() {
        if (activeHelper == this) {
            activeHelper = null;
            toast.cancel();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setPendingHelper(this);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (pendingHelper == this) {
                setPendingHelper(null);
            }
            hide();
        }
        return false;
    }
}
