/*
 * Shows a what's-new screen with two buttons that end it with different results for the caller.
 * tvNext returns RESULT_CANCELED and records version 15, while tvMore returns RESULT_OK without
 * recording anything.
 */
package org.zenvevex.neshan.activities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;

public class WhatsNewActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsnew);
        TypefaceManager.applyFont(this);
        ((TextView) findViewById(R.id.tvNext)).getBackground().mutate().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
        ((TextView) findViewById(R.id.tvMore)).getBackground().mutate().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);

        findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                // The version is written only on this path. Leaving through tvMore or the back key
                // stores nothing.
                getSharedPreferences("NESHAN", MODE_PRIVATE).edit().putInt("app_version", 15).apply();
                finish();
            }
        });

        findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });


    }


}
