/*
 * Shows a share-and-rate prompt that can open this app's store page, start ContactUsActivity, or
 * share the app. The activity's own onClick handles the rate, message and share views and sets the
 * shareActivity_dont_show flag before acting. The close button and the store-share text get their
 * own listeners, which do not set the flag.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.traffic.shiraz.R;

public class ShareAppActivity extends AppCompatActivity implements View.OnClickListener{
    TextView shareBazaarView;
    TextView sendMessageView;
    TextView shareAppView;
    TextView descriptionView;
    TextView titleView;
    ImageButton closeButton;
    View rateBazaarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_app);

        rateBazaarView = findViewById(R.id.llRateBazaar);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        shareBazaarView = (TextView) findViewById(R.id.tvShareBazaar);
        sendMessageView = (TextView) findViewById(R.id.tvSendMessage);
        shareAppView = (TextView) findViewById(R.id.tvShareApp);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        titleView = (TextView) findViewById(R.id.tvTitle);

        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        shareBazaarView.setTypeface(typeface);
        sendMessageView.setTypeface(typeface);
        shareAppView.setTypeface(typeface);
        descriptionView.setTypeface(typeface);
        titleView.setTypeface(typeface);

        // This listener on closeButton is replaced by the anonymous one set below, so a close tap
        // runs finish() directly.
        closeButton.setOnClickListener(this);
        rateBazaarView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unlike the rate row, this text opens the store page without setting the don't-show flag.
        shareBazaarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBazaarEditPage();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llRateBazaar:
                markShareDialogHidden();
                openBazaarEditPage();
                break;
            case R.id.tvSendMessage:
                markShareDialogHidden();
                // Request code 1; onActivityResult closes this screen whatever ContactUsActivity
                // returns.
                startActivityForResult(new Intent(this, ContactUsActivity.class), 1);
                break;
            case R.id.tvShareApp:
                markShareDialogHidden();
                AppHelper.shareApp(this);
                break;
            default:
                this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Sends an edit action with this package's details URI to the store package. Any exception,
     * such as no activity able to handle the intent, is only printed, and the screen finishes in
     * every case.
     */
    private void openBazaarEditPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
            intent.setPackage("com.farsitel.bazaar");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.finish();
    }

    private void markShareDialogHidden() {
        SharedPreferences sp = getSharedPreferences("NESHAN",MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences show the flag as
        // soon as it returns.
        sp.edit().putBoolean("shareActivity_dont_show",true).apply();
    }
}
