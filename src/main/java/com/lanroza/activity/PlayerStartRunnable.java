/*
 * Runnable that starts the chat item's frame animation when it runs. It skips the start if no
 * animation is set yet.
 */
package com.lanroza.activity;

class PlayerStartRunnable implements Runnable {

    final PrivateChatActivity.ChatAdapter.ChatItemListener holder;

    PlayerStartRunnable(PrivateChatActivity.ChatAdapter.ChatItemListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.frameAnimation != null) {
            holder.frameAnimation.start();
        }
    }
}
