/*
 * Keeps an in-memory cache of decoration records read from two content providers, a preset
 * provider and a deco provider, and answers lookups on it by group, widget id and cell. Every
 * lookup scans mItemsDb in order. On a miss, isGroupAvailable and getPresetGroupListFromDb load
 * from a provider and call themselves again with retry set, so each reloads at most once per call.
 * The load methods replace any cached entry with the same key (type 0 by group, type 1 by group,
 * cellId and subInfo) and recycle the replaced bitmap. destroy recycles every bitmap and sets the
 * cache to null.
 */
package com.almero.launcher3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DecoDb {
	public static final Uri CONTENT_URI_PRESET = Uri.parse("content://com.almero.homedeco.provider.preset/preset");
	public static final Uri CONTENT_URI_DECO = Uri.parse("content://com.almero.homedeco.provider.deco/deco");

	private Context mContext;
	/**
	 * Single cache for both providers, mixing type 0 group entries and type 1 cell entries; the
	 * find methods below assume each key appears once in it.
	 */
	private ArrayList<DecoItemInfo> mItemsDb = new ArrayList<DecoItemInfo>();	


	DecoDb(Context context) {
		mContext = context;
	}

	/**
	 * Orders ascending by group, so groups 3, 0, 7 come out as 0, 3, 7.
	 */
	public static final Comparator<DecoItemInfo> PRESET_COMPARATOR = new Comparator<DecoItemInfo>() {

		@Override
		public int compare(DecoItemInfo lhs, DecoItemInfo rhs) {
			return lhs.group - rhs.group;
		}
	};

	/**
	 * Orders descending by sequence, so the entry with the larger sequence comes first.
	 */
	public static final Comparator<DecoItemInfo> GROUP_COMPARATOR = new Comparator<DecoItemInfo>() {

		@Override
		public int compare(DecoItemInfo lhs, DecoItemInfo rhs) {
			return (int) (rhs.sequence - lhs.sequence);
		}
	};

	public boolean isGroupAvailable(final int group) {
		return isGroupAvailable(group, false);
	}

	/**
	 * Only type 0 entries count. On the first miss the group entries are reloaded from the deco
	 * provider and the check runs once more with retry true, which stops the recursion.
	 */
	public boolean isGroupAvailable(final int group, boolean retry) {
	if (mItemsDb != null) {
	        for (int x = 0; x < mItemsDb.size(); x++) {
	            final DecoItemInfo deco = mItemsDb.get(x);
	            if (deco != null && deco.group == group && deco.type == 0) {
	                return true;
	            }
	        }
		}
		if (!retry) {
			loadDecoGroupInfoOnlyFromDb();
			return isGroupAvailable(group, true);
		}
		return false;
	}

	/**
	 * Counts type 0 entries with fromVal <= group <= toVal, both bounds inclusive.
	 */
	public int getGroupCountFromDb(int fromVal, int toVal)
	{
		int ret = 0;
		
		for (int i = 0; i < mItemsDb.size(); i++) {
			DecoItemInfo item = mItemsDb.get(i);
			if (item != null && item.type == 0 && item.group >= fromVal && item.group <= toVal)
				ret++;
		}
		
		return ret;
	}
	
	public ArrayList<DecoItemInfo> getPresetGroupListFromDb() {
		return getPresetGroupListFromDb(false);
	}

	/**
	 * Returns null only when the cache has been destroyed. If no group entries fall in 0..10,
	 * every type 0 row of the preset provider is loaded and the method runs once more. The
	 * returned entries have group <= 10 with no lower bound, sorted by PRESET_COMPARATOR.
	 */
	public ArrayList<DecoItemInfo> getPresetGroupListFromDb(boolean retry) {
		ArrayList<DecoItemInfo> results = null;
		if (mItemsDb != null) {
			results = new ArrayList<DecoItemInfo>();
			int count = mItemsDb.size();
			if(getGroupCountFromDb(0, 10) == 0 && !retry){
				loadPresetGroupInfoFromDb(-1);
				return getPresetGroupListFromDb(true);
			} else {
				for (int i = 0; i < count; i++) {
					DecoItemInfo item = mItemsDb.get(i);
					if (item != null && item.type == 0 && item.group <= 10) {
						results.add(item);
					}
				}
				Collections.sort(results, PRESET_COMPARATOR);
			}
		}
		return results;
	}

	//Cell - DecoList
	public ArrayList<DecoItemInfo> getDecoItemsFromCellString(final int groupId, final String decoCellString) {
		ArrayList<DecoItemInfo> decoList = null;

		// Returns null when the group is unknown even after a reload, and a possibly empty list
		// otherwise.
		if (isGroupAvailable(groupId)) {
			
			// Tokens that match no cached cell are dropped rather than added as null.
			ArrayList<String> cstrings = parsingArrayString(decoCellString);
			decoList = new ArrayList<DecoItemInfo>();
			for (int i = 0; i < cstrings.size(); i++) {
				final DecoItemInfo deco = getDecoItemFromString(groupId, cstrings.get(i));
				if (deco != null)
					decoList.add(deco);
			}
		}

		return decoList;
	}

	//Cell - DecoItem
	public DecoItemInfo getDecoItemFromString(final int groupId, final String decoCellString) {

		// The token must have at least 7 characters so that index 6 exists.
		if (mItemsDb == null || decoCellString == null || decoCellString.length() <= 6)
			return null;

		// Characters at indices 0, 2, 4 and 6 are read as single digits; a token with '1', '0',
		// '2', '2' at those positions gives cellX 1, cellY 0, spanX 2, spanY 2. Only type 1
		// entries of the same group with exactly that position and span match.
		int cellX = Integer.valueOf(decoCellString.charAt(0) - '0');
		int cellY = Integer.valueOf(decoCellString.charAt(2) - '0');
		int spanX = Integer.valueOf(decoCellString.charAt(4) - '0');
		int spanY = Integer.valueOf(decoCellString.charAt(6) - '0');

		int itemsCount = 0;
		if (mItemsDb != null)
			itemsCount = mItemsDb.size();

		for (int i = 0; i < itemsCount; i++) {

			final DecoItemInfo deco = mItemsDb.get(i);

			if (deco != null && deco.group == groupId && deco.type == 1 
					&& deco.cellX == cellX && deco.cellY == cellY
					&& deco.spanX == spanX && deco.spanY == spanY) {
				return deco;
			}
		}
		return null;
	}

	public void setWidgetAreaOccupied(DecoItemInfo deco, boolean occupied){
		int index;

		if (mItemsDb != null && deco != null) {
			index = findItemIndexInDb(deco);
			// Updates the cached entry with the same key, which need not be the deco object passed
			// in; skipDraw becomes 2 when occupied and 1 otherwise.
			if (index > -1) {
				DecoItemInfo preset = mItemsDb.get(index);	
				preset.skipDraw = occupied ? 2 : 1;
			}
		}
	}

	public ArrayList<DecoItemInfo> getDecoWidgetAreaInfo(int widgetId) {
		ArrayList<DecoItemInfo>	deco = null;
		int	groupID;
		
		groupID = getDecoGroupFromDb(widgetId);
		
		// If the widget's group is cached but has no cells yet, the cells are loaded and their
		// skipDraw flags are set. Cells that are already cached are returned with their skipDraw
		// left as it is.
		if (groupID > -1) {
			deco = getCellListFromDb(groupID);
			if (deco == null || deco.size() == 0) {
				loadDecoGroupInfoFromDb(groupID);
				deco = getCellListFromDb(groupID);
				addWidgetAreaInfo(groupID, deco);
			}
		} else {
			// Widget unknown: group entries are reloaded from the deco provider and the lookup
			// runs again; null is returned if it still fails.
			loadDecoGroupInfoOnlyFromDb();
			groupID = getDecoGroupFromDb(widgetId);
			if (groupID > -1) {
				loadDecoGroupInfoFromDb(groupID);
				deco = getCellListFromDb(groupID);
				addWidgetAreaInfo(groupID, deco);
			}
		}
		return deco;
	}
	
	/**
	 * Sets each cell's skipDraw to 0 when the group also holds a subInfo >= 3 entry with the same
	 * cellId, and to 1 otherwise.
	 */
	public void addWidgetAreaInfo(int groupId, ArrayList<DecoItemInfo> decoList) {
		int decocount = 0;

		if (decoList != null) {
		    decocount = decoList.size();
		    for (int i = 0; i < decocount; i++) {
		    	DecoItemInfo deco = decoList.get(i);
				deco.skipDraw = getWidgetAreaInfo(groupId, deco.cellId);
			}
		}
	}
	
	/**
	 * A widget is matched by comparing its id to the sequence of type 0 entries, and only groups
	 * of 100 or more take part; returns the first match or -1.
	 */
	public int getDecoGroupFromDb(int widgetId)
	{
		int itemsCount = 0;
	
		if (mItemsDb != null)
		{
			itemsCount = mItemsDb.size();

			for (int i = 0; i < itemsCount; i++)
			{
				final DecoItemInfo deco = mItemsDb.get(i);
	
				if (deco != null && deco.type == 0
						&& deco.sequence == widgetId && deco.group >= 100)
					return deco.group;
			}
		}
		return -1;
	}	
	
	/**
	 * Only cells with subInfo 0 are returned, which are the only ones loaded with position and
	 * span; the result is an empty list, not null, when nothing matches.
	 */
	public ArrayList<DecoItemInfo> getCellListFromDb(int groupId)
	{
		ArrayList<DecoItemInfo>	deco = null;
		int itemsCount = 0;
	
		if (mItemsDb != null)
		{
			itemsCount = mItemsDb.size();
			deco = new ArrayList<DecoItemInfo>();
	
			for (int i = 0; i < itemsCount; i++)
			{
				final DecoItemInfo ditem = mItemsDb.get(i);
	
				if (ditem != null && ditem.group == groupId && ditem.type == 1
						&& ditem.subInfo == 0) {
					deco.add(ditem);
				}
			}
		}
		return deco;
	}	
	
	private int getWidgetAreaInfo(int groupId, int cellId) {
		int itemsCount = 0;

		if (mItemsDb != null) {
			itemsCount = mItemsDb.size();

			for (int i = 0; i < itemsCount; i++) {
				final DecoItemInfo ditem = mItemsDb.get(i);

				if (ditem != null && ditem.group == groupId && ditem.type == 1
						&& ditem.cellId == cellId && ditem.subInfo >= 3) {
						return 0;
				}
			}
		}
	
		return 1;
	}
	
	public void removeGroupItemsFromDb(int groupId)
	{
		int itemsCount = 0;
	
		if (mItemsDb != null)
		{
			itemsCount = mItemsDb.size();
			// Walks backward so that a removal does not shift the entries still to be visited.
			for (int i = itemsCount - 1; i >= 0; i--)
			{
				final DecoItemInfo deco = mItemsDb.get(i);
	
				if (deco != null && deco.group == groupId)
				{
					mItemsDb.remove(i);
				}
			}
		}
	}	
	
	/**
	 * The key depends on type: type 0 is keyed by group, type 1 by group, cellId and subInfo, and
	 * any other type by group, type and sequence. Returns the first index or -1.
	 */
	private int findItemIndexInDb(DecoItemInfo item) {
		if (item != null) {
			if (item.type == 0) {
				return findGroupIndex(item.group);
			} else if (item.type == 1) {
				return findCellIndex(item.group, item.cellId, item.subInfo);
			} else {
				return findItemIndex(item.group, item.type, (int)item.sequence);
			}
		}
		return -1;
	}
	
	private int findGroupIndex(int group) {
		int index = -1;

		if (mItemsDb != null) {
			for (int i = 0; i < mItemsDb.size(); i++) {
				DecoItemInfo preset = mItemsDb.get(i);
				if (preset.type == 0) {
					if (preset.group == group) {
						return i;
					}
				}
			}
		}
	
			return index;
	}	
	
	private int findCellIndex(int group, int cellId, int subInfo) {
		int index = -1;
	
		if (mItemsDb != null) {
			for (int i = 0; i < mItemsDb.size(); i++) {
				DecoItemInfo preset = mItemsDb.get(i);
				if (preset.type == 1) {
					if ((preset.group == group) && (preset.cellId == cellId) && (preset.subInfo == subInfo)) {
						return i;
					}
				}
			}
		}
	
			return index;
	}	
	
	private int findItemIndex(int group, int type, int sequence) {
		int index = -1;

		if (mItemsDb != null) {
			for (int i = 0; i < mItemsDb.size(); i++) {
				DecoItemInfo preset = mItemsDb.get(i);
				if ((preset.group == group) && (preset.type == type) && (preset.sequence == sequence)) {
					return i;
				}
			}
		}
	
			return index;
	}	
	
	
	/**
	 * Returns null when the blob is null or cannot be decoded; a decode exception is logged, not
	 * thrown.
	 */
	static Bitmap getBitmapFromCursor(Cursor c, int iconIndex) {
		Bitmap bitmap = null;
		byte[] data = c.getBlob(iconIndex);
		if (data != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				Log.w("DecoDb", "bitmap from cursor error: " + e);
			}
		}
		return bitmap;
	}
	
	public void loadPresetGroupInfoFromDb(int groupId) {		
		SystemClock.uptimeMillis();
	
		final ContentResolver cr = mContext.getContentResolver();
		Cursor c = null;
	
		String whereSel = null;
		final String[] selectionPar;
	
		// A negative groupId loads the type 0 rows of every group; otherwise only that group's row
		// is loaded.
		if (groupId >= 0) {
			whereSel = "groupId=? and type=?";
			selectionPar = new String[] { String.valueOf(groupId), String.valueOf(0) };
		} else {
			whereSel = "type=?";
			selectionPar = new String[] { String.valueOf(0) };
		}

		try {			
	    	c = cr.query(CONTENT_URI_PRESET, null, whereSel, selectionPar, null);
			// A missing required column throws before any row is read, and the outer catch logs it
			// and leaves the cache unchanged. A failure in one row skips only that row.
			try {
				int idIndex = c.getColumnIndexOrThrow("_id");
				int groupIndex = c.getColumnIndex("groupId");
				int typeIndex = c.getColumnIndexOrThrow("type");
				int imageIndex = c.getColumnIndexOrThrow("imageBitmap");
	
				while (c.moveToNext()) {
					try {
						DecoItemInfo deco = new DecoItemInfo();
						deco.id = c.getInt(idIndex);
						deco.group = c.getInt(groupIndex);
						deco.type = c.getInt(typeIndex);
						deco.imageBitmap = getBitmapFromCursor(c, imageIndex);

						// Removing first keeps the key unique and recycles the bitmap of the entry
						// being replaced.
						removeItemFromItemsDb(deco);
						mItemsDb.add(deco);
					} catch (Exception e) {
						android.util.Log.d("DecoDb", "Deco items loading interrupted: " + e);
					}
				}
				
			} finally {
				c.close();
			}
		} catch (Exception e) {
			Log.w("DecoDb", "Deco loading cursor interrupted: " + e);
		}
	}
	
	/**
	 * Loads only type 0 rows from the deco provider with their sequence, which getDecoGroupFromDb
	 * uses to map widget ids to groups; it reads no bitmaps.
	 */
	public void loadDecoGroupInfoOnlyFromDb() {		
		SystemClock.uptimeMillis();

		final ContentResolver cr = mContext.getContentResolver();
		Cursor c = null;

		String whereSel = "type=?";
		final String[] selectionPar;

		selectionPar = new String[] { String.valueOf(0) };

		try {
	    	c = cr.query(CONTENT_URI_DECO, null, whereSel, selectionPar, null);
			try {
				int idIndex = c.getColumnIndexOrThrow("_id");
				int groupIndex = c.getColumnIndex("groupId");
				int typeIndex = c.getColumnIndexOrThrow("type");
				int sequenceIndex = c.getColumnIndexOrThrow("sequence");

				while (c.moveToNext()) {
					try {
						DecoItemInfo deco = new DecoItemInfo();
						deco.id = c.getInt(idIndex);
						deco.group = c.getInt(groupIndex);
						deco.type = c.getInt(typeIndex);
						if (deco.type == 0) {
							deco.sequence = c.getInt(sequenceIndex);
							removeItemFromItemsDb(deco);
							mItemsDb.add(deco);
						}
					} catch (Exception e) {
						Log.w("DecoDb", "Deco items loading interrupted: " + e);
					}
				}

			} finally {
				c.close();
			}
		} catch (Exception e) {
			Log.w("DecoDb", "Deco loading cursor interrupted: " + e);
		}
	}	
	
	public void loadDecoGroupInfoFromDb(int groupId) {		
		SystemClock.uptimeMillis();

		final ContentResolver cr = mContext.getContentResolver();
		Cursor c = null;

		String whereSel = null;
		final String[] selectionPar;

		// Selects type 1 rows, either for one group or, when groupId is negative, for all groups.
		if (groupId >= 0)
		{
			whereSel = "groupId=? and type=?";
			selectionPar = new String[] { String.valueOf(groupId), String.valueOf(1) };
		}
		else
		{
			whereSel = "type=?";
			selectionPar = new String[] { String.valueOf(1) };
		}

		try
		{
	    	c = cr.query(CONTENT_URI_DECO, null, whereSel, selectionPar, null);
			try
			{
				int idIndex = c.getColumnIndexOrThrow("_id");
				int groupIndex = c.getColumnIndex("groupId");
				int typeIndex = c.getColumnIndexOrThrow("type");
				int cellIdIndex = c.getColumnIndexOrThrow("cellId");
				int sequenceIndex = c.getColumnIndexOrThrow("sequence");
                int subInfoIndex = c.getColumnIndexOrThrow("subInfo");
				int cellXIndex = c.getColumnIndexOrThrow("cellX");
				int cellYIndex = c.getColumnIndexOrThrow("cellY");
				int spanXIndex = c.getColumnIndexOrThrow("spanX");
				int spanYIndex = c.getColumnIndexOrThrow("spanY");
				// Only verifies that the column exists
				c.getColumnIndexOrThrow("skipDraw");

				while (c.moveToNext()) {
					try {
						DecoItemInfo deco = new DecoItemInfo();
						deco.id = c.getInt(idIndex);
						deco.group = c.getInt(groupIndex);
						deco.type = c.getInt(typeIndex);
						if (deco.type == 0) {
							deco.sequence = c.getInt(sequenceIndex);
							
							removeItemFromItemsDb(deco);
							mItemsDb.add(deco);
						} else if (deco.type == 1) {
							deco.cellId = c.getInt(cellIdIndex);
							deco.subInfo = c.getInt(subInfoIndex);

							// Cells with subInfo 0 keep their grid position and span. Cells with
							// subInfo 3 or more are stored without them and act as markers for
							// getWidgetAreaInfo. All other subInfo values are not cached.
							if (deco.subInfo == 0) {
								deco.cellX = c.getInt(cellXIndex);
								deco.cellY = c.getInt(cellYIndex);
								deco.spanX = c.getInt(spanXIndex);
								deco.spanY = c.getInt(spanYIndex);
								removeItemFromItemsDb(deco);
								mItemsDb.add(deco);
							} else if (deco.subInfo >= 3) {
								removeItemFromItemsDb(deco);
								mItemsDb.add(deco);								
							}
						}

					} catch (Exception e) {
						Log.w("DecoDb", "Deco items loading interrupted: " + e);
					}
				}

			} finally {
				c.close();
			}
		} catch (Exception e) {
			Log.w("DecoDb", "Deco loading cursor interrupted: " + e);
		}
	}
	
	/**
	 * Only the first entry with the same key is removed, after its bitmap is recycled.
	 */
	public void removeItemFromItemsDb(DecoItemInfo deco) {
		final int index = findItemIndexInDb(deco);
		if (index >= 0) {
			DecoItemInfo originalDeco = mItemsDb.get(index);
			recycleBitmap(originalDeco);
	
			mItemsDb.remove(index);
		}
	}
	
	/**
	 * Drops every entry with group 20 or higher, recycling its bitmap; walks backward for the same
	 * reason as removeGroupItemsFromDb.
	 */
	public void removeUserDb() {

		for (int i = mItemsDb.size() - 1; i >= 0; i--) {
			DecoItemInfo deco = mItemsDb.get(i);
			if (deco.group >= 20) {
				recycleBitmap(deco);
				mItemsDb.remove(i);
			}
		}
	}	

	/**
	 * After this, mItemsDb is null and the methods that test it for null return null, -1, false or
	 * nothing.
	 */
	public void destroy() {
		if (mItemsDb == null)
			return;
	
		for (int i = 0; i < mItemsDb.size(); i++) {
			recycleBitmap(mItemsDb.get(i));
		}
		mItemsDb.clear();
		mItemsDb = null;
	}
	
	private void recycleBitmap(DecoItemInfo deco) {
		if (deco != null && deco.imageBitmap != null) {
			deco.imageBitmap.recycle();
			// Clearing the field stops a later call from recycling the same bitmap twice.
			deco.imageBitmap = null;
		}
	}

	/**
	 * Splits on single spaces: "a b" gives [a, b], "a  b" gives [a, "", b], and a trailing space
	 * adds no empty last token. An empty string gives an empty list; csvstr must not be null.
	 */
	public ArrayList<String> parsingArrayString(String csvstr) {

		ArrayList<String> tokens = new ArrayList<String>();

		char chars[];
		chars = new char[1024];

		TextUtils.getChars(csvstr, 0, csvstr.length(), chars, 0);

		String pstr = new String("");

		for (int i = 0; i < csvstr.length(); i++) {
			if (chars[i] == ' ') {
				tokens.add(pstr);
				pstr = new String("");
				continue;
			}

			pstr += chars[i];
		}

		if (pstr.length() > 0) {
			tokens.add(pstr);
		}

		return tokens;
	}	
}
