/*
 * Supplies the rows of a list of shelf entries, each showing a book's name, its author, a count
 * labelled as words and the share already read, every string passed through
 * LanguageTool.converText. The list stays unset until setShelfEntities supplies one, and getCount
 * and getItem treat an unset list as empty.
 */
package com.branelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jyreader.R;
import com.branelin.entity.ShelfEntity;
import com.branelin.util.LanguageTool;

import java.text.NumberFormat;
import java.util.List;

public class HomeLsitAdapter extends BaseAdapter {

	private List<ShelfEntity> shelfEntities;
	/**
	 * Percent format multiplies by 100, so a progress of 0.5 is shown as 50% and 0.256 as 26% with
	 * the default zero fraction digits.
	 */
	private NumberFormat nf = NumberFormat.getPercentInstance();
	private Context mContext;

	public HomeLsitAdapter(Context context) {
		this.mContext = context;
		this.shelfEntities = shelfEntities;
	}

	/**
	 * Stores the caller's list by reference, then notifyDataSetChanged makes the attached view
	 * query getCount and getView again.
	 */
	public void setShelfEntities(List<ShelfEntity> shelfEntities) {
		this.shelfEntities = shelfEntities;
		this.notifyDataSetChanged();
	}

	public List<ShelfEntity> getShelfEntities() {
		return shelfEntities;
	}

	@Override
	public int getCount() {
		return (shelfEntities == null) ? 0 : shelfEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return (shelfEntities == null) ? null : shelfEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an entry when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// a fresh row is inflated every time; the recycled view is not reused
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.home_list_item, null);
		TextView bookname = convertView
				.findViewById(R.id.home_list_bookname);
		TextView bookauthor = convertView
				.findViewById(R.id.home_list_bookauthor);
		TextView booknumber = convertView
				.findViewById(R.id.home_list_booknumber);
		TextView readedTV = convertView
				.findViewById(R.id.home_list_havereaded);
		// Guard for an unset list; the inflated row is then returned with its layout text
		// unchanged.
		if (shelfEntities != null) {
			ShelfEntity shelfItem = shelfEntities.get(position);
			bookname.setText(LanguageTool.converText(shelfItem.getBookname()));
			String authorString = "作者:" + shelfItem.getBookauthor();
			String chapterSum = "字数:" + shelfItem.getChanum();
			// Progress is expected as a fraction of the book, so 0.25 becomes 25% after the label.
			String hasRead = "已读:" + nf.format(shelfItem.getProgress());
			bookauthor.setText(LanguageTool.converText(authorString));
			booknumber.setText(LanguageTool.converText(chapterSum));
			readedTV.setText(LanguageTool.converText(hasRead));
		}
		return convertView;
	}

}
