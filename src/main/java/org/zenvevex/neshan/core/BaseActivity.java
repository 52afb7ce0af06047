package org.zenvevex.neshan.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity base whose onCreate runs the setup steps in a fixed order: initViews (sets the content
 * view and binds the views), setupAppearance, setupListeners, then setupData. Each step may use
 * what the steps before it made.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setupAppearance();
        setupListeners();
        setupData();
    }

    protected abstract void initViews();

    protected abstract void setupAppearance();

    protected abstract void setupListeners();

    protected abstract void setupData();
}
