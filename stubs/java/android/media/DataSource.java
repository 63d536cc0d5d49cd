/*
 * Stand-in for android.media.DataSource, a vendor-framework interface that the android-all jar
 * lacks; media.SpaceDataSource implements it.
 */
package android.media;

import java.io.Closeable;

public interface DataSource extends Closeable {
    int readAt(long offset, byte[] buffer, int size);

    long getSize();
}
