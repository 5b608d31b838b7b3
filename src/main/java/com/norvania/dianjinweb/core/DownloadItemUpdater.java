/*
 * Runnable that refreshes the list row for one download. It finds the row whose tag is the item's
 * download URL, which is the tag DownloadListAdapter sets on each child. Items in the display,
 * completed or installed states redraw the whole adapter. Other states update only the matching
 * row.
 */
package com.norvania.dianjinweb.core;

import android.view.View;

import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.downloadmanager.DownloadRefresher;
import com.norvania.dianjinweb.view.ItemView;

public class DownloadItemUpdater implements Runnable {
    final DownloadRefresher refresher;
    private final AppDownloadInfo item;

    public DownloadItemUpdater(DownloadRefresher refresher, AppDownloadInfo item) {
        this.refresher = refresher;
        this.item = item;
    }

    @Override
    public    void run() {
        View listView = DianJinDownloadManager.getListView(refresher.manager);

        // 构造用于获取对应视图的URL
        final String identifier = this.item.downloadUrl;

        // 用于更新对应的视图
        final ItemView itemView = (ItemView) listView.findViewWithTag(identifier);

        if (item.state == ButtonState.DISPLAY || item.state == ButtonState.COMPLETED || item.state == ButtonState.INSTALLED) {
            // 这个地方更新adapter
            DianJinDownloadManager.getAdapter(refresher.manager).notifyDataSetChanged();
        } else {
            // findViewWithTag returns null when no row carries the tag, for example when the row
            // is scrolled off screen.
            if (itemView != null) {
                itemView.updateState(item);
            }
        }
    }
}
