/*
 * Shows a two-column grid of video wallpapers and sets a picked one as the live wallpaper.
 * onCreate fills the shared static lists videoItems and thumbItems from the bundled assets, binds
 * them to the adapter, then starts LoadVideoTask, which posts to a server, parses its JSON reply,
 * appends more entries and rebinds a fresh adapter. When an entry is picked, popup or popup_asset
 * gets the video to a local file under the hidden ".downloadvideo1" folder, either by copying it
 * from assets (CopyFromAssets) or by downloading it (VideoDownloader). openPopup or
 * openPopupOnline then stores that path in shared preferences and, after a one-second delay,
 * starts the system live wallpaper screen for PVI_VideoLiveWallpaper.
 */
package com.syberio.fireborderlighting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PVI_ThemeActivity extends Activity 
{
    /**
     * Kept across taps so that a download still running is reused rather than started a second
     * time.
     */
    private VideoDownloader videoDownloader;
    /**
     * Static fields outlive this activity instance and are shared with other classes of the app.
     */
    public static ArrayList<String> arr_lst1 = new ArrayList<String>();
    public static int mainpos;
    public static RecyclerView recyclerView;
    /**
     * Index-matched with thumbItems: entry i of each list describes the same video, which is why
     * both are filled in the same order.
     */
    public static ArrayList<PVI_Model_online> videoItems = new ArrayList<>();
    public  static  ArrayList<PVI_Model_online> thumbItems = new ArrayList<>();

    /**
     * False from the start of a download until its onPostExecute or onCancelled runs.
     */
    public static boolean downloadFinished = true;

    int screenWidth;
    AdView adView;

    int screenHeight;
    int pixel;

    GridLayoutManager grid;
    Button gallery;
    ImageView img_btn_back;

    GridView grid_mywork;

    String folder;
    public static Bitmap bitmap;
    String []assetVideos;
    String []assetThumbs;
    PVI_ThemeAdpater adapter;
    String []pathParts;
    public static String path;
    String lastVideoPath;
    public static boolean isOnline=false;
    public static  File[] arr_files;
    public static Uri data1;
    String downloadedVideoPath;
    private boolean isPause=false;
    ProgressDialog pd=null;

    /**
     * Sent as the "password" form field in LoadVideoTask's request.
     */
    private String pass="YOUR_SERVER_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_theme);

        loadBanner();

        // The lists are static, so without clearing them, reopening the screen would add the asset
        // and server entries a second time.
        videoItems.clear();
        thumbItems.clear();
        pathParts= null;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recyclerView=findViewById(R.id.rcv_view_image1);
        // img_btn_back must be assigned before popuplayout runs, because popuplayout sets its
        // layout params.
        img_btn_back =findViewById(R.id.img_back1);

        popuplayout();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        screenWidth=displayMetrics.widthPixels;
        screenHeight=displayMetrics.heightPixels;

        // Creates an app-named folder at the root of external storage; mkdirs does nothing if the
        // folder already exists.
        String folderPath= Environment.getExternalStorageDirectory()+ File.separator +getResources().getString(R.string.app_name);
        File file= new File(folderPath);
        file.mkdirs();

        // Any failure while listing the assets is swallowed here, so the grid is still built, with
        // only whatever entries were added before the failure.
        try
        {
            listAssetThemes();
        }
        catch (Exception e)
        {
        }

        grid= new GridLayoutManager(this, 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(grid);



        // The first adapter shows only the asset entries; LoadVideoTask replaces it once the
        // server list arrives.
        adapter= new PVI_ThemeAdpater(PVI_ThemeActivity.this, videoItems,thumbItems);
        recyclerView.setAdapter(adapter);

        // Runs in the background; its results are appended to the same static lists later, on the
        // UI thread.
        new LoadVideoTask().execute();


        img_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    void listAssetThemes()
    {
        try
        {
            assetVideos = getAssets().list("video");
            assetThumbs = getAssets().list("thumbs");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Pairs the two folders by position, so the sorted listing of "thumbs" needs at least as
        // many files as "video", in the same order.
        for (int i=0; i<assetVideos.length; i++)
        {
            // Prefixing the folder name turns each name into a path that AssetManager.open
            // accepts, e.g. "fire.mp4" becomes "video/fire.mp4".
            assetVideos[i]="video/"+assetVideos[i];
            assetThumbs[i]="thumbs/"+assetThumbs[i];
            videoItems.add(new PVI_Model_online(assetVideos[i], false));
            thumbItems.add(new PVI_Model_online(assetThumbs[i], false));
        }
    }

    /**
     * Opens the wallpaper screen straight away, without checking that the local file exists.
     */
    public void setPic(int pos, String path, boolean flag)
    {
        mainpos = pos;
        openPopupOnline( path, flag);
    }

    public void popup_asset(int pos, String assetPath, boolean flag)
    {
        isOnline =flag;
        // Only the last path segment is used as the local name, e.g. "video/fire.mp4" becomes
        // ".downloadvideo1/fire.mp4", so two assets with the same file name share one cached copy.
        pathParts = assetPath.split("/");
        mainpos = pos;
        String folderPath = Environment.getExternalStorageDirectory()+ File.separator +getResources().getString(R.string.app_name)+"/.downloadvideo1";
        File downloadFolder = new File(folderPath);
        downloadFolder.mkdirs();
        path = downloadFolder.getAbsolutePath()+ File.separator +pathParts[pathParts.length - 1];

        // A copy made on an earlier tap is reused; otherwise the copy runs in the background and
        // opens the wallpaper screen when it finishes.
        File checkFile= new File(path);
        if (!checkFile.exists())
        {
            new CopyFromAssets().execute(assetPath,path);
        }
        else
        {
            openPopup(mainpos,path);
        }
    }

    /**
     * The mainpos parameter shadows the static field and is not read here.
     */
    void openPopup(int mainpos, String path)
    {
        lastVideoPath = path;

        // The Runnable runs on the UI thread one second later and reads lastVideoPath at that
        // moment, so a later call made within that second changes which path is used.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent();

                if (lastVideoPath != null)
                {
                    // commit writes synchronously, so the path is on disk before the wallpaper
                    // screen starts.
                    SharedPreferences preferences = getSharedPreferences(PVI_VideoLiveWallpaper.canonicalName, Context.MODE_PRIVATE);
                    preferences.edit().putString(getString(R.string.uri), lastVideoPath).commit();
                }
                // Above API 15 the intent opens a preview of this app's wallpaper service
                // directly; on older versions only the general live wallpaper chooser is
                // available.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    final String packageName = PVI_VideoLiveWallpaper.class.getPackage().getName();
                    final String className = PVI_VideoLiveWallpaper.class.getCanonicalName();
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
                }
                else
                {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                intent.putExtra("musicpath", lastVideoPath);
                startActivity(intent);
            }
        }, 1000);
    }

    /**
     * For an online entry, path is the remote URL; for an asset entry, it is the asset path. The
     * local file name is the last segment in either case.
     */
    public void popup(int pos, final String path, boolean flag)
    {
        isOnline=flag;
        pathParts = path.split("/");
        mainpos = pos;
        String folderPath = Environment.getExternalStorageDirectory()+ File.separator +getResources().getString(R.string.app_name)+"/.downloadvideo1";
        File downloadFolder = new File(folderPath);
        downloadFolder.mkdirs();
        String localPath = downloadFolder.getAbsolutePath()+ File.separator +pathParts[pathParts.length - 1];
        PVI_ThemeActivity.path = localPath;
        lastVideoPath=localPath;

        // An AsyncTask can be executed only once, so a new downloader is made unless the current
        // one is still running.
        if (videoDownloader == null || videoDownloader.getStatus() != AsyncTask.Status.RUNNING)
            videoDownloader=new VideoDownloader();

        File file=new File(localPath);
        if(!file.exists())
        {
                if (flag)
                {
                    // Without a network connection the tap is ignored with no message, and nothing
                    // is downloaded.
                    if (!PVI_Utils25.isNetworkAvailable(PVI_ThemeActivity.this))
                    {
                        return;
                    }
                    // A second tap during a running download starts nothing; the file for the
                    // second entry is not fetched.
                    if (videoDownloader.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        videoDownloader.execute(path, localPath);
                    }
                }
                else
                {
                    new CopyFromAssets().execute(path, localPath);
                }
        }
        else
        {
            // openPopupOnline resets isOnline to flag, so this assignment does not survive the
            // call.
            isOnline =true;
            openPopupOnline(path,flag);
        }
    }

    /**
     * Rebuilds the local path from the last segment of path, e.g. ".../clip.mp4" gives
     * ".downloadvideo1/clip.mp4", and opens the wallpaper screen for it without checking that the
     * file exists.
     */
    void openPopupOnline(String path, boolean flag)
    {
        isOnline =flag;
        pathParts = path.split("/");

        String folderPath = Environment.getExternalStorageDirectory()+ File.separator +getResources().getString(R.string.app_name)+"/.downloadvideo1";
        File downloadFolder = new File(folderPath);
        downloadFolder.mkdirs();
        if (!downloadFolder.exists())
            downloadFolder.mkdirs();

        lastVideoPath = downloadFolder.getAbsolutePath()+ File.separator +pathParts[pathParts.length - 1];

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent();

                if (lastVideoPath != null)
                {
                    SharedPreferences preferences = getSharedPreferences(PVI_VideoLiveWallpaper.canonicalName, Context.MODE_PRIVATE);
                    preferences.edit().putString(getString(R.string.uri), lastVideoPath).commit();
                }
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    final String packageName = PVI_VideoLiveWallpaper.class.getPackage().getName();
                    final String className = PVI_VideoLiveWallpaper.class.getCanonicalName();
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
                }
                else
                {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                intent.putExtra("musicpath", lastVideoPath);
                startActivity(intent);
            }
        }, 1000);
    }

    /**
     * Takes two arguments: an asset path and a destination file path. The copy runs off the UI
     * thread and opens the wallpaper screen on success.
     */
    class CopyFromAssets extends AsyncTask<String, Long, Boolean>
    {
        OutputStream out =null;
        String outPath ="";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings)
        {
            AssetManager assetManager = getAssets();
            InputStream in;
            try
            {
                in = assetManager.open(strings[0]);
                out = new FileOutputStream(strings[1]);
                // outPath stays "" if opening the asset or the output file fails; new File("")
                // does not exist, so onPostExecute then opens nothing.
                outPath = strings[1];

                copyFile(in, out);

                in.close();
                out.flush();
                out.close();
                out = null;
                return  true;
            }
            catch (Exception e)
            {
                return  false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            File file=new File(outPath);
            if (!success)
            {
                file.delete(); // a partial copy is not opened, nor kept for the next tap
            }
            // After a failed copy the file was deleted above, so this check passes only when the
            // copy completed.
            if (file.exists())
            {
                openPopup(mainpos, outPath);
            }
        }
    }

    /**
     * Takes two arguments: a URL and a destination file path. On success it records the path and
     * calls adapter.setVisible(), but it does not open the wallpaper screen itself.
     */
    class VideoDownloader extends AsyncTask<String, Long, Boolean>
    {
        private File fileframe;
        private File mediaFile;
        private File filemask;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            downloadFinished=false;
        }

        @Override
        protected Boolean doInBackground(String... strings)
        {
            InputStream in = null;
            OutputStream out = null;
            try
            {
                OkHttpClient client = new OkHttpClient();
                String url = strings[0];
                Call call;
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                call = client.newCall(request);
                Response response = call.execute();
                // Only 200 and 201 count as success; any other status closes the response and
                // yields false before any file is created.
                if (response.code() == 200 || response.code() == 201)
                {
                    Headers headers = response.headers();
                    for (int i = 0; i < headers.size(); i++)
                    {
                    }
                }
                else
                    {
                    response.close();
                    return false;
                }
                try
                {
                    int len;
                    byte[] buf = new byte[4096];
                    long allSize=0;

                    // contentLength is -1 when the server sends no length, in which case the
                    // completeness check below is skipped.
                    long size = response.body().contentLength();

                    in= response.body().byteStream();
                    mediaFile =new File(strings[1]);

                    out = new FileOutputStream(mediaFile);

                    publishProgress(allSize, size);

                    while ((len = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, len);
                        allSize+=len;

                        // Checked after each 4096-byte chunk, so a cancel stops the transfer
                        // within one chunk and returns false.
                        if (isCancelled())
                        {
                            out.close();
                            return false;
                        }
                    }
                    out.flush();
                    out.close();

                    // Rejects a short transfer, e.g. size 5000 with allSize 4096 returns false,
                    // and onPostExecute then deletes the file.
                    if (size != -1 && allSize != size)
                    {
                        return false;
                    }
                }
                catch (IOException e)
                {
                    // a failed transfer is reported only through the result
                    if (out != null)
                    {
                        out.close();
                    }
                    return false;
                }
                finally
                    {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            downloadFinished=true;
            if (mediaFile != null)
            {
                if (!success)
                {
                    mediaFile.delete(); // failed or incomplete: download it again next time
                }
                if (mediaFile.exists())
                {
                    downloadedVideoPath = mediaFile.getAbsolutePath();
                    adapter.setVisible();
                }
            }
        }

        /**
         * Routing the cancel through onPostExecute(false) resets downloadFinished and deletes the
         * partial file.
         */
        @Override
        protected void onCancelled(Boolean success)
        {
            onPostExecute(false);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Errors are logged, not rethrown, so a caller cannot tell whether the copy succeeded.
     */
    private void copyFile(String inputPath, String outputPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent i = new Intent(PVI_ThemeActivity.this, PVI_StartActivity.class);
        // CLEAR_TOP brings back an existing start screen instead of stacking a new one, and
        // finish() then removes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    void popuplayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Sizes are scaled against a 1080×1920 reference, e.g. on a 720×1280 screen the button
        // becomes 60×60 pixels.
        int backWidth = (90 * width) / 1080;
        int backHeight = (90 * height) / 1920;

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(backWidth, backHeight);
        backParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        img_btn_back.setLayoutParams(backParams);
    }
    /**
     * Needs R.id.adView in the layout, so it must run after setContentView; the ad request is
     * built by ConsentSDK.
     */
    private void loadBanner() {
        adView = findViewById(R.id.adView);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }
    private void error(String msg) {
    }
    /**
     * Fetches the server list of videos and appends it to the asset entries already shown.
     */
    private class LoadVideoTask extends AsyncTask<Object, Void, String> {
        String packageName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before doInBackground starts, because the background thread
            // only uses the stored string.
            packageName = getString(R.string.love);
        }

        @Override
        protected String doInBackground(Object... strings) {
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody = new FormBody.Builder()
                    .add("package", packageName)
                    .add("password", pass)
                    .build();
            Request request = new Request.Builder()
                    .url("https://videostatus.example/getvideostatusfortest.php")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // Any non-2xx status is turned into an IOException, so both network and status
                // failures end in a null result.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                Log.d("RESPONE_RESPONE", s);
                // Both lists are parsed from the same reply in the same order, which keeps video
                // and thumbnail entries matched by index.
                videoItems.addAll(getVideoList(s));
                thumbItems.addAll(getThumbsList(s));
                if (videoItems != null) {
                     // A new adapter is built over the same static lists, so the grid shows the
                     // asset entries followed by the server entries.
                     adapter = new PVI_ThemeAdpater(PVI_ThemeActivity.this, videoItems,thumbItems);
                    recyclerView.setAdapter(adapter);
                }
            } else {
                error("Network Error");
            }
        }

        /**
         * Expects {"data":{"posts":[{"file_name":...}]}}. A JSONException stops parsing, but the
         * posts already added stay in the returned list.
         */
        private ArrayList<PVI_Model_online> getVideoList(String json) {
            ArrayList<PVI_Model_online> list = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject jData = jsonObject.getJSONObject("data");
                if (jData != null) {
                    list.clear();
                    JSONArray jsonArray = jData.getJSONArray("posts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                         //video_path
                        String fileName = obj.getString("file_name");


                        list.add(new PVI_Model_online(fileName,true));
                        Log.d("helloq",fileName);

                    }
                } else {
                    error("Network Error");
                }
            } catch (JSONException e) {
                error("Network Error");

            }
            return list;
        }

        /**
         * Derives each thumbnail URL from its video URL, e.g. "a/b/clip.mp4" gives videoName
         * "clip.mp4", folderUrl "a/b/", thumbName "clip.png" and thumbUrl "a/b/thumbs/clip.png".
         */
        private ArrayList<PVI_Model_online> getThumbsList(String json) {
            ArrayList<PVI_Model_online> list = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject jData = jsonObject.getJSONObject("data");
                if (jData != null) {
                    list.clear();
                    JSONArray jsonArray = jData.getJSONArray("posts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        //video_path
                        String fileName = obj.getString("file_name");
                        String videoName = fileName.substring(fileName.lastIndexOf("/") + 1);

                        String folderUrl =  fileName.replace(videoName,"");

                        // Only an ".mp4" suffix is rewritten; other extensions keep their name,
                        // with the thumbnail still looked up under "thumbs/".
                        String thumbName = videoName.replace(".mp4",".png");

                        String thumbUrl = folderUrl+"thumbs/"+thumbName;
                        Log.d("final_str",folderUrl+"thumbs/"+thumbName);

                        Log.d("check",videoName);
                        list.add(new PVI_Model_online(thumbUrl,true));


                    }
                } else {
                    error("Network Error");
                }
            } catch (JSONException e) {
                error("Network Error");

            }
            return list;
        }

    }
}
