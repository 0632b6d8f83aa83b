/*
 * Builds the full-screen reading menu as a popup. It has a top bar with the back button and book
 * title, and a bottom panel with font-size buttons, a horizontal theme list, a language toggle and
 * a progress seek bar. The constructor inflates the layout, builds one ThemeEntity per colour
 * entry from resource arrays and sends most button clicks to the caller's listener. Theme taps and
 * user seek-bar drags reach separate callbacks. Showing and hiding slide both bars in or out over
 * 200 ms, and dismissal waits for the bottom bar's hide animation to end.
 */
package com.branelin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jyreader.R;
import com.branelin.adapter.ReaderMenuThemeAdapter;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.entity.ThemeEntity;
import com.branelin.util.LanguageTool;

import java.util.ArrayList;
import java.util.List;

public class ReaderPopupWindow extends PopupWindow {
    /**
     * Theme background images, matched by position with the font colours and item drawables in the
     * constructor's loop.
     */
    private static int[] backImageList = new int[]{R.drawable.bg01,R.drawable.reading_bgn_02,R.drawable.reading_bg_xzf,R.drawable.reading_bgx_05,R.drawable.bg02};
    private static int[] itemBackList = new int[]{R.drawable.bg_first,R.drawable.bg_second,R.drawable.bg_third,R.drawable.bg_four,R.drawable.bg_five};
    /**
     * Static, so it is shared by every instance and rebuilt each time a popup is constructed.
     */
    private static int[] fontClolors;
    private Context mContext;
    private View viewParent;
    private List<ThemeEntity> themeEntities = new ArrayList<>();
    private LinearLayout topView,bottomView;
    private Button smallBtn,middleBtn,bigBtn;
    private SeekBar readerSeekBar;
    private RecyclerView recyclerView;
    private ReaderMenuThemeAdapter adapter;
    private EditText barrageEdit;
    private ImageView languageImage;
    private TextView fontTitle,themeTitle,progressTitle,titleView;
    private String nameTitle;
    private String barrageContent;
    private int progress;
    private int currentSize;
    /**
     * One listener handles clicks on the back button, the three font buttons and the language
     * image, so the caller tells them apart by view id.
     */
    public ReaderPopupWindow(Context context,final View.OnClickListener listener){
        mContext = context;
        LayoutInflater cin = LayoutInflater.from(context);
        View view = cin.inflate(R.layout.reader_popupwindow,null);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focusable plus outside-touchable lets the popup take input and close on a touch outside
        // its window.
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);

        Button backBtn = view.findViewById(R.id.btn_read_back);
        backBtn.setOnClickListener(listener);
        topView = view.findViewById(R.id.lt_reader_top);
        // This runs before the popup is shown, and showReaderPopupWindow starts both slide-ins
        // again on each show.
        topViewAniamtion(topView);//本地阅读界面顶部动画
        titleView = view.findViewById(R.id.tv_reader_book_name);

        bottomView = view.findViewById(R.id.bottom_menu);
        bottomViewAnimation(bottomView);//本地阅读界面底部动画

        smallBtn = view.findViewById(R.id.reader_more_setting_small_font_btn);
        middleBtn = view.findViewById(R.id.reader_more_setting_middle_font_btn);
        bigBtn = view.findViewById(R.id.reader_more_setting_big_font_btn);
        recyclerView = view.findViewById(R.id.reader_theme_recyclerView);
        readerSeekBar = view.findViewById(R.id.reader_seekbar);
        languageImage = view.findViewById(R.id.language_switch);
        fontTitle = view.findViewById(R.id.font_title);
        themeTitle = view.findViewById(R.id.theme_title);
        progressTitle = view.findViewById(R.id.progress_title);

        String[] fontList = mContext.getResources().getStringArray(R.array.ReadSettingBackImageFontColorList);
        String[] itemColorList = mContext.getResources().getStringArray(R.array.ReadSettingRecyclerItemColorList);
        fontClolors = new int[fontList.length];
        for (int i = 0;i<fontList.length;i++){//字体颜色
            // Forcing the top byte to 0xB3 gives each colour about 70% opacity whatever alpha the
            // hex string omits, e.g. "333333" parses to 0x333333 and becomes 0xB3333333.
            fontClolors[i]=0xB3000000|Integer.parseInt(fontList[i],16);
        }
        int [] itemClolors = new int[itemColorList.length];
        for (int i = 0;i<itemClolors.length;i++){//item的字体颜色和是否选择背景色
            itemClolors[i]=0xB3000000|Integer.parseInt(itemColorList[i],16);
        }

        // Positions are shared across fontClolors, itemClolors, backImageList and itemBackList, so
        // the item colour array needs at least as many entries as the font colour list and the
        // drawable arrays hold five.
        for (int i = 0;i<fontClolors.length;i++){//创建列表
            ThemeEntity themeEntity = new ThemeEntity();
            themeEntity.setBackgroundImageId(backImageList[i]);
            themeEntity.setTextColorId(fontClolors[i]);
            themeEntity.setItemColorId(itemClolors[i]);
            themeEntity.setItemDrawable(itemBackList[i]);
            // Every theme starts unselected; this class never marks one as selected itself.
            themeEntity.setSelect(false);
            themeEntities.add(themeEntity);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 20 px is added on all four sides of each item, so neighbouring themes sit 40 px apart.
        recyclerView.addItemDecoration(new ItemOffsetDecoration(20));//设置间距
        adapter = new ReaderMenuThemeAdapter(themeEntities,mContext);
        recyclerView.setAdapter(adapter);

        smallBtn.setOnClickListener(listener);
        middleBtn.setOnClickListener(listener);
        bigBtn.setOnClickListener(listener);
        languageImage.setOnClickListener(listener);

        // At this point currentSize still holds its default of zero, so the highlighted button
        // depends on how zero compares with the min and max constants, and any other value
        // highlights the middle button.
        setCurrentSize(currentSize);//设置当前字体大小

        adapter.setItemClickListener(new ReaderMenuThemeAdapter.OnItemClickListener() {
            @Override
            public void onClickItem(View view, int position) {
                if (onClickThemeItemListener != null){
                    // The entity at the tapped position goes to the caller, and a tap with no
                    // listener set is ignored.
                    onClickThemeItemListener.clickThemItem(themeEntities.get(position));
                }
            }
        });

        // Taps on the root layout that no child consumes close the popup through the animated
        // dismiss rather than at once.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dissmissReadrPopupWindow();
            }
        });

    }
    public void setNameTitle(String nameTitle){
        this.nameTitle = nameTitle;
        titleView.setText(nameTitle);
    }

    /**
     * Picks the language icon from the current setting, using the same logic that runs on each
     * show.
     */
    public void changeLanguage(){
        if (LanguageTool.isSimpleChinese()){//简体中文
            languageImage.setImageResource(R.drawable.simple_language);
        }else {//繁体中文
            languageImage.setImageResource(R.drawable.traditional_language);
        }
    }
    /**
     * 显示弹窗
     */
    public void showReaderPopupWindow(View parent,int gravity,int x,int y){
        // A null parent makes the call do nothing, so the popup is not shown.
        if (parent != null){
            if (LanguageTool.isSimpleChinese()){//简体中文
                languageImage.setImageResource(R.drawable.simple_language);
            }else {//繁体中文
                languageImage.setImageResource(R.drawable.traditional_language);
            }
            // Section titles are rerun through the converter on every show, so a language change
            // made while hidden appears the next time.
            fontTitle.setText(LanguageTool.converText("字体"));
            themeTitle.setText(LanguageTool.converText("主题"));
            progressTitle.setText(LanguageTool.converText("进度"));
            viewParent = parent;
            showAtLocation(parent,gravity,x,y);
            topViewAniamtion(topView);//本地阅读界面顶部动画
            bottomViewAnimation(bottomView);//本地阅读界面底部动画
        }
    }
    /**
     * 隐藏弹窗
     */
    public void dissmissReadrPopupWindow(){
        // Calls while the popup is hidden are ignored.
        if (isShowing()){
            topViewHidenAnimation(topView);
            bootomViewHideAnimation(bottomView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The window is removed only when the bottom bar's slide-out finishes, so both
                    // bars are seen leaving first.
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });//底部动画+动画监听
        }
    }
    /**
     * 本地阅读界面顶部动画
     */
    private void topViewAniamtion(View view){
        // Starts one full measured height above its place and slides down to its laid-out
        // position; fillAfter keeps it at the end point.
        TranslateAnimation animation = new TranslateAnimation(0,0,-getViewHeight(view),0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
    /**
     * 本地阅读界面底部动画
     */
    private void bottomViewAnimation(View view){
        // Starts slightly less than its full height below its place and ends 1 px above it. For a
        // 300 px view at density 2.0, dp2px(2) is 4, so it runs from y=295 to y=-1.
        TranslateAnimation animation = new TranslateAnimation(0,0,getViewHeight(view)-1-dp2px(2),-1);
        animation.setFillAfter(true);
        animation.setDuration(200);
        view.startAnimation(animation);
    }
    /**
     * 本地阅读界面底部动画隐藏
     */
    private void bootomViewHideAnimation(View view,Animation.AnimationListener listener){
        // Starts at -1, where the slide-in ended, and moves down by its height less one pixel.
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0, -1,getViewHeight(view)-1);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(listener);
    }
    /**
     * 本地阅读界面顶部动画隐藏
     */
    private void topViewHidenAnimation(View view){
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0, 0,-getViewHeight(view));
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
    }

    private int getViewHeight(View view){
        // UNSPECIFIED in both directions measures the view at its natural content size, ignoring
        // the popup's bounds. This call also replaces the view's stored measured size.
        int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        view.measure(w,h);
        return view.getMeasuredHeight();
    }

    private OnClickThemeItemListener onClickThemeItemListener;
    public void setOnClickThemeItemListener(OnClickThemeItemListener onClickThemeItemListener){
        this.onClickThemeItemListener = onClickThemeItemListener;
    }
    public interface OnClickThemeItemListener{
        void clickThemItem(ThemeEntity themeEntity);
    }


    /**
     * Inner class that gives each item an equal inset on every side.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration{
        private int mItemOffset;
        public ItemOffsetDecoration(int itemOffset){
            mItemOffset = itemOffset;
        }
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId){
            // The dimension resource is converted to whole pixels before use.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The values set by the super call are overwritten with the fixed inset.
            outRect.set(mItemOffset,mItemOffset,mItemOffset,mItemOffset);
        }
    }

    public int getCurrentSize() {
        return currentSize;
    }

    /**
     * Only the exact min and max constants choose the small or big button, and every other value,
     * including out-of-range sizes, highlights the middle one.
     */
    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
        if (currentSize == ReadSettingEntity.FONT_SIZE_MIN){//选中小字体
            setFontBtnStyle(R.id.reader_more_setting_small_font_btn);
        }else if (currentSize == ReadSettingEntity.FONT_SIZE_MAX){//选中大字体
            setFontBtnStyle(R.id.reader_more_setting_big_font_btn);
        }else {//选中中字体
            setFontBtnStyle(R.id.reader_more_setting_middle_font_btn);
        }
    }
    /**
     * 设置按钮的选择状态
     * @param selectBtnID
     */
    public void setFontBtnStyle(int  selectBtnID){
        // Exactly one of the three buttons ends up selected, and any id other than these three
        // leaves their states unchanged.
        switch (selectBtnID){
            case R.id.reader_more_setting_small_font_btn:
                smallBtn.setSelected(true);
                middleBtn.setSelected(false);
                bigBtn.setSelected(false);
                break;
            case R.id.reader_more_setting_middle_font_btn:
                smallBtn.setSelected(false);
                middleBtn.setSelected(true);
                bigBtn.setSelected(false);
                break;
            case R.id.reader_more_setting_big_font_btn:
                smallBtn.setSelected(false);
                middleBtn.setSelected(false);
                bigBtn.setSelected(true);
                break;
        }
    }

    /**
     * A programmatic change reaches onProgressChanged with fromUser false, so it is not passed on
     * to the seekBarProgress callback.
     */
    public void setProgress(int progress){
        this.progress = progress;
        readerSeekBar.setProgress(progress);
    }

    private ProgressSeekBarListener seekBarListener;
    public interface ProgressSeekBarListener{
       void seekBarProgress(int progress);
    }
    public void setSeekBarListener(final ProgressSeekBarListener seekBarListener){
        this.seekBarListener = seekBarListener;
        // Each call replaces the seek bar's change listener.
        readerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are passed on, and each value reached during a drag is
                // reported, not just the final one.
                if (fromUser){
                    seekBarListener.seekBarProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    /**
     * Uses the screen density and truncates toward zero, e.g. 2 dp at density 3.0 gives 6 px, and
     * 1.5 dp at density 1.5 gives 2 px from 2.25.
     */
    public int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, mContext.getResources().getDisplayMetrics());
    }
}
