package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * The feedback form of the side menu and the share screen. The app has no feedback endpoint, so
 * the written message is handed to the apps that send text (mail, messengers) through the share
 * chooser. Sending returns RESULT_OK; closing the form returns RESULT_CANCELED.
 */
public class ContactUsActivity extends AppCompatActivity {
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        TypefaceManager.applyFont(this);

        etMessage = (EditText) findViewById(R.id.etMessage);
        TextView sendButton = (TextView) findViewById(R.id.tvSend);
        ImageButton closeButton = (ImageButton) findViewById(R.id.ibClose);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = etMessage.getText().toString().trim();
                if (message.length() == 0) {
                    Toast.makeText(ContactUsActivity.this, R.string.contact_us_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                AppHelper.shareText(ContactUsActivity.this, message);
                setResult(RESULT_OK);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
