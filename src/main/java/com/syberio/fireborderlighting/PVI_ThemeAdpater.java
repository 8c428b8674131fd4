/*
 * Lists themes in a RecyclerView, pairing each video entry with the thumbnail at the same
 * position. A thumbnail is either decoded from the app's assets on the spot, or fetched from a URL
 * through one shared OkHttpClient and set back on the UI thread. Tapping a row hands its video
 * path to the owning PVI_ThemeActivity. That activity's static mainpos and downloadFinished fields
 * decide which row shows a progress bar.
 */
package com.syberio.fireborderlighting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PVI_ThemeAdpater extends RecyclerView.Adapter<PVI_ThemeAdpater.ThemeHolder> {

    PVI_ThemeActivity activity;
    ArrayList<PVI_Model_online> videos;
    /**
     * Indexed by the same position as videos, which sets the row count, so it must hold at least
     * as many entries as videos.
     */
    ArrayList<PVI_Model_online> thumbs;
    OkHttpClient client = new OkHttpClient();

    public PVI_ThemeAdpater(PVI_ThemeActivity activity, ArrayList<PVI_Model_online> videos, ArrayList<PVI_Model_online> thumbs) {
        this.activity = activity;
        this.videos = videos;
        this.thumbs = thumbs;
    }

    /**
     * Rebinds every row, refreshing each thumbnail and progress bar.
     */
    public void setVisible() {
        notifyDataSetChanged();
    }

    @Override
    public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeHolder(LayoutInflater.from(activity).inflate(R.layout.pvi_theme_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ThemeHolder holder, final int position) {
        final PVI_Model_online thumb = thumbs.get(position);
        // A recycled holder may still show the previous theme's picture. Clearing it, then tagging
        // the view with the new path, lets a late network result tell whether it still belongs to
        // this row.
        holder.thumb.setImageBitmap(null);
        holder.thumb.setTag(thumb.getPath());
        if (thumb.isOnline()) {
            loadOnlineThumb(holder.thumb, thumb.getPath());
        } else {
            try {
                // Asset thumbnails are decoded synchronously on the UI thread; a missing asset
                // only logs and leaves the image empty.
                InputStream in = activity.getAssets().open(thumb.getPath());
                holder.thumb.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The bar shows only on the row at mainpos, and only while that download is unfinished.
        boolean downloading = !PVI_ThemeActivity.downloadFinished && position == PVI_ThemeActivity.mainpos;
        holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVI_Model_online video = videos.get(position);
                if (video.isOnline()) {
                    // After popup, all rows are rebound so the progress bar reflects the download
                    // state the activity now holds. Asset themes go to popup_asset without a
                    // refresh.
                    activity.popup(position, video.getPath(), true);
                    notifyDataSetChanged();
                } else {
                    activity.popup_asset(position, video.getPath(), false);
                }
            }
        });
    }

    private void loadOnlineThumb(final ImageView image, final String url) {
        // The callback runs on an OkHttp background thread, so the bitmap is decoded there and
        // only the assignment is posted to the UI thread. A failed request leaves the image empty,
        // and an unsuccessful response sets it to null.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                // Closing the response releases its connection once the body has been read.
                response.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the cell may have been bound to another theme meanwhile
                        if (url.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ThemeHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ProgressBar progress;

        ThemeHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.img_thumb);
            progress = itemView.findViewById(R.id.progress);
        }
    }
}
