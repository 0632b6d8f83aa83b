/*
 * Feeds a RecyclerView with theme choices, each item showing the drawable resource given by its
 * ThemeEntity. A click on an item is passed with its position to the OnItemClickListener set
 * through setItemClickListener; until one is set, clicks do nothing. The list is held by reference
 * and must not be null, since getItemCount reads its size directly.
 */
package com.branelin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jyreader.R;
import com.branelin.entity.ThemeEntity;

import java.util.List;

public class ReaderMenuThemeAdapter extends RecyclerView.Adapter<ReaderMenuThemeAdapter.ThemeViewHolder> {
    private List<ThemeEntity> datas;
    private Context mContext;

    public ReaderMenuThemeAdapter(List<ThemeEntity> datas, Context mContext) {
        this.datas = datas;
        this.mContext = mContext;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout attributes on the item layout's root are not
        // applied against the RecyclerView.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.theme_recyclerview_item, null);
        return new ThemeViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, final int position) {
        ThemeEntity themeEntity = datas.get(position);
        holder.itemImageView.setImageResource(themeEntity.getItemDrawable());

        // A new listener is attached on every bind and captures the position of that bind, so it
        // reports the right item only while the list is unchanged since the last bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClickItem(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemImageView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            itemImageView = itemView.findViewById(R.id.item_bg);
        }
    }

    /**
     * Public and may be null; onClick checks it before each call.
     */
    public OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onClickItem(View view, int position);
    }
}
