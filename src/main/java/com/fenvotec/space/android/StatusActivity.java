/*
 * Shows a storage and battery status screen. Battery level and used and free byte counts arrive as
 * intent extras in onCreate. Each onResume starts a background query that groups external files by
 * media type, counting them and summing their sizes. The resulting per-category items replace the
 * list shared by the ListView adapter and the pie chart, whose slices are each category's share of
 * used plus free space. The "others" row is the used space the query did not assign to a named
 * category.
 */
package com.fenvotec.space.android;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.piechart.PieChart;
import com.fenvotec.space.android.piechart.PieChartData;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.UtilsHelper;

import java.util.ArrayList;
import java.util.List;

import fenvotec.provider.MediaStore;

public class StatusActivity extends
	AbstractSpaceActivity{

	private static final String TAG = StatusActivity.class.getName();

	private TextView mTextViewMainTitle;
	private PieChart mPieChart;
	private ListView mCollectionList;
	private TextView mUsedView;
	private TextView mFreeView;
	private RatingBar mBatteryRating;
	
	private int mBatteryLevel;
	private long mUsedSpace;
	private long mFreeSpace;
	/**
	 * Denominator for every pie slice; fixed in onCreate as used plus free.
	 */
	private long mAllSpace;
	private DetailAdapter mAdpater;
	private LayoutInflater mInflater;
	private Resources mRes;
	/**
	 * Read by the adapter and by fillPieChart, and replaced only in onPostExecute on the UI
	 * thread.
	 */
	private List<DetailItem> mDetailList = new ArrayList<StatusActivity.DetailItem>(4);
	
	public StatusActivity() {
		
	}

	@Override
	public void selectAllThumbnails() {
		
	}

	@Override
	public void deselectAllThumbnails() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		Intent intent = getIntent();
		mBatteryLevel = intent.getIntExtra("battery", 0);
		// With neither space extra present, used defaults to 1 and free to 0, so mAllSpace is 1
		// rather than 0.
		mUsedSpace = intent.getLongExtra("used", 1);
		mFreeSpace = intent.getLongExtra("free", 0);
		mAllSpace = mUsedSpace+mFreeSpace;
		mInflater = getLayoutInflater();
		mRes = getResources();
		
		initUI();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, so the list and chart are rebuilt each time the screen returns to
		// the foreground.
		new QueryTask().execute();
	}
	
	private void initUI(){
		mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
		mTextViewMainTitle.setText(R.string.status);
		
		mPieChart = (PieChart) findViewById(R.id.pieChart);
		
		mCollectionList = (ListView) findViewById(R.id.detail_list);
		
		mUsedView = (TextView) findViewById(R.id.storage_used);
		mUsedView.setText(getString(R.string.storage_used,UtilsHelper.getReadableSize(mUsedSpace)));
		mFreeView = (TextView) findViewById(R.id.storage_available);
		mFreeView.setText(getString(R.string.storage_available,UtilsHelper.getReadableSize(mFreeSpace)));
		mBatteryRating = (RatingBar) findViewById(R.id.battery_rating);
		mBatteryRating.setRating(mBatteryLevel);
		
		mAdpater = new DetailAdapter();
		mCollectionList.setAdapter(mAdpater);
	}
	public void onClickBackToMain(View v) {
		finish();
	}
	
	private class DetailAdapter extends BaseAdapter{

		public DetailAdapter() {
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows already carry their ViewHolder as a tag, so child lookups happen only
			// when a row is first inflated.
			if(convertView == null){
				convertView = (LinearLayout) mInflater.inflate(R.layout.status_list_item, parent, false);
				holder = new ViewHolder();
				holder.iconView = convertView.findViewById(R.id.image);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.filesView = (TextView) convertView.findViewById(R.id.files);
				holder.sizeView = (TextView) convertView.findViewById(R.id.size);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			DetailItem item = mDetailList.get(position);
			if(item != null){
				holder.iconView.setBackgroundResource(item.icon);
				holder.nameView.setText(item.name);
				// The count is concatenated with the label text, so 12 files shows as "12"
				// followed by the string.
				holder.filesView.setText(item.files+getString(R.string.files));
				holder.sizeView.setText(UtilsHelper.getReadableSize(item.size));
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			return mDetailList.size();
		}

		@Override
		public DetailItem getItem(int position) {
			return mDetailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	private class ViewHolder{
		View iconView;
		TextView nameView;
		TextView filesView;
		TextView sizeView;
	}
	
	/**
	 * Called on the QueryTask background thread. Seeds four categories with zero counts so they
	 * always appear, fills them from a grouped query, then appends the computed "others" row.
	 */
	private List<DetailItem> queryFromDb() {
		List<DetailItem> detailList = new ArrayList<StatusActivity.DetailItem>(
				4);
		detailList.add(new DetailItem(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, 0));
		detailList.add(new DetailItem(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 0, 0));
		detailList.add(new DetailItem(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, 0, 0));
		// documents
		detailList.add(new DetailItem(5, 0, 0));

		long totalFileSize = 0;
		// If the cursor has no MEDIA_TYPE_NONE row, the "others" entry shows no files.
		int otherFileCount = 0;
		// Files of size zero are left out of both the counts and the sums.
		String where = MediaStore.Files.FileColumns.SIZE + "<>0";
		// closes the provider's selection parenthesis to append a GROUP BY clause
		where += ") GROUP BY ("
				+ MediaStore.Files.FileColumns.MEDIA_TYPE;
		// The single projection string yields three cursor columns: media type (0), row count (1)
		// and summed size (2), one row per type in ascending type order.
		Cursor cursor = getContentResolver().query(MediaStore.Files.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Files.FileColumns.MEDIA_TYPE+","
								+ "count(*) AS _count" + "," + "sum("
								+ MediaStore.Files.FileColumns.SIZE
								+ ") AS _sum" }, where,
						null, MediaStore.Files.FileColumns.MEDIA_TYPE
								+ " asc");
		if (cursor != null) {
			SpaceLog.d(TAG, "count:" + cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					int type = cursor.getInt(0);
					int files = cursor.getInt(1);
					long size = cursor.getLong(2);
					// For rows without a media type only the count is kept; their size is not
					// added to totalFileSize, so it falls into the subtracted remainder below.
					if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
						otherFileCount = files;
						continue;
					}

					totalFileSize += size;
					// A type with no seeded item matches nothing in updateList, so its row is not
					// listed, but its size is still in totalFileSize.
					updateList(detailList, type, files, size);
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			SpaceLog.d(TAG, "NULL");
		}
		// Others size is used space minus the summed typed files, e.g. 10 GB used and 7 GB of
		// typed files gives 3 GB; it goes negative if the sums exceed mUsedSpace.
		detailList.add(new DetailItem(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, otherFileCount, mUsedSpace-totalFileSize));
		return detailList;
	}
	
	/**
	 * Updates the first item with the given type in place; no item is added when none matches.
	 */
	private void updateList(List<DetailItem> list, int type, int files, long size){
		for(DetailItem di : list){
			if(di.type == type){
				di.files = files;
				di.size = size;
				break;
			}
		}
	}
	
	/**
	 * The type code picks the label, icon and slice colour; a type outside the switch leaves all
	 * three at 0.
	 */
	private class DetailItem implements Comparable<DetailItem>{
		int type;
		int files;
		long size;
		int name;
		int icon;
		int pieColor;
		/**
		 * Reads mRes, so items can only be built after onCreate has set it.
		 */
		public DetailItem(int type, int files, long size){
			this.type = type;
			switch (type) {
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				name = R.string.photos;
				icon = R.drawable.circle_photo;
				pieColor = mRes.getColor(R.color.status_photo_color);
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				name = R.string.videos;
				icon = R.drawable.circle_video;
				pieColor = mRes.getColor(R.color.status_video_color);
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				name = R.string.music;
				icon = R.drawable.circle_music;
				pieColor = mRes.getColor(R.color.status_music_color);
				break;
			case 5:
				name = R.string.documents;
				icon = R.drawable.circle_documents;
				pieColor = mRes.getColor(R.color.status_document_color);
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
				name = R.string.others;
				icon = R.drawable.circle_other;
				pieColor = mRes.getColor(R.color.status_other_color);
				break;
			}
			this.files = files;
			this.size = size;
		}
		@Override
		public int compareTo(DetailItem another) {
			// Orders items by ascending type code.
			return type-another.type;
		}
	}
	
	private void fillPieChart(){
		ArrayList<PieChartData> alPercentage = new ArrayList<PieChartData>();
		for(DetailItem item : mDetailList){
			// Fraction of total space, e.g. used 6 and free 4 give mAllSpace 10, so a photos item
			// of size 3 becomes 0.3.
			float value = item.size*1.0f/mAllSpace;
			alPercentage.add(new PieChartData(value, getString(item.name), item.pieColor));
		}
		float valueFree = mFreeSpace*1.0f/mAllSpace;
		// The free slice is always added last, after every category slice.
		alPercentage.add(new PieChartData(valueFree, "Free", mRes.getColor(R.color.valiable_grey)));
		mPieChart.update(alPercentage);
	}
	
	/**
	 * Runs the query off the UI thread and applies the result on it, since the list, adapter and
	 * chart belong to the UI.
	 */
	private class QueryTask extends AsyncTask<Void, Void, List<DetailItem>>{

		@Override
		protected List<DetailItem> doInBackground(Void... params) {
			List<DetailItem> list = queryFromDb();
			return list;
		}

		@Override
		protected void onPostExecute(List<DetailItem> result) {
			if(result != null){
				// The list is refilled in place so the adapter keeps using the same list;
				// notifying before drawing the chart keeps rows and slices in step.
				mDetailList.clear();
				mDetailList.addAll(result);
				mAdpater.notifyDataSetChanged();
				fillPieChart();
			}
		}
		
	}
}
