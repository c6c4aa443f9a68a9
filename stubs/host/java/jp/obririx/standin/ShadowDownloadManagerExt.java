/*
 * Stand-in for the device's download manager: Robolectric's answers its queries, but its cursor
 * reads the size columns (bytes so far, total size) only through getLong and gives 0 through
 * getInt, and its first download gets the id 0; here getInt reads them as a device's cursor does,
 * and ids start at 1.
 */
package jp.obririx.standin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerExt extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		if (id == 0) {
			super.remove(id);
			id = super.enqueue(request);
		}
		return id;
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public int getInt(int columnIndex) {
				int value = super.getInt(columnIndex);
				return (value != 0) ? value : (int) getLong(columnIndex);
			}
		};
	}
}
