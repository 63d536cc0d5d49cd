/*
 * Reads and writes UI settings in one private SharedPreferences file named "sharedPreferences".
 * Every getter supplies a default for a key that was never written. Every setter uses commit,
 * which writes to disk before returning, so a value saved here can be read back right away.
 */
package com.fenvotec.space.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvotec.space.android.application.SpaceApplication;

public class SharedPreferencesUtils {
	private SharedPreferencesUtils() {
		
	}
	
	public static void saveSelectedDirectory(Context context, int directory) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("selectedDirectory", directory);
		editor.commit();
	}
	
	public static int getSelectedDirectory(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		int selectedDirectory = sharedPreferences.getInt("selectedDirectory", 0);
		
		return selectedDirectory;
	}
	
	public static void saveVideoPausePosition(Context context, String key, int position) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// The caller's key shares the file with the fixed keys used by the other methods, so a key
		// such as "cameraId" would overwrite that setting.
		editor.putInt(key, position);
		editor.commit();
	}
	
	public static int getVideoPausePosition(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		int position = sharedPreferences.getInt(key, 0);
		
		return position;
	}
	
	public static void saveCameraId(Context context, int cameraId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("cameraId", cameraId);
		editor.commit();
	}
	
	public static int getCameraId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

		return sharedPreferences.getInt("cameraId", 0);
	}
	
	public static void saveSortOption(Context context, String spaceCollection, SpaceApplication.FileSortOption fileSortOption) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// The option is stored as getValue(), but getSortOption reads it back as an index into
		// values(). The round trip only works while each option's getValue() equals its position
		// in the enum.
		editor.putInt(spaceCollection, fileSortOption.getValue());
		editor.commit();
	}
	
	public static SpaceApplication.FileSortOption getSortOption(Context context, String spaceCollection) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		int defaultFileSortOption = 0;
		
		// Photos default to newest-modified first. The other named collections default to A to Z,
		// and any other key defaults to index 0.
		if (spaceCollection.equals("photosSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.DATE_MODIFIED_NEW_TO_OLD.getValue();
		} else if (spaceCollection.equals("musicsSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.ALPHABET_A_TO_Z.getValue();
		} else if (spaceCollection.equals("documentsSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.ALPHABET_A_TO_Z.getValue();
		} else if (spaceCollection.equals("allFilesSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.ALPHABET_A_TO_Z.getValue();
		} else if (spaceCollection.equals("favoritesSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.ALPHABET_A_TO_Z.getValue();
		} else if (spaceCollection.equals("videosSortOption")) {
			defaultFileSortOption = SpaceApplication.FileSortOption.ALPHABET_A_TO_Z.getValue();
		}
		
		int fileSortOptionIndex = sharedPreferences.getInt(spaceCollection, defaultFileSortOption);
		
		// A stored number outside the range of values() throws ArrayIndexOutOfBoundsException.
		return SpaceApplication.FileSortOption.values()[fileSortOptionIndex];
	}
	
	public static void saveDisplayListView(Context context, boolean displayListView) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putBoolean("displayListView", displayListView);
		editor.commit();
	}
	
	public static boolean getDisplayListView(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		// Defaults to false when the value has never been saved.
		boolean selectedDirectory = sharedPreferences.getBoolean("displayListView", false);
		
		return selectedDirectory;
	}
}
