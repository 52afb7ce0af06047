package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.TouchImageView;

/**
 * Gets a photo, lets the user frame it and writes it as my.png in the cache directory, where the
 * caller reads it back on RESULT_OK. The extras: IMAGE_TYPE picks the source (IMAGE_TYPE_CAMERA
 * takes a photo, any other value picks one from the gallery); EDIT_IMAGE shows the photo under a
 * frame to pan and zoom it and keeps what the frame covers, otherwise the whole photo is kept;
 * OVAL_CROPPER makes the frame a circle and leaves the corners transparent; COMPRESS_IMAGE scales
 * the longer side down to 512 pixels. A cancelled or unreadable pick returns RESULT_CANCELED.
 */
public class ImageCropperActivity extends AppCompatActivity {

    public static final int IMAGE_TYPE_CAMERA = 0;

    private static final int PICK_REQUEST = 1;

    private TouchImageView imageView;
    private View frameView;
    private Bitmap bitmap;
    private boolean oval;
    private boolean compress;
    private boolean edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        TypefaceManager.applyFont(this);

        imageView = (TouchImageView) findViewById(R.id.ivImage);
        frameView = findViewById(R.id.vFrame);
        TextView doneButton = (TextView) findViewById(R.id.tvDone);
        ImageButton closeButton = (ImageButton) findViewById(R.id.ibClose);

        oval = getIntent().getBooleanExtra("OVAL_CROPPER", false);
        compress = getIntent().getBooleanExtra("COMPRESS_IMAGE", false);
        edit = getIntent().getBooleanExtra("EDIT_IMAGE", true);

        GradientDrawable frame = new GradientDrawable();
        frame.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        frame.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), Color.WHITE);
        frameView.setBackgroundDrawable(frame);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null)
                    saveAndFinish(cropToFrame());
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A screen made again after a configuration change has already asked once.
        if (savedInstanceState == null) {
            pickImage();
        } else {
            // The photo loaded before the configuration change is handed over to this screen.
            bitmap = (Bitmap) getLastCustomNonConfigurationInstance();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                frameView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return bitmap;
    }

    /**
     * The camera writes into the app's external download folder, the one folder the file provider
     * shares.
     */
    private File getCameraFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "camera.jpg");
    }

    private void pickImage() {
        Intent intent;
        try {
            if (getIntent().getIntExtra("IMAGE_TYPE", IMAGE_TYPE_CAMERA) == IMAGE_TYPE_CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", getCameraFile()));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
            }
            startActivityForResult(intent, PICK_REQUEST);
        } catch (Exception e) {
            // No camera or gallery app, or no external storage for the photo.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST)
            return;
        if (resultCode == RESULT_OK) {
            // A gallery pick returns its uri; a camera photo is in the file asked for.
            Uri uri = data != null && data.getData() != null ? data.getData() : Uri.fromFile(getCameraFile());
            try {
                bitmap = BitmapUtils2.loadOriented(this, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (edit) {
            imageView.setImageBitmap(bitmap);
            frameView.setVisibility(View.VISIBLE);
        } else {
            saveAndFinish(bitmap);
        }
    }

    /**
     * Maps the frame from view pixels back to photo pixels through the inverse of the image
     * matrix, and cuts that part out, clamped to the photo.
     */
    private Bitmap cropToFrame() {
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        RectF rect = new RectF(frameView.getLeft() - imageView.getLeft(), frameView.getTop() - imageView.getTop(),
                frameView.getRight() - imageView.getLeft(), frameView.getBottom() - imageView.getTop());
        inverse.mapRect(rect);
        int left = Math.max(0, Math.round(rect.left));
        int top = Math.max(0, Math.round(rect.top));
        int right = Math.min(bitmap.getWidth(), Math.round(rect.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(rect.bottom));
        // A frame wholly off the photo keeps the whole photo.
        if (right <= left || bottom <= top)
            return bitmap;
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private void saveAndFinish(Bitmap result) {
        if (oval) {
            Bitmap masked = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(masked);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, result.getWidth(), result.getHeight()), paint);
            // SRC_IN keeps the photo only inside the oval just drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(result, 0, 0, paint);
            result = masked;
        }
        if (compress && Math.max(result.getWidth(), result.getHeight()) > 512) {
            Point size = BitmapUtils2.scaledSize(result, 512);
            result = Bitmap.createScaledBitmap(result, size.x, size.y, true);
        }
        BitmapUtils2.saveAsPng(result, getCacheDir().getPath(), "my");
        setResult(RESULT_OK);
        finish();
    }
}
