/*
 * Lists stored notifications in a RecyclerView and marks them read on opening. onCreate inflates
 * the layout, then initViews finds the toolbar and list and builds the typeface and adapter. After
 * that, loadNotifications clears the unread count, sets up the toolbar, reads the messages from
 * NotificationStore and hands them to the adapter. initViews has to come first, because
 * setupToolbar uses the toolbar and typeface it sets. When there are no messages, an empty-state
 * frame with a grey image and a message is made visible.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.zenvevex.neshan.adapters.NotificationAdapter;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.traffic.shiraz.R;

public class NotificationActivity extends AppCompatActivity {
    private NotificationAdapter adapter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        initViews();
        loadNotifications();
    }

    private void loadNotifications() {
        // The unread count is cleared as soon as the screen opens, before the list is read or
        // shown.
        NotificationStore.getInstance(getBaseContext()).clearUnreadCount();
        setupToolbar();
        List<NotificationData> notifications = NotificationStore.getInstance(getBaseContext()).getMessages();
        // An empty list is still given to the adapter; the empty-state frame is shown in addition.
        if (notifications.size() == 0) {
            showEmptyState();
        }
        adapter.setItems(notifications);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            // Reflection on the Toolbar's private title view; any exception is caught and printed,
            // leaving the default title style.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView tv = (TextView) titleField.get(toolbar);
            tv.setTypeface(typeface);
            tv.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set on the Toolbar before setupToolbar installs it as the action bar.
        toolbar.setTitle(R.string.Notifications);
        recyclerView = (RecyclerView) findViewById(R.id.rvMain);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String fontPath = getResources().getString(R.string.font_path);
        typeface = Typeface.createFromAsset(getAssets(), fontPath);

        adapter = new NotificationAdapter(this);
    }


    private void showEmptyState() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.errorFrameLayout);
        ImageView imageView = (ImageView) findViewById(R.id.errorImageView);
        TextView textView = (TextView) findViewById(R.id.errorTextView);

        textView.setText(getResources().getString(R.string.notif_not_found));
        textView.setTypeface(typeface);
        // SRC_ATOP paints grey only over the image's opaque pixels, keeping its shape.
        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP); // grey image
        frameLayout.setVisibility(View.VISIBLE);
    }
}
