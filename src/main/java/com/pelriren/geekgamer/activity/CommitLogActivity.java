/*
 * Displays the string stored under the "logstr" key of the "ini" IniStore. The user can replace it
 * with a fresh 20-character random string, which is saved back under the same key, and a long
 * press copies the shown text to the clipboard.
 */
package com.pelriren.geekgamer.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.utils.RandomUtils;

import app.evmelix.floatview.MessageToast;
import core.config.store.IniStore;

public class CommitLogActivity extends AppCompatActivity {
	private TextView mTv_random;
	private IniStore store;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commitlog);

		mTv_random = (TextView) findViewById(R.id.tv_random);
		store = IniStore.getInstance("ini", this);
		
		mTv_random.setText(store.get("logstr"));

		initEvent();
	}

	private void initEvent() {
		mTv_random.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Trims before testing, so whitespace-only text counts as empty and shows the
				// create prompt instead of copying.
				String text = mTv_random.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					MessageToast.makeText(CommitLogActivity.this, R.string.please_create_random, Toast.LENGTH_SHORT).show();
					return true;
				}

				// Copies the trimmed text under an empty label; returning true in both branches
				// consumes the long press.
				ClipData clip = ClipData.newPlainText("", text);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(clip);
				MessageToast.makeText(CommitLogActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	public void onBack(View view) {
		finish();
	}

	public void create_random(View view) {
		String random = RandomUtils.randomString(20);
	    mTv_random.setText(random);
	    
        // Saving under "logstr" makes the next launch of this screen show the same string.
        store.put("logstr", random);
	}
}
