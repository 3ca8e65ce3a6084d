/*
 * Dismisses the owning CardAdapter's preview popup, reached through PreviewState.outer.owner,
 * through CommonUtils.
 */
package com.ralvelin.lanroza.card;

import cn.zalnera.CommonUtils;

// 用于关闭预览弹窗
class HideProgressRunnable implements Runnable {
    final CardAdapter.PreviewState owner;

    HideProgressRunnable(CardAdapter.PreviewState outer) {
        owner = outer;
    }

    @Override
    public void run() {
        CommonUtils.dismissPopup(owner.outer.owner.previewPopup);
    }
}
