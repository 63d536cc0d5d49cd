package com.fenvotec.space.android.picasso;

import com.fenvotec.space.android.model.MetaData;

/** One load: the file and its storage, and the target size (0 x 0 = full size). */
final class Request {
    final MetaData metaData;
    final boolean isForSpace;
    int targetWidth;
    int targetHeight;
    boolean centerCrop;

    Request(MetaData metaData, boolean isForSpace) {
        this.metaData = metaData;
        this.isForSpace = isForSpace;
    }

    boolean hasSize() {
        return targetWidth != 0 || targetHeight != 0;
    }

    /** Memory cache key: path, storage, size and crop. */
    String key() {
        return metaData.getFilepath() + '\n' + isForSpace + '\n' + targetWidth + 'x' + targetHeight
                + (centerCrop ? "\ncenterCrop" : "");
    }
}
