package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelriren.geekgamer.fragment.BannerDialogFragment;
import com.pelriren.geekgamer.internal_measurement.R;

/**
 * The beginner guide from Settings: shows BannerDialogFragment and closes with it.
 * The fragment only wires its arrows and hides the right arrow on the last page, so this screen
 * shows the boot button there, lets boot and break close the guide, and hides the
 * "don't remind me" box, which only the overlay guide stores.
 */
public class Xinshouzhiyin extends AppCompatActivity {
    private static final String GUIDE_TAG = "beginner_guide";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xinshouzhiyin);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                      @NonNull View v, @Nullable Bundle state) {
                        if (f instanceof BannerDialogFragment) {
                            bindGuide((BannerDialogFragment) f, v);
                        }
                    }
                }, false);
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            new BannerDialogFragment().show(getSupportFragmentManager(), GUIDE_TAG);
        }
    }

    private void bindGuide(BannerDialogFragment guide, View root) {
        final View right = root.findViewById(R.id.banner_right);
        final View boot = root.findViewById(R.id.banner_boot);
        final View skip = root.findViewById(R.id.banner_break);
        root.findViewById(R.id.banner_remind).setVisibility(View.GONE);

        // The right arrow is gone only on the last page: boot takes its place there, break elsewhere.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean last = right.getVisibility() != View.VISIBLE;
                boot.setVisibility(last ? View.VISIBLE : View.GONE);
                skip.setVisibility(last ? View.GONE : View.VISIBLE);
            }
        });

        View.OnClickListener close = v -> {
            guide.dismissAllowingStateLoss();
            finish();
        };
        boot.setOnClickListener(close);
        skip.setOnClickListener(close);
    }

    public void onBack(View view) {
        finish();
    }
}
