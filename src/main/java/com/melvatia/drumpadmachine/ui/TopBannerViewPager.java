/*
 * A banner pager that moves to the next page every seven seconds, wraps to the first, and loads
 * its images one after another. The adapter must be a BannerAdapter. Its listener reports each
 * loaded image, which is then shown and triggers loading of the next one, starting from page 0
 * when the device is online. If the timer fires before the target page's image has arrived, that
 * page is kept in pendingPage and shown once its image loads. The timer restarts each time
 * scrolling settles, pauses while dragging or unfocused, and stops for good once the view is
 * detached.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.melvatia.drumpadmachine.AppUtils;

import java.lang.reflect.Field;

public class TopBannerViewPager extends ViewPager {

    /**
     * Delay in milliseconds between automatic page changes.
     */
    final int intervalMs = 7000;

    private final Handler handler;
    /**
     * Last scroll state reported, read by onWindowFocusChanged to decide whether to restart the
     * timer.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * -1 means no page is waiting for its image.
     */
    private int pendingPage = -1;
    private boolean detached = false;

    public TopBannerViewPager(Context context) {
        super(context);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // With three pages the sequence runs 0 to 1, 1 to 2, then 2 back to 0.
                int next = getCurrentItem();
                // If this is not the last page in the ViewPager, go to the next page
                if (next < getAdapter().getCount() - 1) {
                    next++;
                } else { // else cycle from the start
                    next = 0;
                }

                if(((BannerAdapter)getAdapter()).getBitmap(next) != null) {
                    setCurrentItem(next, true);
                }
                else {
                    // No new message is sent on this path; the cycle resumes when a later scroll
                    // settles to idle or focus comes back with no message queued.
                    pendingPage = next;
                }
            }
        };

        installFixedScroller();
    }

    public TopBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int next = getCurrentItem();
                // If this is not the last page in the ViewPager, go to the next page
                if (next < getAdapter().getCount() - 1) {
                    next++;
                } else { // else cycle from the start
                    next = 0;
                }

                if(((BannerAdapter)getAdapter()).getBitmap(next) != null) {
                    setCurrentItem(next, true);
                }
                else {
                    pendingPage = next;
                }
            }
        };

        installFixedScroller();
    }

    /**
     * Replaces the pager's private scroller, via reflection, with a {@link PagerScroller}
     * that uses the pager's own interpolator.
     */
    private void installFixedScroller() {
        try
        {
            // Both private fields are looked up by name on ViewPager; if either is missing or not
            // accessible, the default scroller stays in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            scroller.set(this, new PagerScroller(getContext(), (Interpolator) interpolator.get(this)));
        }
        catch(NoSuchFieldException e) {

        }
        catch(IllegalAccessException e) {

        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Keeping every page alive means all pages exist as children, which onImageLoaded relies
        // on when it looks up a page's view with getChildAt. Both the adapter's count and the
        // BannerAdapter cast require a non-null adapter of that type.
        setOffscreenPageLimit(adapter.getCount());

        super.setAdapter(adapter);

        ((BannerAdapter)adapter).setPageListener(new BannerAdapter.BannerPageListener() {
            @Override
            public void onImageLoaded(int pos) {
                if (!detached) {
                    ImageView view = (ImageView) getChildAt(
                            pos);

                    if (view != null) {
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        view.setImageBitmap(((BannerAdapter) adapter).getBitmap(pos));
                    }


                    // Each loaded image requests the next one, so images load in order 0, 1, 2 and
                    // so on, up to the last page.
                    if(pos < adapter.getCount() - 1) {
                        ((BannerAdapter)adapter).loadImage(pos + 1);
                    }

                    // The page the timer could not show earlier is shown now that its image is
                    // ready.
                    if(pendingPage == pos) {
                        setCurrentItem(pendingPage, true);
                        pendingPage = -1;
                    }
                }
            }
            @Override
            public void onImageRequested(int pos) {
                if (!detached) {
                    ((BannerAdapter) adapter).loadImage(pos);
                }
            }
        });
        // When offline, nothing loads here; onImageRequested can still start loading later.
        if(AppUtils.isOnline( getContext())) {
            ((BannerAdapter)adapter).loadImage(0);
        }
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    int position,
                    float positionOffset,
                    int positionOffsetPx
            ) {
                // Nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                // Every settle to idle queues one new message, and the animated page change it
                // triggers settles again, which keeps the cycle going.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Start next timer
                        handler.sendEmptyMessageDelayed(0, intervalMs);
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Stop the timer
                        handler.removeMessages(0);
                        break;

                    default:
                        break;
                }
            }
        });
        // Start first timer
        handler.sendEmptyMessageDelayed(0, intervalMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This stays true once set, so the timer stops for good.
        detached = true;
        handler.removeMessages(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE &&
                    !handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, intervalMs);
            }
        } else {
            handler.removeMessages(0);
        }
    }
}
