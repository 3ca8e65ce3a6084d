/*
 * Image loader callback for the poster cover adapter; once an image finishes loading, it paints
 * the poster activity's color bar.
 */
package com.lanroza.activity;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class PosterColorLoadingListener extends SimpleImageLoadingListener {
    final PosterActivity.CoverAdapter adapter;

    PosterColorLoadingListener(PosterActivity.CoverAdapter coverAdapter) {
        this.adapter = coverAdapter;
    }

    // Uses the bottom-right pixel of the loaded image as the background color.
    @Override
    public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);

        // The coordinates are width-1 and height-1 because pixel indexes start at zero; a 200x300
        // image reads pixel (199, 299).
        int pixel = loadedImage.getPixel(loadedImage.getWidth()-1, loadedImage.getHeight() - 1);
        adapter.posterActivity.colorBar.setBackgroundColor(pixel);
    }
}
