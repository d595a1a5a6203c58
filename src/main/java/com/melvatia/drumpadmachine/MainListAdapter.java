package com.melvatia.drumpadmachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvatia.drumpadmachine.ui.AsyncImageView;
import com.melvatia.drumpadmachine.ui.ScaleImageView;
import com.melvatia.trapdrumpadmachine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for list view data with custom columns markup
 *
 */
public class MainListAdapter extends SimpleAdapter {
	
	static interface ActionCallback {
		void run();
	}
	
	/**
	 * Only created for the video feed, so cacheBitmap and getBitmap work only in that mode.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;
	@SuppressLint("NewApi")
	public void cacheBitmap(int pos, Bitmap b) {
		// The first bitmap stored for a position is kept; a later one for the same position is
		// dropped, so when two loads race for a row, the earlier result stays.
		if (getBitmap(pos) == null) {
			bitmapCache.put(pos, b);
		}
	}
	public Bitmap getBitmap (int pos) {
		return bitmapCache.get(pos);
	}
	
	/**
	 * Ids of videos to be loaded into list, if list used in "more videos" mode.
	 * Index of each video ID in this array coincides with index of video element in parent map array.
	 */
	private String[] videoIds;
	
	/**
	 * Gets video url for the video at given index
	 * @param position index of video in the list
	 * @return YouTube watch url
	 */
	public String getVideoUrl(int position) {
		// setVideoIds must have been called, and the array must have an entry at position.
		return "https://www.youtube.com/watch?v=" + videoIds [position];
	}
	
	/**
	 * Sets ids of videos shown in the list
	 * @param ids video ids
	 */
	public void setVideoIds(String[] ids) {
		this.videoIds = ids;
	}
	
	private Context context;
	/**
	 * Handled values are the main menu, sound packs, records list, store (separate first and last
	 * item types), more apps and video feed types of MenuFragment. Any other value leaves rows as
	 * SimpleAdapter bound them.
	 */
	private byte mode;
	private MenuFragment host;
	private int itemCount;
		
	private ArrayList<ActionCallback> actionCallbacks;
	
	private ArrayList<String> coverUrls;
	private ArrayList<Short> presetIds;
	private ArrayList<Short> prices;
	private ArrayList<Boolean> newFlags;
	private SparseIntArray openCounts;
	/**
	 * The default of 0 puts the indicator on the first row.
	 */
	private int newIndicatorPosition = 0;
	private boolean grid = false;
	private boolean enabled = true;
		
	void setNewFlags(ArrayList<Boolean> newFlags) {
		this.newFlags = newFlags;		
	}
	
	/***
	 * Sets parent fragment of list for adapter
	 * @param host
	 */
	void setHost(MenuFragment host) {
		this.host = host;
	}
	
	/***
	 * Sets array of prices for this adapter
	 * @param prices array of prices
	 */
	void setPrices(ArrayList<Short> prices) {
		this.prices = prices;
	}
	
	/**
	 * Sets preset ids for each item
	 * @param presetIds array with preset ids
	 */
	void setPresetIds(ArrayList<Short> presetIds) {
		this.presetIds = presetIds;
	}
	
	/***
	 * Gets preset id by index
	 * @param index index of item
	 * @return preset id
	 */
	int getPresetId(int index) {
		return presetIds.get(index);
	}
	
	/**
	 * Sets links to covers
	 * @param coverUrls array of cover urls in string
	 */
	void setCoverUrls(ArrayList<String> coverUrls) {
		this.coverUrls = coverUrls;
	}
	
	/**
	 * Sets index of item for which "new" flag should be visible
	 * @param index index of item
	 */
	void setNewIndicatorPosition(int index) {
		newIndicatorPosition = index;
	}
		
	/**
	 * Создает и возвращает адаптер для строки списка
	 * @param context контекст клиентского активити
	 * @param data данные в виде списка ассоциативных массивов
	 * @param resource id XML-разметки для строки списка
	 * @param from массив имен текстовых полей XML-разметки соответствующих полям в data
	 * @param to массив ID текстовых полей XML-разметки соответствующих ключам из from
	 */
	public MainListAdapter (Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, byte listMode) {
		super(context, data, resource, from, to);
		this.context = context;
		mode = listMode;
		itemCount = data.size();
		switch (listMode) {
		case MenuFragment.M_TYPE_MORE_APPS:
			actionCallbacks = new ArrayList<ActionCallback>();
			break;
		case MenuFragment.M_TYPE_VIDEO:
			// Cache capacity is in KB: a quarter of the heap limit. For example, a 256 MB limit
			// gives 262144 KB / 4 = 65536 KB.
			final int cacheSizeKb = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 4;
			bitmapCache = new LruCache<Integer, Bitmap>(cacheSizeKb) {
				@Override
				protected int sizeOf(Integer key, Bitmap value) {
					// Sizes must be in KB to match the capacity. For example, a 200x200 ARGB_8888
					// bitmap is 160000 bytes, which counts as 156.
					return getBitmapSize(key, value);
				}
				@SuppressLint({ "NewApi", "ObsoleteSdkInt" })
				protected int getBitmapSize(Integer pos, Bitmap b) {
					if (Build.VERSION.SDK_INT >= 19) {  
						// Allocation size can exceed getByteCount when a bitmap reuses a larger
						// buffer, so the cache is charged for the real memory.
						return b.getAllocationByteCount() / 1024; // API 19+  
					} else if (Build.VERSION.SDK_INT >= 12) {  
						return b.getByteCount() / 1024; // API 12-18  
					} else {
						return b.getRowBytes() * b.getHeight()/ 1024;// earlier version  
					}  
				}
				};
			break;
		}
	}

	/**
	 * Устанавливает значения ячеек в строке списка
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// place view into cell
		final View rowView = super.getView(position, convertView, parent);
		switch (mode) {
		case MenuFragment.M_TYPE_MAIN:
		{
			final TextView newIndicator = (TextView) rowView.findViewById(R.id.newIndicator);
			String indicatorCaption = "";
			// Only the row at newIndicatorPosition can show the count. Every other row hides it
			// explicitly because convertView may be a recycled row that showed it.
			if (position == newIndicatorPosition) {
				int newCount = AppUtils.getNewPresetsCount(context);
				if (newCount > 0) {					
					indicatorCaption = Integer.toString(newCount);
					newIndicator.setVisibility(View.VISIBLE);
					newIndicator.setText(indicatorCaption);
				}
				else
					newIndicator.setVisibility(View.INVISIBLE);				
			} else {
				newIndicator.setVisibility(View.INVISIBLE);
			}
			rowView.findViewById(R.id.pic).setVisibility(View.VISIBLE);
			break;
		}
		case MenuFragment.M_TYPE_RECORDS:
		{
			final View removeBtn = rowView.findViewById(R.id.remove_item);
			if (removeBtn != null) {
				removeBtn.setVisibility(View.VISIBLE);
				removeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle params = new Bundle();
						params.putString("action", "removeFile");
						Resources res = v.getResources();
						params.putString("filePath", AppUtils.getExternalPath(res.getString(R.string.records_folder)) + 
								"/" + ((HashMap<?, ?>)getItem(position)).get("fullName"));
						AppUtils.showDialog(host, R.string.delete_record, 
								R.string.delete_record_confirmation, -1, R.string.delete, R.string.cancel, true, 2564, params);
					}
				});
			}
			final View sendBtn = rowView.findViewById(R.id.share_item);
			if (sendBtn != null) {
				sendBtn.setVisibility(View.VISIBLE);
				sendBtn.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							File recordFile = new File(host.getRecordsFolder(), (String) ((HashMap<?, ?>)getItem(position)).get("fullName"));
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(recordFile));
							sendIntent.setType("audio/*");
							host.startActivity(Intent.createChooser(sendIntent,"Share record"));
						}
					}
				);
			}
			break;
		}
		case MenuFragment.M_TYPE_SOUND_PACKS:
		{
			// newFlags must be non-null in this mode. A true entry hides the indicator and a false
			// one shows it. Rows beyond the list are left as bound.
			if (newFlags.size() > position) {
				final View newIndicator = rowView.findViewById(R.id.newIndicator);				
				if (newFlags.get(position))
					newIndicator.setVisibility(View.INVISIBLE);
				else
					newIndicator.setVisibility(View.VISIBLE);
			}
			// prices may be null or shorter than the data; those rows keep their indicator
			// untouched.
			if ((prices != null) && (prices.size() > position)) {
				short price = prices.get(position);
				final View priceIndicator = rowView.findViewById(R.id.priceIndicator);
				// if feature is free it shouldn't be shown at all
				if (price != 0) {	
					// presetIds must cover every row that has a non-zero price.
					short featureId = presetIds.get(position);
					// if feature is purchased it shouldn't be shown either
					if (AppHelper.hasFeature(rowView.getContext(), featureId)) {
						priceIndicator.setVisibility(View.GONE);
					} else {
						priceIndicator.setVisibility(View.VISIBLE);
						((TextView) priceIndicator.findViewById(R.id.priceIndicator)).setText(Short.toString(price));
					}
				} else {
					priceIndicator.setVisibility(View.GONE);							
				}
			}
			// coverUrls must be non-null in this mode.
			if (coverUrls.size() > position) {
				final short presetId = presetIds.get(position);
				final AsyncImageView preview = (AsyncImageView) rowView.findViewById(R.id.pic);
				preview.setImageResource(R.drawable.no_cover);
				// The position is recorded on the recycled view so that background loads can check
				// getLastPosition and skip drawing into a row that now shows another preset.
				preview.setPosition(position);
				// A new thread is started for each bind; results reach the view only through
				// post(), on the UI thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// try to get bitmap from internal storage
						final Bitmap bmp = AppUtils.loadPresetIcon(presetId, preview.getContext());
						if (bmp != null) {
							// if preview is still for required preset
							if (preview.getLastPosition() == position) {
								preview.post(new Runnable() {
									@Override
									public void run() {
										// checked again here: the row may have been bound to another preset since
										if (preview.getLastPosition() == position) {
											preview.setImageBitmap(bmp);
										}
									}
								});
							}
						} else {
							// get url of cover image
							final String imageUrl = coverUrls.get(position);
							URL url;
							try {
								url = new URL(imageUrl);
								// download image
								final Bitmap downloadedIcon = AppUtils.downloadBitmap(
										url, (int) rowView.getResources().getDimension(R.dimen.presets_list_item_height));
								// if bitmap was actually downloaded
								if (downloadedIcon != null) {
									// show image if preview is still for required preset
									if (preview.getLastPosition() == position) {
										preview.post(new Runnable() {
											@Override
											public void run() {
												// checked again here: the row may have been bound to another preset since
												if (preview.getLastPosition() == position) {
													preview.setImageBitmap(downloadedIcon);
												}
											}
										});
									}
									// save image to internal storage
									try {
										// For example, preset 12 gives "presetIcon12.jpg".
										String filename = "presetIcon" + presetId + ".jpg";
										FileOutputStream outputStream = preview.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
										downloadedIcon.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
										outputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				if (openCounts != null) {
					// Presets missing from openCounts show 0. 1234 opens is formatted with the
					// default locale, for example "1,234 opens".
					int opens = openCounts.get(presetId, 0);
					final TextView openCount = (TextView) rowView.findViewById(R.id.preset_opens);
					openCount.setText(NumberFormat.getNumberInstance().format(opens) + " " + openCount.getContext().getString(R.string.opens));
				}
			}
			final View topDivider = rowView.findViewById(R.id.top_divider);
			// The divider is hidden on the first row, and also on the second when the packs are
			// shown in a grid.
			if (position == 0 || (grid && position == 1))
				topDivider.setVisibility(View.INVISIBLE);
			else
				topDivider.setVisibility(View.VISIBLE);
			// Highlights the row of the currently selected preset; positions past presetIds get
			// the normal background.
			if (position < presetIds.size() && presetIds.get(position) == DrumPadMachineApplication.getCurrentPresetId()) {
				rowView.setBackgroundResource(R.drawable.list_selector_shaped_bg_pressed);
			} else {
				rowView.setBackgroundResource(R.drawable.main_list_selector);
			}
			break;
		}
		case MenuFragment.M_TYPE_MORE_APPS:
		{
			rowView.findViewById(R.id.pic).setVisibility(View.VISIBLE);
			rowView.setMinimumHeight((int) rowView.getResources().getDimension(R.dimen.menu_more_apps_item_height));
			break;
		}
		case MenuFragment.M_TYPE_VIDEO:
		{
			// videoIds must be set and cover every position.
			final String videoId = videoIds[position];
			final String thumbUrl = AppUtils.getVideoThumbUrl(context, videoId);
			
			final ScaleImageView thumb = (ScaleImageView) rowView.findViewById(R.id.videoImage);
			int[] size = AppUtils.getScreenSize(context);
			thumb.setScales(size[0], size[1]);
			// Cleared first so that a recycled row doesn't show the previous video's thumbnail
			// while loading.
			thumb.setImageBitmap(null);
			// A loaded bitmap is applied only if getPos still equals this position when the posted
			// runnable runs.
			thumb.setPos(position);
			
			Bitmap b = getBitmap(position);
			if(b == null) {
				new Thread (new Runnable() {
					@Override
					public void run() {
						try {
							URL url = new URL(thumbUrl);
							URLConnection conn = url.openConnection();
							InputStream in = conn.getInputStream();
							final Bitmap b = BitmapFactory.decodeStream(in);
							in.close();
							if(b != null) {
								// Only decoded bitmaps are cached; a null result is still posted
								// and leaves the row empty but visible.
								cacheBitmap(position, b);
							}
							thumb.post(new Runnable() {
								@Override
								public void run() {
									if(thumb.getPos() == position) {
										thumb.setVisibility(View.VISIBLE);
										thumb.setImageBitmap(b);
									}
								}
							});
						} catch (IOException e) {
						}
					}
				}).start();
			} else {
				thumb.setVisibility(View.VISIBLE);
				thumb.setImageBitmap(b);
			}
			break;
		}
		case MenuFragment.M_TYPE_GET_COINS:
		{
			AppHelper.setupListItem(rowView, position, itemCount);
			break;
		}
		}		
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		return this.enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return this.enabled;
	}
		
	/**
	 * Возвращает количество типов элементиов в списке (только определенные к данному написанию)
	 */
	public int getViewTypeCount() {
        // The store uses three view types: first row, last row and the rows between.
        return (mode == MenuFragment.M_TYPE_GET_COINS)? 3 : super.getViewTypeCount();
    }
    
	/**
	 * Возвращает текущий тип элемента
	 */
    public int getItemViewType(int pos) {
        // For example, with itemCount 5: position 0 is type 0, position 4 is type 1, and positions
        // 1–3 are type 2. With itemCount 1, position 0 is type 0 because the first test wins.
        return (mode == MenuFragment.M_TYPE_GET_COINS)? ((pos == 0)? 0 : ((pos == itemCount-1)? 1 : 2)) : super.getItemViewType(pos);
    }
	
	void setGrid(boolean value) {
		grid  = value;
	}
		
	/**
	 * Sets numbers of opens for each preset id
	 * @param counts opens by preset id
	 */
	void setOpenCounts(SparseIntArray counts) {
		openCounts = counts;
	}

	void setEnabled(boolean b) {
		enabled = b;
	}

	void addActionCallback(ActionCallback callback) {
		// actionCallbacks exists only for more apps.
		actionCallbacks.add(callback);
	}

	void runAction(int pos) {
		// Positions without a registered callback do nothing.
		if(pos < actionCallbacks.size()) {
			actionCallbacks.get(pos).run();
		}
	}
}
