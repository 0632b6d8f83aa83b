/*
 * Full-screen book reader that takes a ShelfEntity from the launching intent, picks a txt, epub or
 * umd page factory by file extension and draws pages into two screen-sized bitmaps shown by a
 * PageWidget. The book opens on a worker thread, and the handler then draws the first page on the
 * UI thread. Touches and, when enabled, the volume keys turn pages through pageNext and pageUp,
 * which draw the target page into the next-page canvas before the widget animates between the two
 * bitmaps. Each turn saves position, time and progress back to the shelf database on its own
 * thread. The popup menu changes theme, font size, language and progress, and each change rebuilds
 * the page through reloadPage.
 */
package com.branelin.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jyreader.R;
import com.branelin.bookpage.EpubPageFactory;
import com.branelin.bookpage.PageFactory;
import com.branelin.bookpage.PageWidget;
import com.branelin.bookpage.TxtPageFactory;
import com.branelin.bookpage.UmdPageFactory;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.entity.ShelfEntity;
import com.branelin.entity.ThemeEntity;
import com.branelin.sqlite.DbHelper;
import com.branelin.util.DebugUtil;
import com.branelin.util.FileHelper;
import com.branelin.util.LanguageTool;
import com.branelin.view.ReaderPopupWindow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class ShowContent extends Activity {
	/**
	 * Message codes for the handler; only MSG_ONLOCALCREATE has a case there, and it is sent once
	 * the book has opened.
	 */
	static final int MSG_ONCREATE = 256;
	static final int MSG_ONLOCALCREATE = 263;
	static final int MSG_OPEN_FILE_FAIL_ERROR = 264;
	/**
	 * Filled from display metrics by initScreedWH and used for bitmap sizes, widget size, touch
	 * zones and simulated key-press points.
	 */
	int screenHeight, screenWidth;
	/**
	 * Status bar height in pixels when not full screen; it stays 0 in full screen or when the
	 * lookup fails, and it is handed to the page factory constructors.
	 */
	int sbarHeight = 0;
	/**
	 * Saved reading position from the shelf entry; bindContent applies it once when it is above 0
	 * and then zeroes it.
	 */
	int pos = -1;
	/**
	 * Created in onCreate and released in onPause whenever it is held.
	 */
	private PowerManager.WakeLock mWakeLock;
	private PageFactory pagefactory;
	private PageWidget mPageWidget;
	/**
	 * The current page and the page being turned to; the two canvases below draw into these same
	 * bitmaps, so they must be rebuilt whenever the bitmaps are.
	 */
	Bitmap mCurPageBitmap, mNextPageBitmap;
	Canvas mCurPageCanvas, mNextPageCanvas;
	String bookName, fileName, filePath;
	// 是否第一次运行
	boolean isFirstRun = true;
	Context mContext;
	// 系统休眠时间
	int SYSTEM_SCREENOFFTIME = 0;
	/**
	 * Comes from the intent extras; savePos updates its position, read date and progress and
	 * writes it back to the database.
	 */
	ShelfEntity shelfEntity;
	// 阅读器PopupWindow
	private ReaderPopupWindow readerPopupWindow;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The full-screen flag is set before initBookPage calls setContentView, so the first
		// layout already has no status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initBookPage();
		mWakeLock = ((PowerManager) ShowContent.this.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HONGTag");
	}

	/**
	 * The battery broadcast is sticky, so registering here delivers the current level at once and
	 * the page is redrawn with it.
	 */
	protected void onResume() {
		super.onResume();
		// 注册手机的充电状态广播
		registerReceiver(batterChangerReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// Returning to the screen re-reads stored settings and rebuilds the page through
		// reloadPage, which lays the current page out again from its start.
		if (!isFirstRun) {
			pagefactory.setting = new ReadSettingEntity(mContext);
			sbarHeight = getScreen(pagefactory.setting.getShowfullscreen());
			mPageWidget.setChangePage(pagefactory.setting.getChangePage());
			mPageWidget.reset();
			reloadPage();
		}
		// Cleared after the first resume, so the resume that follows onCreate does not rebuild the
		// page that initBookPage is still loading.
		isFirstRun = false;

		if (pagefactory.setting.getDisableLight())
			setButtonLight(false);
	}

	/**
	 * Unregistering here pairs with the registration in onResume, so the receiver is active only
	 * while the screen is visible.
	 */
	protected void onPause() {
		super.onPause();
		/*
		 * 注销手机的充电状态广播
		 */
		unregisterReceiver(batterChangerReceiver);
		if (pagefactory.setting.getDisableLight())
			setButtonLight(true);
		if (SYSTEM_SCREENOFFTIME > 0) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, SYSTEM_SCREENOFFTIME);
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Fields are nulled after recycling; the MSG_ONLOCALCREATE handler checks mCurPageBitmap
		// for null before drawing.
		if (mCurPageBitmap != null) {
			mCurPageBitmap.recycle();
			mCurPageBitmap = null;
		}
		if (mNextPageBitmap != null) {
			mNextPageBitmap.recycle();
			mNextPageBitmap = null;
		}
		if (readerPopupWindow != null) {
			readerPopupWindow.dissmissReadrPopupWindow();
		}
	}

	/**
	 * 获得屏幕高、宽
	 * 
	 * @return 返回高度偏移量
	 */
	private int getScreen(boolean fullscreen) {
		if (fullscreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		return initScreedWH(fullscreen);
	}

	/**
	 * 初始化屏幕的宽高
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int initScreedWH(boolean fullScreen) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		int sbar = 0;
		if (!fullScreen) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				// The static field holds a resource id, which getDimensionPixelSize converts to
				// pixels for this device.
				int x = Integer.parseInt(field.get(obj).toString());
				sbar = getResources().getDimensionPixelSize(x);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return sbar;
	}

	/**
	 * 初始化电子书视图
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private void initBookPage() {

		final ReadSettingEntity settingEntity = new ReadSettingEntity(this);
		sbarHeight = getScreen(settingEntity.getShowfullscreen());
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras with a ShelfEntity under "shelfentity"; without them this
		// line throws.
		shelfEntity = (ShelfEntity) extras.getSerializable("shelfentity");
		// 书籍文件的路径
		filePath = FileHelper.getSDPATH() + shelfEntity.getBookfile();
		fileName = shelfEntity.getBookname();
		pos = shelfEntity.getPos();

		// 获取书籍的格式
		if (filePath != null && filePath.length() > 0) {
			String extString = FileHelper.getExtensionName(filePath);
			DebugUtil.LogDebug("extString" + extString);
			// The match ignores case, so "novel.TXT" gets a TxtPageFactory; any other extension
			// leaves pagefactory null.
			if("txt".equalsIgnoreCase(extString)){
				pagefactory = new TxtPageFactory(this, screenWidth, screenHeight, settingEntity,sbarHeight);
			}else if("epub".equalsIgnoreCase(extString)){
				pagefactory = new EpubPageFactory(this, screenWidth, screenHeight, settingEntity,sbarHeight);		
			}else if("umd".equalsIgnoreCase(extString)){
				pagefactory = new UmdPageFactory(this, screenWidth, screenHeight, settingEntity,sbarHeight);		
			}
		} else {
			pagefactory = new TxtPageFactory(this, screenWidth, screenHeight, settingEntity,sbarHeight);
		}
		// The bitmaps must exist before the canvases, because each canvas wraps one of them.
		createBitmap();
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		mPageWidget = new PageWidget(this, pagefactory.setting.getChangePage());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){ 
			// 硬件加速时改用软件绘制
			try{
				// These calls go through reflection; any failure is printed and the widget keeps
				// its default layer type.
				Method isHardwareAccelerated=mPageWidget.getClass().getMethod("isHardwareAccelerated");
				Object result=	isHardwareAccelerated.invoke(mPageWidget);
				if(result!=null &&result instanceof Boolean){
					if(((Boolean)result).booleanValue()){
						Method setLayerType=mPageWidget.getClass().getMethod("setLayerType", int.class,Paint.class);
						setLayerType.invoke(mPageWidget, View.LAYER_TYPE_SOFTWARE,null);
					}
					
					
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
  		
            
            
		} 
		// The widget gets the same full-screen size as the page bitmaps it displays.
		mPageWidget.setWidth(screenWidth);
		mPageWidget.setHeight(screenHeight);
		mPageWidget.setOnTouchListener(pageOnTouchListener);
		setBrightness(pagefactory.setting.getBrightness());
		// Loading runs on a worker thread and bindData always returns true. The MSG_ONLOCALCREATE
		// handler lays out, draws and saves the first page once the book is open.
		if (bindData(MSG_ONCREATE)) {
			DebugUtil.LogDebug("=create success");
			// Both slots get the current bitmap, so the widget shows one still page until a turn
			// supplies the next bitmap.
			mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		}
		
		// In the vertical layout the widget has weight 1 and takes the height left over after the
		// banner ad, which wraps its content below it.
		LinearLayout linearLayout=new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams parms=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
        parms.weight=1;
        mPageWidget.setLayoutParams(parms);
        linearLayout.addView(mPageWidget,0);
        
        AdView mAdView=new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest=new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mAdView.setLayoutParams(frame);
        linearLayout.addView(mAdView,1);
        setContentView(linearLayout);
	}



	/**
	 * Both bitmaps are ARGB_8888 at screen size, so 1080x1920 costs 8,294,400 bytes each. On
	 * OutOfMemoryError the references are dropped, GC is requested and allocation is retried with
	 * no limit.
	 */
	public void createBitmap() {
		while (true) {
			try {
				mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
						Bitmap.Config.ARGB_8888);
				mNextPageBitmap = Bitmap.createBitmap(screenWidth,
						screenHeight, Bitmap.Config.ARGB_8888);
				break;
			} catch (OutOfMemoryError outE) {
				System.gc();
				mCurPageBitmap = null;
				mNextPageBitmap = null;
			}
		}
	}

	/**
	 * 上一页
	 * 
	 * @param curChapter
	 *            为true时不翻页，只重绘
	 * @return
	 */
	private Boolean pageUp(boolean curChapter) {
		if (pagefactory.isFirstPage()) {
			Toast.makeText(mContext, getString(R.string.reading_is_first_page), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (curChapter == false) {
			try {
				pagefactory.prePage();
			} catch (IOException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_OPEN_FILE_FAIL_ERROR);
				return false;
			}
		}
		pagefactoryOnDraw(mNextPageCanvas);
		return true;
	}

	/**
	 * 下一页
	 * 
	 * @param curChapter
	 *            为true时不翻页，只重绘
	 * @return
	 */
	@SuppressWarnings("unused")
	private Boolean pageNext(boolean curChapter) {
		System.out.println("下一页");
		if (curChapter == false) {
			try {
				pagefactory.nextPage();
			} catch (IOException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_OPEN_FILE_FAIL_ERROR);
				return false;
			}
		}
		savePos();
		pagefactoryOnDraw(mNextPageCanvas);
		return true;
	}

	/**
	 * Every page render goes through here, so the factory's layout, theme and battery fields
	 * decide what lands in the bitmap.
	 */
	private void pagefactoryOnDraw(Canvas canvas) {
		pagefactory.onDraw(canvas, false);
	}

	/**
	 * 加载内容数据
	 * 
	 * @param msg
	 * @return
	 */
	private Boolean bindData(final int msg) {
		bookName = fileName;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (bindContent(filePath)) {
					handler.sendEmptyMessage(MSG_ONLOCALCREATE);
				}
			}
		}).start();
		return true;
	}

	/**
	 * 加载电子书内容
	 * 
	 * @param bookpath
	 * @return
	 */
	private boolean bindContent(String bookpath) {
		boolean loaded = false;
		try {
			pagefactory.openBook(bookpath);
			if (pos > 0) {
				pagefactory.setBeginPos(pos);
				System.out.println("进度" + pos + "dedede-->"+pagefactory.nprogress());
				pos = 0;
			}
			loaded = true;
		} catch (Exception e1) {
			System.out.println("异常"+e1.getMessage());
		}
		return loaded;
	}
	// 等待数据库解锁
	private void checkDB(SQLiteDatabase db){
	    while(db.isDbLockedByOtherThreads()||db.isDbLockedByCurrentThread()){
		try {
		    Thread.sleep(10);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
    }
	/**
	 * 保存阅读进度
	 */
	public void savePos() {
		new Thread(new Runnable() {
			public void run() {
				// 保存进度存入数据库
				 DbHelper db=DbHelper.Instance(mContext);
				 SQLiteDatabase sdb=db.getWritableDatabase();
				 checkDB(sdb);
				 System.out.println("存储进度之前" + pagefactory.nprogress());
				float fPercent;
				if (pagefactory.nprogress() == 0) {
					fPercent = 0.1f;
				} else {
					fPercent = pagefactory.nprogress();
				}
				
				shelfEntity.setPos(pagefactory.getBeginPostion()); // 当前位置
				shelfEntity.setReaddate(System.currentTimeMillis()); // 阅读时间
				System.out.println("存储进度" + fPercent);
				shelfEntity.setProgress(fPercent);// 阅读进度
				db.addBookToShelf(shelfEntity);
			}
		}).start();
	}

	/**
	 * 设置屏幕弹出的菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An empty options menu has nothing to open, so one placeholder item lets the menu key
		// reach onMenuOpened.
		menu.add("menu");// 必须创建一项
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 点击屏幕弹出菜单
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		openMenu();
		return false;// 返回为true 则显示系统menu
	}
	// 显示屏幕菜单
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void openMenu() {
		if (readerPopupWindow == null) {
			readerPopupWindow = new ReaderPopupWindow(this, viewOnclick);
		}
		if (readerPopupWindow != null && readerPopupWindow.isShowing()) {
			readerPopupWindow.dismiss();
		} else {
			readerPopupWindow.showReaderPopupWindow(mPageWidget, Gravity.CENTER, 0, 0);
			readerPopupWindow.setNameTitle(LanguageTool.converText(bookName));
			readerPopupWindow.setCurrentSize(pagefactory.setting.getFontSize());
			readerPopupWindow.setOnClickThemeItemListener(new ReaderPopupWindow.OnClickThemeItemListener() {
				
				@Override
				public void clickThemItem(ThemeEntity themeEntity) {
					pagefactory.setting.setBackgroudImage(themeEntity.getBackgroundImageId());
					pagefactory.setting.setTextColor(themeEntity.getTextColorId());
					 reloadPage();
				}
			});
			readerPopupWindow.setProgress(pagefactory.getProgress());
			readerPopupWindow.setSeekBarListener(new ReaderPopupWindow.ProgressSeekBarListener() {
				
				@Override
				public void seekBarProgress(int progress) {
					pagefactory.setProgress(progress);
					reloadPage();
				}
			});
		}
	}

	// 消失屏幕菜单
	private void dismissMenu() {
		if (readerPopupWindow != null && readerPopupWindow.isShowing()) {
			readerPopupWindow.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initScreedWH(pagefactory.setting.getShowfullscreen());
		pagefactory.setScreen(screenWidth, screenHeight);
		createBitmap();
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		mPageWidget.setWidth(screenWidth);
		mPageWidget.setHeight(screenHeight);
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		 reloadPage();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (pagefactory.setting.getVolumekey()
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		float x, y;
		if (pagefactory.setting.getVolumekey()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// 点的坐标
				x = (float) (screenWidth * 0.9);
				y = (float) (screenHeight * 0.9);
				mPageWidget.setPoint(x, y);
				mPageWidget.calcCornerXY(x, y);
                pagefactoryOnDraw(mCurPageCanvas);
				if (pageNext(false)) {
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					savePos();
					mPageWidget.startAction();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// 点的坐标
				x = (float) (screenWidth * 0.1);
				y = (float) (screenHeight * 0.9);
				mPageWidget.setPoint(x, y);
				mPageWidget.calcCornerXY(x, y);
                pagefactoryOnDraw(mCurPageCanvas);
				if (pageUp(false)) {
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					savePos();
					mPageWidget.startAction();
				}
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugUtil.LogDebug("点击了返回");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the UI thread, so messages posted by the loading and page-turn threads are
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ONLOCALCREATE:
				// The book may finish opening after onDestroy has recycled the page bitmaps.
				if (mCurPageBitmap == null)
					break;
				// Line layout is cleared before drawing, so the first page is laid out again from
				// the begin position set in bindContent.
				pagefactory.clearLines();
				pagefactoryOnDraw(mCurPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				mPageWidget.postInvalidate();
				savePos();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private void setButtonLight(boolean open) {
	}	
	/**
	 * Missing extras default to level 0 and scale 100; the current page is redrawn so it reflects
	 * the new values.
	 */
	public BroadcastReceiver batterChangerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				pagefactory.level = intent.getIntExtra("level", 0);
				pagefactory.scale = intent.getIntExtra("scale", 100);
				pagefactoryOnDraw(mCurPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				mPageWidget.invalidate();
			}
		}
	};
	// 对页面视图操作
	private View.OnTouchListener pageOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent e) {
			boolean ret = false;
			boolean isclear=false;
			if (v == mPageWidget) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					isclear = false;
					int x = (int) e.getX();
					int y = (int) e.getY();
					// 当点击视图中间区域时
					if (x >= screenWidth / 3 && x <= screenWidth / 3 * 2) {
						if (y >= screenHeight / 4 && y <= screenHeight / 4 * 3) {
							isclear = true;
						}
					}	
					mPageWidget.abortAnimation();
					mPageWidget.calcCornerXY(e.getX(), e.getY());
					pagefactoryOnDraw(mCurPageCanvas);
				
				}
				if (e.getAction() == MotionEvent.ACTION_MOVE) {
					isclear = false;
					int x = (int) e.getX();
					int y = (int) e.getY();
					// 当点击视图中间区域时
					if (x >= screenWidth / 3 && x <= screenWidth / 3 * 2) {
						if (y >= screenHeight / 4 && y <= screenHeight / 4 * 3) {
							isclear = true;
						}
					}
				}
				if (e.getAction() == MotionEvent.ACTION_UP) {
					isclear = false;
					int x = (int) e.getX();
					int y = (int) e.getY();
					// 当点击视图中间区域时
					if (x >= screenWidth / 3 && x <= screenWidth / 3 * 2) {
						if (y >= screenHeight / 4 && y <= screenHeight / 4 * 3) {
							isclear = true;
						}
					}
				
				}
				// The callback opens the menu when ismenu is set; otherwise n picks next (true) or
				// previous (false). If a scroll gesture fails to turn, startReturnAnimation runs
				// instead.
				ret = mPageWidget.doTouchEvent(isclear, e, new CallBack() {
					@Override
					public boolean callback(boolean n, boolean ismenu,
							boolean isscroll) {
						boolean is = false;
						if (ismenu) {
							openMenu();
						} else {
							if (n) {
								is = pageNext(false);
							} else {
								is = pageUp(false);
							}
							// Both bitmaps are handed over whether or not the turn succeeded, so a
							// failed turn still shows the redrawn next canvas.
							mPageWidget.setBitmaps(mCurPageBitmap,
									mNextPageBitmap);
							if (isscroll && !is)
								mPageWidget.startReturnAnimation(200);
							savePos();
						}
						return is;
					}
				});
			}
			return ret;
		}
	};
	//字体切换
	private void setFontSize(int fontsize){
		pagefactory.setting.setFontSize(fontsize);
		 reloadPage();
		readerPopupWindow.setCurrentSize(fontsize);
	}
	//重新加载page
	private void reloadPage(){
		pagefactory.initSetting();
		pagefactory.resetPos();
		pagefactory.pageStack.clear();
		pagefactoryOnDraw(mCurPageCanvas);
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		setBrightness(pagefactory.setting.getBrightness());
		mPageWidget.invalidate();
		savePos();
	}
	// 点击屏幕菜单监听
		private View.OnClickListener viewOnclick = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_read_back:
					finish();
					break;
				case R.id.language_switch:
					LanguageTool.changeLanguage();
					 reloadPage();
					if (readerPopupWindow != null) {
						readerPopupWindow.changeLanguage();
						readerPopupWindow.setNameTitle(LanguageTool.converText(bookName));
					}
					break;
				case R.id.reader_more_setting_small_font_btn:
					DebugUtil.LogDebug("点击了小字体");
					setFontSize(ReadSettingEntity.FONT_SIZE_MIN);
					break;
				case R.id.reader_more_setting_middle_font_btn:
					setFontSize(ReadSettingEntity.FONT_SIZE_DEFAULT);
					break;
				case R.id.reader_more_setting_big_font_btn:
					setFontSize(ReadSettingEntity.FONT_SIZE_MAX);
					break;
				default:
					break;
				}
			}
		};
		/**
		 * doTouchEvent calls this with the gesture's outcome; the return value reports whether a
		 * page was actually turned.
		 */
		public interface CallBack {
			boolean callback(boolean n, boolean ismenu, boolean isscroll);
		}
		

		/**
		 * A negative value leaves the system brightness alone. Otherwise 0–255 is scaled to the
		 * window's 0–1 range, so 128 gives about 0.502.
		 */
		private void setBrightness(int brightness) {
			if(brightness<0){
				return;
			}
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = (float) brightness / 255;
			getWindow().setAttributes(lp);
		}
}
