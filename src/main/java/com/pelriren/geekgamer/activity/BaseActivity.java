package com.pelriren.geekgamer.activity;

import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens. Loaders and runnables call the four callbacks from their threads;
 * isResume tells the broadcast receivers whether the screen is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected boolean isResume;

    public abstract void setListViewAdapter(BaseAdapter adapter);

    public abstract void notifyDataSetChanged(BaseAdapter adapter);

    public abstract void LoadDataFinish();

    public abstract void exception(int resId);

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    protected void onPause() {
        isResume = false;
        super.onPause();
    }
}
