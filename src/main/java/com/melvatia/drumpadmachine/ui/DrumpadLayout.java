/*
 * Turns raw multi-touch events into press and release calls on the pads under each finger. A
 * finger landing creates a PointerTrack that taps the pad beneath it. Moves hand the finger from
 * one pad to the next, and lifting or cancelling releases it. The list of tracks is shared state:
 * isPadHeldByOther reads it so that a pad under two fingers is released only when the last of them
 * leaves. Hit tests find nothing until setPads has been called, and onMeasure keeps the layout at
 * a 3:4 width-to-height ratio.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Layout that tracks every pointer and dispatches press and release events to the {@link Pad} under it.
 */

public class DrumpadLayout extends LinearLayout {
    /**
     * Pads are hit-tested in list order, and the first one whose bounds contain the point wins.
     */
    private ArrayList<Pad> pads;

    /**
     * Pairs one active pointer id with the pad it currently sits on; the pad is null when the
     * finger is over empty space.
     */
    private class PointerTrack {
        private int pointerId;
        private Pad pad;

        public PointerTrack(int pointerId, Pad pad) {
            this.pointerId = pointerId;
            this.pad = pad;

            // Building a track is itself the press, so the pad sounds as soon as the finger lands
            // on it.
            if(pad != null) {
                pad.handleTap();
            }
        }

        public int getPointerId() {
            return pointerId;
        }

        public Pad getPad() {
            return pad;
        }

        public void release() {
            // The track is still in the list when this runs from onTouchEvent, but
            // isPadHeldByOther skips its own pointer id, so it never blocks its own release.
            if(pad != null && !isPadHeldByOther(pad, pointerId)) {
                pad.handleRelease();
            }
        }
        /**
         * Runs for every move sample and does nothing while the finger stays on the same pad, so
         * sliding within a pad never retriggers it. Sliding from pad A to pad B releases A, unless
         * another finger still holds it, and taps B; sliding off onto empty space only releases.
         */
        public void moveTo(float x, float y) {
            Pad newPad = padAt(x, y);
            if(newPad != pad) {
                if(pad != null && !isPadHeldByOther(pad, pointerId)) {
                    pad.handleRelease();
                }

                if(newPad != null) {
                    newPad.handleTap();
                }

                pad = newPad;
            }
        }
    }

    /**
     * Tracks for the fingers that are down, in the order they landed; lookups by id stop at the
     * first match.
     */
    private ArrayList<PointerTrack> pointers = new ArrayList<PointerTrack>();

    public DrumpadLayout(Context context) {
        super(context);
    }

    public DrumpadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPads(ArrayList<Pad> pads) {
        this.pads = pads;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // With w=600 and h=1000, 1000/4*3 = 750 > 600, so h becomes 600/3*4 = 800. With w=900 and
        // h=1000, 750 <= 900, so w becomes 750. Either way the result fits the offered size at
        // 3:4.
        if( h / 4f * 3f > w )
        {
            h = (int) (w / 3f * 4f);
        }
        else
        {
            w = (int) (h / 4f * 3f);
        }

        // The height's measure mode is reused for both new specs.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, mode), MeasureSpec.makeMeasureSpec(h, mode));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //This absolutely has to return true to get any actual motion events
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index names the finger that changed in this event. Indices can shift
                // between events while ids stay fixed for as long as a finger is down, so tracks
                // store the id.
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                Pad pad = padAt(event.getX(pointerIndex), event.getY(pointerIndex));
                int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                pointers.add(new PointerTrack(pointerId, pad));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int liftedPointerId = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));
                for(int i = 0; i < pointers.size(); i++) {
                    PointerTrack tracker = pointers.get(i);
                    if(tracker.getPointerId() == liftedPointerId) {
                        tracker.release();
                        pointers.remove(i);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            case MotionEvent.ACTION_MOVE:
                // a pointer was moved
                for (int i = 0; i < MotionEventCompat.getPointerCount(event); ++i) {
                    float xPos = MotionEventCompat.getX(event, i);
                    float yPos = MotionEventCompat.getY(event, i);

                    int movedPointerId = MotionEventCompat.getPointerId(event, i);

                    for(PointerTrack tracker : pointers) {
                        if(tracker.getPointerId() == movedPointerId) {
                            tracker.moveTo(xPos, yPos);
                            break;
                        }
                    }

                }
                break;
        }

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public void releaseAll() {
        // Each tracker leaves the list before its release, so a pad shared by two fingers is
        // released by the last of them.
        for(PointerTrack tracker : new ArrayList<PointerTrack>(pointers)) {
            pointers.remove(tracker);
            tracker.release();
        }
    }

    /**
     * Each pad's screen position is turned into coordinates relative to this layout so it can be
     * compared with the event coordinates. Edges are inclusive on both sides, so a point on a
     * shared border goes to the pad that comes first in the list.
     */
    private Pad padAt(float x, float y) {
        if (pads != null) {
            int[] layoutLocation = new int[2];
            int[] padLocation = new int[2];

            this.getLocationOnScreen(layoutLocation);

            for(Pad pad : pads) {
                pad.getLocationOnScreen(padLocation);

                padLocation[0] -= layoutLocation[0]; // X relative to the root
                padLocation[1] -= layoutLocation[1]; // Y relative to the root

                if (x >= padLocation[0] && y >= padLocation[1] &&
                        x <= padLocation[0] + pad.getWidth() &&
                        y <= padLocation[1] + pad.getHeight()) {
                    return pad;

                }
            }
        }
        return null;
    }

    /**
     * True when any track other than the one for pointerId sits on this pad.
     */
    public boolean isPadHeldByOther(Pad pad, int pointerId) {
        for(PointerTrack tracker : pointers) {
            if(tracker.getPad() == pad && tracker.getPointerId() != pointerId) {
                return true;
            }
        }

        return false;
    }

}
