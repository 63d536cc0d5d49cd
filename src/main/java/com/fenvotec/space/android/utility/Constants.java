/*
 * Holds the app's shared keys and numbers: preference and intent-extra key strings, category and
 * directory codes, thumbnail sizes and tags, request codes, widths and lookup tables. Most are
 * compile-time constants that callers read without initializing the class. The three sort-menu
 * arrays are read from application resources, and MAX_MEMORY is read from the runtime, when the
 * class is first initialized.
 */
package com.fenvotec.space.android.utility;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;

public class Constants {
    public static final String SHARED_PREFERENCES = "sharedPreferences";
    public static final String MUSIC_SHUFFLE_MODE = "musicShuffleMode";
    public static final String MUSIC_REPEAT_MODE = "musicRepeatMode";
    public static final String ALL_FILES_SORT_OPTION = "allFilesSortOption";
    public static final String VIDEOS_SORT_OPTION = "videosSortOption";
    public static final String PHOTOS_SORT_OPTION = "photosSortOption";
    public static final String MUSICS_SORT_OPTION = "musicsSortOption";
    public static final String FAVORITES_SORT_OPTION = "favoritesSortOption";
    public static final String DOCUMENTS_SORT_OPTION = "documentsSortOption";
    public static final String SELECTED_DIRECTORY = "selectedDirectory";
    public static final String LARGE_THUMBNAIL_POSTFIX = "largeThumbnailPostfix";
    public static final String CAMERA_ID = "cameraId";
    public static final String DEFAULT_DEVICE_ID = "defaultDeviceId";
    public static final String MUSIC_PLACEHOLDER_ICON_ID = "musicPlaceholderIconId";
    public static final String MOVIE_PLACEHOLDER_ICON_ID = "moviePlaceholderIconId";
    public static final String PHOTO_PLACEHOLDER_ICON_ID = "photoPlaceholderIconId";

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Both values fall in the 0 to 255 alpha range.
     */
    public static final int ALPHA_FULLY_TRANSPARENT = 255;
    public static final int ALPHA_PARTIAL_TRANSPARENT = 145;

    /**
     * These codes are unique only within one group. CATEGORY_ARTISTS, CATEGORY_VIDEOS_VIDEOS,
     * CATEGORY_PHOTOS_ALL and CATEGORY_DOCUMENTS all equal 0, so a code means something only next
     * to the screen or extra that carries it.
     */
    public static final int CATEGORY_ARTISTS = 0;
    public static final int CATEGORY_ALBUMS = 1;
    public static final int CATEGORY_SONGS = 2;
    public static final int CATEGORY_PLAYLISTS = 3;
    public static final int CATEGORY_ARTIST_SONGS = 4;
    public static final int CATEGORY_ALBUM_SONGS = 5;
    public static final int CATEGORY_PLAYLIST_SONGS = 6;
    public static final int CATEGORY_VIDEOS_VIDEOS = 0;
    public static final int CATEGORY_VIDEOS_FAVORITE = 1;
    /**
     * The photo codes are not in numeric order: CATEGORY_PHOTOS_ALL is 0 and
     * CATEGORY_PHOTOS_FAVORITE_ALL is 4, so together the photo group spans 0 to 4 with no gaps.
     */
    public static final int CATEGORY_PHOTOS_PHOTOS = 1;
    public static final int CATEGORY_PHOTOS_VIDEOS = 2;
    public static final int CATEGORY_PHOTOS_FAVORITE = 3;
    public static final int CATEGORY_PHOTOS_ALL = 0;
    public static final int CATEGORY_PHOTOS_FAVORITE_ALL = 4;
    public static final int CATEGORY_DOCUMENTS = 0;
    public static final int CATEGORY_DOCUMENTS_FAVORITE = 1;

    public static final int THUMBNAIL_DISK_CACHE = 3000;
    public static final int THUMBNAIL_DATA_CACHE = 1000;
    public static final int THUMBNAIL_PRELOAD_NUM = 300;

    /**
     * The directory codes run from 0 to 3 with no gaps, so they can double as positions in a
     * four-entry list.
     */
    public static final int DIRECTORY_HOME = 0;
    public static final int DIRECTORY_INTERNAL = 1;
    public static final int DIRECTORY_SDCARD = 2;
    public static final int DIRECTORY_USB = 3;

    public static final String PICASSO_TAG_ALL_THUMBNAIL = "picassoTagAllThumbnail";
    public static final String PICASSO_TAG_DEFAULT_THUMBNAIL = "picassoTagDefaultThumbnail";
    public static final String PICASSO_TAG_MUSIC_SUB_THUMBNAIL = "picassoTagMusicSubThumbnail";
    public static final String PICASSO_TAG_MUSIC_THUMBNAIL = "picassoTagMusicThumbnail";
    public static final String PICASSO_TAG_PHOTO_THUMBNAIL = "picassoTagPhotoThumbnail";
    public static final String PICASSO_TAG_RECENT_THUMBNAIL = "picassoTagRecentThumbnail";
    public static final String PICASSO_TAG_VIDEO_THUMBNAIL = "picassoTagVideoThumbnail";
    public static final String PICASSO_TAG_FAVORITE_THUMBNAIL = "picassoTagFavoriteThumbnail";

    /**
     * The five request codes are distinct, running 1 to 5, so whoever receives one can tell the
     * music controls apart.
     */
    public static final int INTENT_REQUEST_CODE_MUSIC_PLAYBACK = 1;
    public static final int INTENT_REQUEST_CODE_MUSIC_BACK = 2;
    public static final int INTENT_REQUEST_CODE_MUSIC_PLAY = 3;
    public static final int INTENT_REQUEST_CODE_MUSIC_NEXT = 4;
    public static final int INTENT_REQUEST_CODE_MUSIC_CLOSE = 5;

    public static final String INTENT_EXTRA_MEDIA_TYPE = "mediaType";
    public static final String INTENT_EXTRA_MUSIC_META_DATA = "music_meta_data";
    public static final String INTENT_EXTRA_MUSIC_CONTROL_REQUEST_CODE = "musicControlRequestCode";
    public static final String INTENT_EXTRA_SPACE_INDEX = "spaceIndex";
    public static final String INTENT_EXTRA_CATEGORY_ID = "categoryId";
    public static final String INTENT_EXTRA_ARTIST_OR_ALBUM_OR_PLAYLIST_NAME = "artistOrAlbumOrPlaylistName";
    public static final String INTENT_EXTRA_SORT_OPTION = "sortOption";
    public static final String INTENT_EXTRA_IS_SYNC = "isSync";
    public static final String INTENT_EXTRA_SAME_MUSIC = "sameMusic";
    public static final String INTENT_EXTRA_FAVORED_MUSIC = "favoredMusic";
    public static final String INTENT_EXTRA_UNFAVORED_MUSIC = "unfavoredMusic";
    public static final String INTENT_EXTRA_TOTAL_FILES_TO_SYNC = "totalFilesToSync";
    public static final String INTENT_EXTRA_SYNC_TO = "sync_to";
    public static final String INTENT_EXTRA_RESET_MAX_SYNC = "resetMaxSync";
    public static final String INTENT_EXTRA_IS_SPACE = "isSpace";
    public static final String INTENT_EXTRA_ONBOARDING_PAGE_ID = "onboardingPageId";
    public static final String INTENT_EXTRA_FILEPATH = "filepath";
    public static final String INTENT_EXTRA_DISPLAY_LISTVIEW = "displayListView";
    public static final String INTENT_EXTRA_DEL_DIR = "del_dir";
    public static final String INTENT_EXTRA_DEL_FILE = "del_file";
    public static final String INTENT_EXTRA_ADD_DIR = "add_dir";
    public static final String INTENT_EXTRA_SYNC_DIR = "sync_dir";
    public static final String INTENT_EXTRA_ADD_FILE = "add_file";
    public static final String INTENT_EXTRA_SYNC_FILES = "sync_files";
    public static final String INTENT_EXTRA_SYNC_FILE = "sync_file";
    public static final String INTENT_EXTRA_PROGRESS_COUNT_SYNC = "progressCountSync";
    public static final String INTENT_EXTRA_ALERT_ID = "alert_id";
    public static final String INTENT_EXTRA_SYNC_IS_CAMERA_SYNC = "is_camera_sync";
    public static final String INTENT_EXTRA_CONTENT_ID = "content_id";
    public static final String INTENT_EXTRA_CONTENT_TYPE = "content_type";

    /**
     * The text is compared word for word with an exception's message, so any change in capitals or
     * spacing stops the match.
     */
    public static final String EXCEPTION_MESSAGE_PERMISSION_DENIED = "open failed: EACCES (Permission denied)";

    public static final String SPACE_TITLE = "Space";

    public static final int THUMBNAIL_SIZE = 80;
    public static final int MOVIE_THUMBNAIL_SIZE = 80;
    public static final int MUSIC_THUMBNAIL_SIZE = 60;
    public static final int MUSIC_THUMBNAIL_SIZE_CONTROL_BAR = 40;
    public static final int DOCUMENT_THUMBNAIL_SIZE = 40;
    public static final int THUMBNAIL_SPACING = 5;
    public static final int SLIDING_LENGTH = 26;
    /**
     * This is the ID passed with notifications; a second notification with the same ID replaces
     * the first.
     */
    public static final int NOTIFICATION_MUSIC_CONTROL_ID = 1;
    public static final String BROADCAST_ACTION_MUSIC_PLAYBACK = "com.fenvotec.space.android.intent.action.MUSIC_PLAYBACK";
    public static final int MEDIASTORE_MUSIC_SORTING_CHUNK = 100;
    public static final int MEDIASTORE_CURSOR_LIMIT = 50;

    /**
     * The WHAT codes run 1 to 7 and are distinct, so a handler switching on them can tell each one
     * apart.
     */
    public static final int WHAT_FADE_OUT = 1;
    public static final int WHAT_SHOW_PROGRESS = 2;
    public static final int WHAT_HIDE_VOLUME = 3;
    public static final int WHAT_RUNNABLE_COMPLETE = 4;
    public static final int WHAT_RUNNABLE_CLEAR = 5;
    public static final int WHAT_UPDATE_TIME_INFO = 6;
    public static final int WHAT_CAMERA_SWITCH_FINISHED = 7;
    public static final int BIG_PLAY_ICON_SIZE = 100;
    public static final int OVERHEAD_ACTION_BUTTON_SIZE = 30;
    public static final int SELECTION_DROPDOWN_WIDTH = 150;
    public static final int WIDE_SELECTION_DROPDOWN_WIDTH = 200;
    public static final int WIDER_SELECTION_DROPDOWN_WIDTH = 240;
    public static final int WIDERR_SELECTION_DROPDOWN_WIDTH = 280;
    /**
     * The value is negative, so the dropdown is shifted left of its anchor.
     */
    public static final int DROPDOWN_X_OFFSET = -5;

    /**
     * Extensions are stored in lower case with no leading dot.
     */
    public static final String[] DOCUMENT_EXTENSIONS = {
        "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"
    };

    public static final String SORT_BY = "Sort By ";
    /**
     * Reading these arrays needs SpaceApplication.getContext() to return a usable context when
     * Constants is first initialized; if it returns null, initialization throws and the class
     * cannot be used. Touching any field below that is not a compile-time constant triggers that
     * initialization.
     */
    public static final String[] SORT_MENU = SpaceApplication.getContext().getResources()
            .getStringArray(R.array.sort_menu);
    public static final String[] SORT_MENU_ONLY_ALPHABET = SpaceApplication
            .getContext().getResources()
            .getStringArray(R.array.sort_menu_only_alphabet);
    public static final String[] SORT_MENU_WITHOUT_ALPHABET = SpaceApplication
            .getContext().getResources()
            .getStringArray(R.array.sort_menu_without_alphabet);
    /**
     * maxMemory is in bytes, so this is the heap limit in kilobytes: a 268435456-byte limit gives
     * 262144.
     */
    public static final int MAX_MEMORY = (int) (Runtime.getRuntime()
            .maxMemory() / 1024);

    /**
     * Holds 28 entries: "#", then A to Z in order, then "?".
     */
    public static final String[] ALPHABET = {
        "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
        "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "?"
    };

    public static final String FRAGMENT_TAG_ALLFILES = "allFiles";
    public static final String FRAGMENT_TAG_ARTISTS = "artists";
    public static final String FRAGMENT_TAG_ALBUMS = "albums";
    public static final String FRAGMENT_TAG_MUSIC_CONTROL_BAR = "mainActivityControlBar";

    public static final String LAST_FM_KEY = "YOUR_LAST_FM_API_KEY";

    /**
     * The private constructor stops anyone from creating instances of this constants-only class.
     */
    private Constants() {
    }
}
