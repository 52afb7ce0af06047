/*
 * Hosts the portal's mobile login page in a WebView and links it to native code through the
 * "JSInterface" bridge. The stored login token is sent as both a query parameter and a TOKEN
 * header. The page can hand back a confirmation token, set the toolbar title, close the screen,
 * mark the profile as edited, or ask for a profile picture. For a picture, openFileChooser may
 * request storage permission (1003), and that answer reaches onActivityResult, which opens the
 * picker (1002). The picked image is scaled down, encoded as Base64 PNG and held in encodedImage;
 * the page is told through okFile() and collects it once with getFileResult. Back presses check
 * profileChanged, then the web history, before closing.
 */
package org.zenvevex.neshan.activities.drawers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;

public class LoginActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Typeface typeface;

    /**
     * Base64 PNG of the last picked image, waiting for getFileResult; null means nothing is
     * waiting.
     */
    private String encodedImage = null;
    /**
     * File target given to the camera intent; onActivityResult uses it when the chooser returns no
     * data URI.
     */
    private Uri imageUri = null;

    WebView webView;
    ProgressBar progressBar;

    /**
     * Set only by the page through changePic and never cleared here, so once set, every back press
     * shows the save/exit dialog.
     */
    private boolean profileChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();

        // This field is used by the back-press dialog buttons; setupViews runs before this line
        // and builds its own local copy for the toolbar.
        final String fontPath = getResources().getString(R.string.font_path);
        typeface = Typeface.createFromAsset(getAssets(), fontPath);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow goes through onBackPressed, so it gets the same unsaved-profile check
            // and web-history step as the hardware back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        final String fontPath = getResources().getString(R.string.font_path);
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);

        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("...");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Reads the Toolbar's private title TextView by reflection to apply the app font and
            // size; if the field is absent or inaccessible, the trace is printed and the title
            // keeps its default style.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView tv = (TextView) titleField.get(toolbar);
            tv.setTypeface(typeface);
            tv.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.wvMain);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        webView.setWebViewClient(new WebViewClient() {
            /**
             * Hide the loading spinner when the web page load is completed
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once a page finishes, the spinner is hidden and the page's enable() function is
                // called, with evaluateJavascript on KitKat and later and a javascript: URL before
                // that.
                progressBar.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("enable();", null);
                } else {
                    webView.loadUrl("javascript:enable();");
                }
            }

            /**
             * notifying user if an error occurs and finishing the activity
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String favicon = request.getUrl().getPath();
                // Only main-frame failures close the screen; a path containing favicon.ico is
                // ignored so that a missing icon cannot end the login.
                if (request.isForMainFrame() && !favicon.contains("favicon.ico")) {

                    Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }


            /**
             * notifying user if an error occurs and finishing the activity
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Pre-Lollipop callback with no main-frame flag, so any failing URL except a
                // favicon shows the error and closes the activity.
                if (!failingUrl.contains("favicon.ico")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            /**
             * notifying user if an error occurs and finishing the activity
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String favicon = request.getUrl().getPath();
                // HTTP error statuses follow the same rule as network errors: main frame only,
                // favicon excluded.
                if (request.isForMainFrame() && !favicon.contains("favicon.ico")) {

                    Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            /**
             * notifying user if an error occurs and finishing the activity
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error shows the same web error toast and closes the activity.
                Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                finish();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Logs line, source and message; returning true marks the message as handled by
                // this client.
                Log.d("web-view", cmsg.lineNumber() + ":" + cmsg.sourceId() + "\t" + cmsg.message());
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("androidruntime", "Show console messages, Used for debugging: " + message);

            }
        });

        webView.canGoBackOrForward(0);

        // configureWebSettings turns the app cache on with LOAD_DEFAULT, but the two lines after
        // JavaScript is enabled switch to LOAD_NO_CACHE with the app cache off. Only DOM storage,
        // file access, cache size and cache path from that method stay in effect.
        configureWebSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        // Methods of this object annotated @JavascriptInterface are callable from the page as
        // JSInterface.*; WebView runs them off the UI thread, which is why the ones that touch
        // views use runOnUiThread.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        String token = AppHelper.getLoginToken(this);
        // If md5 returns null, the fallback is thirteen 'M' characters: new char[13] holds 13 NUL
        // characters, and each is replaced. This keeps substring(0, 13) in range, which needs a
        // uuid of at least 13 characters.
        String uuid = StringUtils.md5(token + "SALT_PLACEHOLDER");
        if (uuid == null) {
            uuid = new String(new char[13]).replace("\0", "M");
        }
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("TOKEN", token);
        // The token goes into the URL as is, unencoded, and also in the TOKEN header map passed to
        // loadUrl.
        webView.loadUrl(AppConfig.portalUrl + "/mobile_login?token=" + token + "&uuid=" + uuid.substring(0, 13), extraHeaders);
    }

    /**
     * Show a picker for the user to take a photo with camera or select one from
     * gallery.
     */
    protected void openImagePicker() {

        // Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lbs");
        // Creates the "lbs" folder under the public Pictures directory on first use; a failed
        // mkdirs is not checked here.
        if (!root.exists()) {
            root.mkdirs();
        }
        // The current millisecond time in the name gives each call its own file.
        final String fileName = root + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        final File imageFile = new File(fileName);
        // Kept in a field because a camera capture usually returns no data URI; onActivityResult
        // falls back to this one.
        imageUri = Uri.fromFile(imageFile);

        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        // The chooser lists the gallery/document pickers, and EXTRA_INITIAL_INTENTS adds the
        // camera as a further choice; the result comes back under code 1002.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "انتخاب عکس پروفایل");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        startActivityForResult(chooserIntent, 1002);
    }

    private void configureWebSettings() {
        webView.getSettings().setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes (8 MiB) of app-cache space.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getCacheDir().getPath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
    }

    /**
     * The answer to the storage request (1003) goes on to onActivityResult, which opens the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission answer, whatever its request code, is forwarded as RESULT_OK with null
        // data. grantResults is not read, so for 1003 the picker opens whether or not the user
        // granted access.
        onActivityResult(requestCode, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1003 arrives only through the forwarding in onRequestPermissionsResult; 1002 is the
        // picker's own result.
        if (requestCode == 1003) {
            openImagePicker();
        } else if (requestCode == 1002) {
            Uri result = null;
            // A cancelled picker leaves result null, so nothing is encoded and the page is not
            // notified.
            if (resultCode == RESULT_OK) {
                try {

                    // In case the user takes a photo and not chooses one.
                    if (data != null && data.getData() != null) {
                        // User chooses an image.
                        result = data.getData();

                    } else {
                        // User takes a photo
                        result = imageUri;

                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                }

            }


            if (result != null) {
                try {
                    // The full image is decoded through the content resolver and then scaled so
                    // its longer side is 512 px.
                    final Bitmap rotatedBitmap = resizeBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), result));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the encoder ignores the quality value of 90.
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                    byte[] imageBytes = baos.toByteArray();
                    // Base64.DEFAULT inserts a line break every 76 output characters.
                    encodedImage = new String(Base64.encode(imageBytes, Base64.DEFAULT));
                    // okFile() only signals the page; the string stays in encodedImage until
                    // getFileResult is called.
                    webView.loadUrl("javascript:okFile();");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Scales the longer side to exactly 512 px and the other side by the same ratio, truncated. A
     * 3000x4000 portrait gives a ratio of 512/4000 = 0.128, so the result is 384x512. A square
     * image takes the else branch and becomes 512x512. A smaller 200x100 image is scaled up to
     * 512x256. extractThumbnail center-crops to the target, which here removes at most the
     * rounding pixel.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int maxPixel = 512;
        Bitmap resizedBitmap;
        if (height > width) {
            int newHeight = maxPixel;
            float ratio = (float) newHeight / height;
            int newWidth = (int) (width * ratio);
            resizedBitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
        } else {
            int newWidth = maxPixel;
            float ratio = (float) newWidth / width;
            int newHeight = (int) (height * ratio);
            resizedBitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
        }
        return resizedBitmap;
    }

    @Override
    public void onBackPressed() {

        // With unsaved profile edits, Exit closes the screen, while Save runs the page's
        // fireSubmit() and leaves the activity open. Otherwise the web history is stepped back,
        // and only when it is empty does the activity close with a fade.
        if (profileChanged) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

            builder.setTitle(R.string.profile_title);
            builder.setMessage(R.string.profile_save_mesage);
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.save_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("javascript:fireSubmit();");
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.show();
            // The buttons are styled after show() because AlertDialog.getButton returns null
            // before the dialog is shown.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    /**
     * An inner class, so besides the passed activity it also reaches the outer instance's
     * encodedImage and openImagePicker directly.
     */
    public class JavaScriptInterface {

        LoginActivity activity;

        public JavaScriptInterface(LoginActivity activity) {

            this.activity = activity;
        }

        @JavascriptInterface
        public void setToken(final String token) {
            // A null, empty or literal "null" token (any case) queues nothing, but pending jobs
            // are still run.
            if (null != token && token.length() > 0 && !token.equalsIgnoreCase("null")) {
                JobManager.getInstance(activity).addConfirmTokenJob(token);
            }
            try {
                // A SQLException is only printed; the wait dialog and close still follow.
                JobManager.getInstance(activity).runPendingJobs();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A wait dialog is shown, and after 10000 ms (10 s) it is cancelled and the
                    // activity finished. The Handler is built inside runOnUiThread, so it posts to
                    // the main looper.
                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setTitle(activity.getString(R.string.login_wait));
                    progress.show();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                            activity.finish();
                        }
                    }, 10000L);
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the "..." placeholder title set in setupViews.
                    activity.toolbar.setTitle(title);
                }
            });
        }


        @JavascriptInterface
        public void finish(final String message) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast shows only for a non-empty message; the activity closes either
                    // way.
                    if (null != message && message.length() > 0) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    activity.finish();
                }
            });
        }


        @JavascriptInterface
        public void openFileChooser() {
            // From Android 6.0 the storage permission is requested at run time with code 1003, and
            // the answer reaches openImagePicker through onRequestPermissionsResult and
            // onActivityResult. Below 6.0 the picker opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0 runtime permission.
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                } else {
                    openImagePicker();
                }
            } else {
                openImagePicker();
            }
        }


        @JavascriptInterface
        public String getFileResult() {
            final String result = encodedImage;
            // One-shot hand-off: a second call returns null until another image is picked.
            encodedImage = null;
            return result;
        }

        @JavascriptInterface
        public void changePic() {
            activity.profileChanged = true;
        }
    }
}
