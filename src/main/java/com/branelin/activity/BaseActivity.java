/*
 * Base screen that inflates the shared base layout and makes a tap on its back image call
 * backAction, which finishes the activity; subclasses can override backAction to change what the
 * back image does.
 */
package com.branelin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.jyreader.R;

public class BaseActivity extends AppCompatActivity {
	
	private ImageView backImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		backImage=findViewById(R.id.im_back);
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("点击了返回");
				backAction(v);
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * This is public and is reached only through the back image's click listener, so an override
	 * replaces the default finish.
	 */
	public void backAction(View view){
		
		finish();
	}
}
