/*
 * A pager adapter whose page count and content come from a JSON array, with downloaded bitmaps
 * cached per index in arrays sized once from that array. instantiateItem shows a cached bitmap at
 * once; otherwise it asks the listener through onImageRequested, and the listener may call
 * loadImage. The worker thread touches no shared array: it hands its result to the main-looper
 * handler, which stores the bitmap and calls onImageLoaded so the listener can refresh the page.
 * Cached bitmaps outlive their pages, because destroyItem only detaches views.
 */
package com.melvatia.drumpadmachine.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvatia.drumpadmachine.AppUtils;
import com.melvatia.drumpadmachine.DrumPadMachineApplication;

import org.json.JSONArray;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Banner pages built from a JSON array of {"image", "url"} objects. Each page is an ImageView;
 * images are downloaded on request and kept. Clicking a page leaves its URL pending and finishes
 * the activity the pager is in.
 */
public class BannerAdapter extends PagerAdapter {

    /**
     * Both callbacks run on the main thread: onImageRequested from instantiateItem when a page has
     * no bitmap, and onImageLoaded from the posted step after a bitmap was stored.
     */
    public interface BannerPageListener {
        void onImageLoaded(int pos);

        void onImageRequested(int pos);
    }

    private final Context context;
    private final JSONArray banners;
    /**
     * One slot per banner, null until a download succeeds; once a slot is set it is never cleared
     * here.
     */
    private final Bitmap[] bitmaps;
    /**
     * True while a download for that index is running, so repeated requests start only one thread.
     */
    private final boolean[] loading;
    /**
     * Bound to the main looper, so download results are applied on the UI thread whatever thread
     * loadImage ran from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerPageListener listener;

    public BannerAdapter(Context context, JSONArray banners) {
        this.context = context;
        this.banners = banners;
        this.bitmaps = new Bitmap[banners.length()];
        this.loading = new boolean[banners.length()];
    }

    public void setPageListener(BannerPageListener listener) {
        this.listener = listener;
    }

    public Bitmap getBitmap(int pos) {
        return bitmaps[pos];
    }

    /**
     * Downloads the page's image off the main thread unless it is loaded or loading. A loaded
     * image is kept and reported to the listener on the main thread; a failed one may be requested
     * again.
     */
    public void loadImage(final int pos) {
        // Two onImageRequested calls for page 2 before its image arrives start only one thread,
        // because the second call sees loading[2] set.
        if (bitmaps[pos] != null || loading[pos]) return;
        loading[pos] = true;
        // Read before the worker starts, so the worker needs only this string and never reads
        // banners.
        final String imageUrl = banners.optJSONObject(pos).optString("image");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = AppUtils.downloadBitmap(new URL(imageUrl), 0);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                final Bitmap loaded = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even on failure, so a later loadImage call for this page can try
                        // again; on failure the slot stays null and the listener is not told.
                        loading[pos] = false;
                        if (loaded != null) {
                            bitmaps[pos] = loaded;
                            if (listener != null) listener.onImageLoaded(pos);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        return banners.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the ImageViews themselves, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new view is made on every call; no view is reused, and the only cache is the bitmaps
        // array.
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click uses the position captured when the page was built, and the cast
                // requires the view's context to be an Activity.
                DrumPadMachineApplication.setPendingUrl(
                        banners.optJSONObject(position).optString("url"), null);
                ((Activity) v.getContext()).finish();
            }
        });
        container.addView(view);
        // With no listener set and no cached bitmap, the page stays blank, because nothing starts
        // a download.
        if (bitmaps[position] != null) {
            view.setImageBitmap(bitmaps[position]);
        } else if (listener != null) {
            listener.onImageRequested(position);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the bitmap stays in bitmaps, so building the page again needs no
        // new download.
        container.removeView((View) object);
    }
}
