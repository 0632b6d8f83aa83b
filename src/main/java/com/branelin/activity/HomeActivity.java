package com.branelin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jyreader.R;
import com.branelin.adapter.HomeLsitAdapter;
import com.branelin.entity.Constant;
import com.branelin.entity.ShelfEntity;
import com.branelin.sqlite.DbHelper;
import com.branelin.util.FileHelper;

import java.io.File;

/**
 * The launcher: the shelf of the books in the app's folder. A tap on a book opens it in
 * ShowContent.
 */
public class HomeActivity extends BaseActivity {
	private HomeLsitAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new HomeLsitAdapter(this);
		ListView shelf = findViewById(R.id.home_list);
		shelf.setAdapter(adapter);
		shelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HomeActivity.this, ShowContent.class);
				intent.putExtra("shelfentity", (ShelfEntity) adapter.getItem(position));
				startActivity(intent);
			}
		});
	}

	/**
	 * Puts each book of the folder that is not on the shelf yet there, then shows the shelf again,
	 * with the progress that ShowContent saved.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DbHelper db = DbHelper.Instance(this);
		File[] files = new File(FileHelper.getSDPATH() + Constant.APP_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				String ext = FileHelper.getExtensionName(file.getName());
				String bookfile = Constant.APP_DIR + File.separator + file.getName();
				if (("txt".equalsIgnoreCase(ext) || "epub".equalsIgnoreCase(ext) || "umd".equalsIgnoreCase(ext))
						&& db.getBookShelf(bookfile) == null) {
					ShelfEntity book = new ShelfEntity();
					book.setBookfile(bookfile);
					book.setBookname(FileHelper.getFileNameNoEx(file.getName()));
					book.setBookauthor("");
					book.setChanum("");
					book.setReaddate(System.currentTimeMillis());
					db.addBookToShelf(book);
				}
			}
		}
		adapter.setShelfEntities(db.getShelfList());
	}
}
