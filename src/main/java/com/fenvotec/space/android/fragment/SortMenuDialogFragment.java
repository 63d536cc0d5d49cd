/*
 * Shows a title-less list of sort options as radio-style rows and saves the one the user taps. A
 * caller creates it with newInstance, which stores the accent color, and then calls setSortOptions
 * to supply the row labels and the option to mark as selected. A tap maps the label back to a
 * FileSortOption, redraws the rows, and hands the choice to saveChoice before dismissing.
 * saveChoice picks a preference key and a refresh call from the host activity's type, and acts
 * only when the stored option differs from the new one.
 */
package com.fenvotec.space.android.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.DocumentCollectionActivity;
import com.fenvotec.space.android.FavoritesCollectionActivity;
import com.fenvotec.space.android.MusicCollectionActivity;
import com.fenvotec.space.android.PhotoCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.VideoCollectionActivity;
import com.fenvotec.space.android.application.SpaceApplication.FileSortOption;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;

public class SortMenuDialogFragment extends DialogFragment {

    /**
     * Argument key for the accent color given to newInstance and read back in onCreateView.
     */
    private static final String SORT_OPTION_COLOR = "sortOptionColor";

    private ListView mListView;

    private String[] mSortOptions;

    /**
     * Option whose row shows the filled radio button; setSortOptions sets it, a tap replaces it,
     * and saveChoice compares it with the stored preference.
     */
    private FileSortOption mCurrentOption;

    /**
     * Read from the arguments and passed straight to setColorFilter, so it holds a color value
     * even though it is named as a resource.
     */
    private int mColorThemeResource;

    /**
     * The color goes into the arguments bundle rather than a field, so the framework keeps it when
     * it recreates the fragment.
     */
    public static SortMenuDialogFragment newInstance(int color) {
        SortMenuDialogFragment fragment = new SortMenuDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SORT_OPTION_COLOR, color);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Call this before the list draws, because getView reads mCurrentOption.getString() for every
     * row. If sortOptions is null, the adapter reports zero rows.
     */
    public void setSortOptions(String[] sortOptions, FileSortOption currentOption) {
        mSortOptions = sortOptions;
        mCurrentOption = currentOption;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, so it is done
        // here before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_fragment_sort_options, container);

        mColorThemeResource = getArguments().getInt(SORT_OPTION_COLOR);

        mListView = (ListView) view.findViewById(R.id.listView);
        final SortMenuOptionsAdapter adapter = new SortMenuOptionsAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped label is turned into an index into the enum; for example, if getValue
                // returns 2 for the label, values()[2] becomes the current option.
                int sortPosition = FileSortOption.getValue(adapter.getItem(position));
                mCurrentOption = FileSortOption.values()[sortPosition];
                // Redraws the rows so the filled radio button moves to the tapped row.
                adapter.notifyDataSetChanged();
                // Runs after mCurrentOption is updated, because saveChoice compares that field
                // with the stored value.
                saveChoice();
                dismiss();
            }
        });
        return view;
    }

    /**
     * Each supported host activity has its own preference key and its own way of reloading. If the
     * host matches none of the checks, nothing is saved.
     */
    private void saveChoice() {
        Activity context = getActivity();

        if (PhotoCollectionActivity.class.isInstance(context)) {
            FileSortOption originalPhotoOption = SharedPreferencesUtils.getSortOption(context,
                    "photosSortOption");
            // Choosing the option that is already stored skips both the write and the refresh, so
            // the dialog only closes.
            if (originalPhotoOption != mCurrentOption) {
                SharedPreferencesUtils.saveSortOption(context,
                        "photosSortOption", mCurrentOption);
                ((PhotoCollectionActivity)context).refreshViewPagerAdapter(false);
            }
        } else if(MusicCollectionActivity.class.isInstance(context)){
            FileSortOption originalMusicOption = SharedPreferencesUtils.getSortOption(context,
                    "musicsSortOption");

            if(originalMusicOption != mCurrentOption){
                SharedPreferencesUtils.saveSortOption(context, "musicsSortOption", mCurrentOption);
                ((MusicCollectionActivity)context).refreshViewPagerAdapter(false);
            }
        } else if(VideoCollectionActivity.class.isInstance(context)){
            FileSortOption originalVideoOption = SharedPreferencesUtils.getSortOption(context,
                    "videosSortOption");

            if(originalVideoOption != mCurrentOption){
                SharedPreferencesUtils.saveSortOption(context, "videosSortOption", mCurrentOption);
                ((VideoCollectionActivity)context).refreshViewPagerAdapter(false);
            }
        } else if(DocumentCollectionActivity.class.isInstance(context)){
            FileSortOption documentOption = SharedPreferencesUtils.getSortOption(context,
                    "documentsSortOption");

            // Document collections refresh through the no-argument refreshViewPagerAdapter, unlike
            // the photo, music and video branches.
            if(documentOption != mCurrentOption){
                SharedPreferencesUtils.saveSortOption(context, "documentsSortOption", mCurrentOption);
                ((DocumentCollectionActivity)context).refreshViewPagerAdapter();
            }
        } else if(FavoritesCollectionActivity.class.isInstance(context)){
            FileSortOption originalPhotoOption = SharedPreferencesUtils.getSortOption(context,
                    "favoritesSortOption");
            // Favorites reload their metadata instead of refreshing a pager.
            if (originalPhotoOption != mCurrentOption) {
                SharedPreferencesUtils.saveSortOption(context,
                        "favoritesSortOption", mCurrentOption);
                ((FavoritesCollectionActivity)context).loadFavoriteMetaData(false);
            }
        } else if(AllFilesCollectionActivity.class.isInstance(context)){
            FileSortOption originalPhotoOption = SharedPreferencesUtils.getSortOption(context,
                    "allFilesSortOption");
            // The all-files collection refreshes only its current fragment.
            if (originalPhotoOption != mCurrentOption) {
                SharedPreferencesUtils.saveSortOption(context,
                        "allFilesSortOption", mCurrentOption);
                ((AllFilesCollectionActivity)context).refreshCurrentFragment();
            }
        }
    }

    class SortMenuOptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns zero rows until setSortOptions has supplied an array.
            return mSortOptions != null ? mSortOptions.length : 0;
        }

        @Override
        public String getItem(int position) {
            return mSortOptions != null ? mSortOptions[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // On first use, a row is inflated and its views are cached in a ViewHolder tag.
            // Recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.listview_option_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.mTextViewSortOption = (TextView) convertView.findViewById(R.id.textView);
                // The 17sp size is set only when a row is inflated, because recycled rows keep it.
                viewHolder.mTextViewSortOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

                viewHolder.mImageViewRadioButton = (ImageView) convertView
                        .findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.mTextViewSortOption.setText(getItem(position));
            viewHolder.mImageViewRadioButton.setVisibility(View.VISIBLE);

            // Rows are matched by display text, so a label must equal the option's getString()
            // exactly to appear selected.
            if (mCurrentOption.getString().equals(mSortOptions[position])) {
                viewHolder.mImageViewRadioButton.setImageResource(R.drawable.radio_button_on);
                viewHolder.mImageViewRadioButton.setColorFilter(mColorThemeResource);
            } else {
                viewHolder.mImageViewRadioButton.setImageResource(R.drawable.radio_button_off);
                // Unselected rows are tinted dark gray. This resets any accent tint a recycled row
                // may still carry.
                viewHolder.mImageViewRadioButton.setColorFilter(getResources().getColor(R.color.dark_gray));
            }
            return convertView;
        }

        class ViewHolder {
            TextView mTextViewSortOption;

            ImageView mImageViewRadioButton;
        }
    }

}
