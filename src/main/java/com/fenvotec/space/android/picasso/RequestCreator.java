package com.fenvotec.space.android.picasso;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.fenvotec.space.android.model.MetaData;

import java.util.Arrays;

/** Builds one load from {@link Picasso#load} and starts it with an into method (main thread). */
public class RequestCreator {
    private final Picasso picasso;
    private final Request data;
    private Object tag;
    private int placeholderResId;

    RequestCreator(Picasso picasso, MetaData metaData, boolean isForSpace) {
        this.picasso = picasso;
        this.data = new Request(metaData, isForSpace);
    }

    /** Groups loads for {@link Picasso#cancelTag}. */
    public RequestCreator tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Target size in pixels; the decode samples down to it. */
    public RequestCreator resize(int targetWidth, int targetHeight) {
        data.targetWidth = targetWidth;
        data.targetHeight = targetHeight;
        return this;
    }

    /** Scales to fill the target size and crops the middle. */
    public RequestCreator centerCrop() {
        data.centerCrop = true;
        return this;
    }

    /** Shown until the bitmap arrives, and kept when there is none. */
    public RequestCreator placeholder(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    public void into(ImageView imageView) {
        into(imageView, null);
    }

    /** The callback is told on the main thread, after the view is set (or left). */
    public void into(final ImageView imageView, final Callback callback) {
        picasso.submit(new Action(picasso, data, tag, imageView) {
            @Override
            void prepare() {
                // Resource 0 (no placeholder) clears a recycled view's old image.
                imageView.setImageResource(placeholderResId);
            }

            @Override
            void complete(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void error() {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /** Sets the bitmap on the view of the remote views and posts the notification again. */
    public void into(final RemoteViews remoteViews, final int viewId, final int notificationId,
            final Notification notification) {
        picasso.submit(new Action(picasso, data, tag, Arrays.asList(remoteViews, viewId)) {
            @Override
            void complete(Bitmap bitmap) {
                remoteViews.setImageViewBitmap(viewId, bitmap);
                ((NotificationManager) picasso.context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(notificationId, notification);
            }
        });
    }
}
