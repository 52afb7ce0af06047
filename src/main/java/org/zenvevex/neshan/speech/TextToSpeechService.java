/*
 * Turns text into speech through a remote TTS endpoint and caches each clip as a file named by the
 * MD5 of its text, inside a speech folder under the app cache. The static helpers start the
 * service with an action and the text, and onHandleIntent routes both actions into fetchSpeech.
 * fetchSpeech either plays a cached clip at once or downloads it asynchronously, writes it to the
 * cache and then plays it if asked. Each request's arrival time is compared with the last played
 * time kept in shared preferences, so a late download never cuts into speech requested after it.
 */
package org.zenvevex.neshan.speech;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class TextToSpeechService extends IntentService {

    private static final String TAG = "ContentValues";
    private static final String ACTION_CACHE = "org.zenvevex.mocklocation.action.CACHE";
    private static final String ACTION_READ_IMMEDIATELY = "org.zenvevex.mocklocation.action.READ_IMMEDIATELY";
    private static final String EXTRA_TEXT = "org.zenvevex.mocklocation.extra.TEXT";

    /**
     * Downloads and stores the clip without playing it, so a later readImmediately for the same
     * text plays from the cache with no network delay.
     */
    public static void cacheText(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_CACHE);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    public static void readImmediately(Context context, String text) {
        Log.e(TAG, "readImmediately: " + text);
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_READ_IMMEDIATELY);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    /**
     * Kept between calls so the next clip can stop and release the previous one; the completion
     * listener clears it once playback ends.
     */
    private MediaPlayer player;
    private Retrofit retrofit;
    private OkHttpClient httpClient;


    public TextToSpeechService() {
        super("TextToSpeechService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Calls onHandleIntent directly on the thread that delivers the start command instead of
     * queueing it for the worker thread, so the cache check and the start of playback run there,
     * while the download stays asynchronous through Retrofit. START_STICKY lets the system restart
     * the service with a null intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_READ_IMMEDIATELY.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                queueRead(text);
            } else if (ACTION_CACHE.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                queueCache(text);
            }
        }
    }

    private void queueCache(String text) {
        fetchSpeech(text, false);
    }

    private void queueRead(String text) {
        fetchSpeech(text, true);
    }

    private void fetchSpeech(final String text, final boolean autoPlay) {
        // Identical texts hash to the same name and so share one cache file.
        final String fileName = StringUtils.md5(text);
        // Taken before any network work so that shouldPlay compares request times, not download
        // completion times. Example: text A is requested at 1000 ms and needs a download, then
        // text B is requested at 2000 ms, is cached and plays, storing 2000; when A's download
        // finishes, 1000 is below 2000, so A is saved but stays silent.
        final long now = System.currentTimeMillis();
        if (!isCached(fileName, autoPlay, now)) {
            Log.d(TAG, "download: not exist in cache:" + text);
            if (retrofit == null) {
                httpClient = new OkHttpClient.Builder().readTimeout(60L, TimeUnit.SECONDS).connectTimeout(10L, TimeUnit.SECONDS).build();
                retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.ttsUrl)
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            }
            TtsApi ttsApi = retrofit.create(TtsApi.class);
            // The text travels as the string query parameter, and on Android Retrofit delivers
            // these callbacks on the main thread.
            ttsApi.fetchTts(new TtsRequest(text).string).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        final ResponseBody body = response.body();
                        if (body != null) {
                            final File file = writeToCache(body.byteStream(), fileName);
                            if (autoPlay) {
                                playFile(file, now);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onResponse: exception");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The failure is logged and nothing is cached, so the next request for the
                    // same text tries the download again.
                    Log.e(TAG, "onFailure: " + text);
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Creates the speech directory on first use, and writeToCache depends on it existing. If the
     * file exists and play is set, the clip plays immediately; if playback throws, false is
     * returned and the caller downloads the text again, overwriting the file. Synchronized with
     * playFile and shouldPlay on the service instance.
     */
    private synchronized boolean isCached(String fileName, boolean play, long now) {
        File directory = new File(getCacheDir().getAbsolutePath() + "/speech");
        if (directory.exists() ||
            directory.mkdir()) {
            File file = new File(directory + "/" + fileName);
            if (file.exists()) {
                try {
                    if (play) {
                        playFile(file, now);
                    }
                    Log.e(TAG, "checkCache: file exist on cache:" + fileName);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "checkCache: can not create cache directory");
        }
        return false;
    }

    private File writeToCache(InputStream body, String fileName) throws IOException {
        OutputStream output;
        Log.e(TAG, "writeOnFile: " + fileName);
        final File file = new File(getCacheDir().getAbsolutePath() + "/speech/" + fileName);
        output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream; the finally block
            // closes the output even when a read fails.
            while ((read = body.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
        }
        return file;

    }

    /**
     * Does nothing if a newer request has already played. Otherwise any existing player is stopped
     * and released, so only one clip sounds at a time, and prepare runs synchronously before
     * start.
     */
    private synchronized void playFile(final File file, long time) throws IOException {
        if (!shouldPlay(time)) {
            return;
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        player.setDataSource(this, Uri.fromFile(file));
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                Log.e(TAG, "onCompletion: voice" + file);
                player.release();
                TextToSpeechService.this.player = null;
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Log.e(TAG, "onError: " + what);
                // Returning false makes MediaPlayer call the completion listener, which releases
                // the player.
                return false;
            }
        });
        player.prepare();
        player.start();
    }

    /**
     * Stores the latest played request time under lastPlay in the private TTS preferences, with a
     * default of 0 so the first request always plays. A strictly older time is refused, while an
     * equal time still plays.
     */
    private synchronized boolean shouldPlay(long time) {
        final SharedPreferences ttsOrder = getSharedPreferences("TTS", MODE_PRIVATE);
        final long last = ttsOrder.getLong("lastPlay", 0);
        if (last > time) {
            return false;
        }
        ttsOrder.edit().putLong("lastPlay", time).apply();
        return true;
    }

}
