package com.tortevel.leitordigitalpdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A box of content laid over a parent view, next to a rect, on a side the arrow directions allow.
 * A touch outside the box dismisses it. The delegate hears each step of showing and dismissing.
 */
public class PopoverView extends RelativeLayout {

    public interface PopoverViewDelegate {
        void popoverViewWillShow(PopoverView view);

        void popoverViewDidShow(PopoverView view);

        void popoverViewWillDismiss(PopoverView view);

        void popoverViewDidDismiss(PopoverView view);
    }

    // Arrow directions: the arrow points up when the box sits below the rect, and so on.
    private static final int ARROW_UP = 1;
    private static final int ARROW_DOWN = 2;
    private static final int ARROW_LEFT = 4;
    private static final int ARROW_RIGHT = 8;

    private FrameLayout popoverView;
    private Point contentSize;
    private PopoverViewDelegate delegate;

    public PopoverView(Context context, int layoutId) {
        super(context);

        popoverView = new FrameLayout(context);
        popoverView.setBackgroundColor(Color.WHITE);
        popoverView.setPadding(2, 2, 2, 2);
        LayoutInflater.from(context).inflate(layoutId, popoverView, true);
        contentSize = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Dims what lies behind the box.
        setBackgroundColor(0x66000000);
    }

    public void setContentSizeForViewInPopover(Point size) {
        contentSize = size;
    }

    public void setDelegate(PopoverViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The view's frame in screen coordinates; showPopoverFromRectInViewGroup turns it into the
     * parent's.
     */
    public static Rect getFrameForView(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        int[] origin = new int[2];
        group.getLocationOnScreen(origin);
        Rect frame = new Rect(rect);
        frame.offset(-origin[0], -origin[1]);

        int width = Math.min(contentSize.x, group.getWidth());
        int height = Math.min(contentSize.y, group.getHeight());

        // The first allowed side with room for the box, else the first allowed side.
        int[] sides = {ARROW_UP, ARROW_DOWN, ARROW_RIGHT, ARROW_LEFT};
        int side = 0;
        for (int candidate : sides) {
            if ((arrowDirections & candidate) == 0) continue;
            if (side == 0) side = candidate;
            if (room(candidate, frame, width, height, group)) {
                side = candidate;
                break;
            }
        }

        int left;
        int top;
        if (side == ARROW_UP || side == ARROW_DOWN) {
            left = frame.centerX() - width / 2;
            top = side == ARROW_UP ? frame.bottom : frame.top - height;
        } else {
            left = side == ARROW_LEFT ? frame.right : frame.left - width;
            top = frame.centerY() - height / 2;
        }
        left = Math.max(0, Math.min(left, group.getWidth() - width));
        top = Math.max(0, Math.min(top, group.getHeight() - height));

        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        addView(popoverView, params);

        if (delegate != null) delegate.popoverViewWillShow(this);
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animated) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(200);
            popoverView.startAnimation(fade);
        }
        if (delegate != null) delegate.popoverViewDidShow(this);
    }

    private boolean room(int side, Rect frame, int width, int height, ViewGroup group) {
        switch (side) {
            case ARROW_UP:
                return frame.bottom + height <= group.getHeight();
            case ARROW_DOWN:
                return frame.top - height >= 0;
            case ARROW_LEFT:
                return frame.right + width <= group.getWidth();
            default:
                return frame.left - width >= 0;
        }
    }

    public void dissmissPopover(boolean animated) {
        if (getParent() == null) return;
        if (delegate != null) delegate.popoverViewWillDismiss(this);
        ((ViewGroup) getParent()).removeView(this);
        if (delegate != null) delegate.popoverViewDidDismiss(this);
    }

    // Touches inside the box go to its views first; one that reaches here fell outside it.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect box = new Rect();
            popoverView.getHitRect(box);
            if (!box.contains((int) event.getX(), (int) event.getY())) dissmissPopover(true);
        }
        return true;
    }
}
