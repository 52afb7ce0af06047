package org.zenvevex.neshan.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment twin of BaseActivity. onCreateView runs createView (inflates and binds the views),
 * then initViews, setupListeners and setupData, and returns the view createView made.
 */
public abstract class NeshanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater);
        initViews();
        setupListeners();
        setupData();
        return view;
    }

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void initViews();

    protected abstract void setupListeners();

    protected abstract void setupData();
}
