/*
 * Shows a camera's live H.264 video and drives its audio, two-way talk, snapshots, MP4 recording
 * and pan/tilt/zoom controls. onResume starts one or two ConnectThreads; each opens a media
 * streamer and starts a thread that waits for the first key frame, then posts a message to
 * mHandler. The handler picks the active streamer, points the shared frames array at that
 * connection's two-slot buffer and starts DrawSurfaceRunnable, which records, decodes, draws,
 * snapshots and paces frames. For remote devices the "51see" and "tutk" connections run side by
 * side: a tutk key frame takes over and switches the 51see video off, and a tutk failure reopens
 * 51see. Background threads report back mostly through MSG_ codes on mHandler and stop when
 * forceExitThread is set.
 */
package com.sellara.see51.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sellara.intf.Device;
import com.sellara.intf.OnDeviceSetClickListener;
import com.sellara.see51.listener.OnAVQSetListener;
import com.sellara.see51.listener.OnAlarmEnableListener;
import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.listener.OnPipeIOExceptionListener;
import com.sellara.see51.media.AACRecord;
import com.sellara.see51.media.H264toMP4;
import com.sellara.see51.media.LocalMediaStreamer;
import com.sellara.see51.media.MediaStreamFactory;
import com.sellara.see51.media.MediaStreamer;
import com.sellara.see51.media.MediaStreamer.MediaEvent;
import com.sellara.see51.media.MediaStreamer.MediaEventListener;
import com.sellara.see51.media.MediaStreamer.VideoFrame;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.sellara.see51.media.TutkMediaStreamer;
import com.sellara.see51.media.VideoDecoder;
import com.sellara.see51.media.VideoDecoderFactory;
import com.sellara.see51.service.AppData;
import com.sellara.see51.widget.LocUtil;
import com.sellara.see51.widget.MyVideoSurface;
import com.sellara.see51.widget.ScreenBean;
import com.sellara.see51.widget.ToastCommom;
import com.lorlelor.see51.R;
import com.spoledge.aacdecoder.MultiPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements its own click, gesture, touch, media-event and orientation callbacks, so one instance
 * receives button taps, swipes, stream errors and the full-screen toggle notifications that
 * setChangeFull sends to onClickOrientationListener.
 */
public class PlayerActivity extends FragmentActivity implements OnClickListener, MediaEventListener,
		OnDoubleTapListener, OnGestureListener, OnTouchListener,OnClickOrientationListener {
	private final String TAG = "PlayerActivity";

	public static final String UI_ACTION = "UI_ACTION";
	/**
	 * Size in pixels last given to the video area by changeFull: the whole display in full-screen,
	 * otherwise the full width and half the height.
	 */
	public static int h,w;
	private boolean mIsLand = false; // 是否是横向 false：表示为纵向
	/**
	 * Set by setChangeFull and cleared by the orientation listener once a sensor reading agrees
	 * with the orientation the tap forced.
	 */
	private boolean mClick = false; // 是否点击了切屏按钮 true:点击了
	/**
	 * Set false when the button forces landscape; while it is false and mIsLand is true, portrait
	 * readings are ignored so the sensor cannot undo the tap.
	 */
	private boolean mClickLand = true; // 点击切屏时是否是横向模式 true 表示屏幕是为开始是
	private boolean mClickPort = true; // 点击切屏时是否是纵向模式 true 表示屏幕是为开始是

	private GestureDetector gestureDetector;
	private ScreenBean screenBean;
	/**
	 * The streamer that currently feeds the display and receives control commands; ConnectThread
	 * and the handler point it at mediaStreamer_51see or mediaStreamer_tutk, whichever connection
	 * is shown.
	 */
	private MediaStreamer mediaStreamer;
	private MediaStreamer mediaStreamer_51see;
	private MediaStreamer mediaStreamer_tutk;
	private AppData appData;
	/**
	 * Shared with other screens through AppData; getRfPack reuses it when present and onDestroy
	 * closes and clears it.
	 */
	private RemoteInteractionStreamer devInfoMediaStream;
	private String deviceID;
	private ViewFlipper viewFlipper;
	private OrientationEventListener orientationListener;
	private MyVideoSurface glSurfaceView;
	private ImageView volume;

	private RelativeLayout mainL;
	private RelativeLayout videoFlagLayout;
	private RelativeLayout tableLayout;
	private RelativeLayout topLayout;
	private LinearLayout backLayout;

	private RelativeLayout videoBarLayout;
	private RelativeLayout rlRCtrl;
	private RelativeLayout fullCtrlLayout;

	private RelativeLayout progressBarView;

	private TextView titleName;
	private TextView tvFlag;
	private TextView tvRate;
	private TextView tvToask;

	private ToastCommom toast = new ToastCommom();

	private Button btnPlay;
	private Button btnSetting;

	private Button btnAudio;
	private Button btnLevel;
	private Button btnFull;
	private Button btnMinShots;
	private Button btnMinRecord;

	private Button btnTalk;
	private Button btnAlarm;
	private Button btnHistory;
	private Button btnFlip;
	private Button btnReset;
	private Button btnShots;
	private Button btnRecord;

	private Button btnRemoteCtrl; 

	/**
	 * Takes 0 before any talk, 1 while talk is on and 2 after it was turned off, all set in
	 * onSetInterComAction; onPause leaves it at 1 so talk is resumed after the next connection.
	 */
	private int flag = 0; // 实现按一次开启对讲，再按一次取消对讲功能的标志

	private File imageFile;
	private File videoFile;

	private AACRecord aacRecord;
	private AudioManager audioManager;

	/**
	 * The drawing thread acts on these: START writes frames to recorder, STOP finalizes the file
	 * once when preState still differs, PAUSE writes nothing.
	 */
	public enum RecState {
		START, PAUSE, STOP
	};

	/**
	 * A new H264toMP4 is made for each recording in onClick and finalized by the drawing thread.
	 */
	H264toMP4 recorder;
	private RecState recState = RecState.STOP;
	/**
	 * State the drawing thread last acted on; a STOP in recState while this is still START
	 * triggers a single stopRecording and media scan.
	 */
	private RecState preState = RecState.STOP;

	/**
	 * Overwritten with the decoder's output size each frame; changeFull reads it for its 1280×720
	 * check.
	 */
	private int nVideoWidth = 640;
	private int nVideoHeight = 480;
	/**
	 * One instance is reused for every new drawing thread, so its recGetIFrame flag carries over
	 * between threads.
	 */
	DrawSurfaceRunnable drawSurfaceRunnable = new DrawSurfaceRunnable();

	private Thread getIFrameThread;
	private Thread getIFrameThread_tutk;
	private Thread drawSurfaceThread;

	/**
	 * Set true by stopThread and reset to false by each ConnectThread; every frame loop and
	 * nextFrame poll it to end.
	 */
	private volatile Boolean forceExitThread = false;
	/**
	 * The array the drawing thread reads; slot iFrameIndex holds the frame being shown and the
	 * other slot the next one. The handler swaps it between frames_51see and frames_tutk.
	 */
	private VideoFrame[] frames;
	private VideoFrame[] frames_51see;
	private VideoFrame[] frames_tutk;
	private int iFrameIndex;
	private VideoDecoder videoDecoder;
	/**
	 * Request flag set by the shot buttons and openSnapFile; the drawing thread clears it and
	 * saves the next decoded picture.
	 */
	private boolean snap;

	private boolean isLocal;
	private boolean isOpenAudio;
	private OnDeviceSetClickListener deviceSetListener;

	private boolean screenFull;

	/**
	 * 0 while nothing from this connection is shown, 1 for a local device, 2 while the 51see
	 * stream is displayed, 3 once its video was switched off in favour of tutk.
	 */
	private int connect_status_51see = 0;
	/**
	 * 1 once the tutk connection has delivered a key frame, 0 before that or after MSG_TUTK_FAIL.
	 */
	private int connect_status_tutk = 0;
	/**
	 * Blocks further talk-button clicks for two seconds after each accepted one.
	 */
	private boolean isSpeechClick = false;

	/**
	 * Frame rate read from the first key frame; onClick passes it to each new recorder.
	 */
	int fps;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.player_view);
		
		// The detector is fed from onTouchEvent and reports flings, taps and double taps back to
		// this activity.
		gestureDetector = new GestureDetector(getApplicationContext(), this);
		
		// 初始化视频解码器
		videoDecoder = VideoDecoderFactory.createDecoder();
		// Global decoder setup must precede initDecoder; onDestroy undoes both in the reverse
		// order.
		videoDecoder.initGlobal();
		videoDecoder.initDecoder("H264");

		// 记录原来的自动旋转设置，并开启自动旋转
		screenFlag = android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
		// The user's auto-rotate value is saved in screenFlag before being forced on; onPause
		// writes screenFlag back and onResume forces rotation on again.
		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);

		// curVolume keeps the music volume from creation time; it is restored when audio is turned
		// off and in onStop.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// With a "devno" extra a Device is built from the intent; otherwise the static device
		// given to setDevice is used.
		if (getIntent().getStringExtra("devno") != null) {
			device = new Device();
			device.setDevno(getIntent().getStringExtra("devno"));
			device.setUrl(getIntent().getStringExtra("url"));
			device.setName(getIntent().getStringExtra("devno"));
		}
		// The extras are rewritten from device so ConnectThread and findView read id, url and
		// title from one place; "isLocal" is written as false here, so the next read of it yields
		// false.
		getIntent().putExtra("isLocal", false);
		getIntent().putExtra("id", device.getDevno());
		getIntent().putExtra("url", device.getUrl());
		getIntent().putExtra("version", device.getVersion());
		getIntent().putExtra("name", device.getName());
		// Title has the form name（devno） with full-width brackets.
		getIntent().putExtra("title", device.getName() + "（" + device.getDevno() + "）");
		
		isLocal = getIntent().getBooleanExtra("isLocal", false);
		deviceID = getIntent().getStringExtra("id");
		// Arrives as a Serializable extra and may be absent; onClick checks it for null before
		// calling it.
		deviceSetListener = (OnDeviceSetClickListener) getIntent().getSerializableExtra("deviceSetListener");

		 appData = ((AppData)getApplication());		
		findView();

		System.out.println("=======================================PlayerActivity onCreate");

		startListener();
		
		// setChangeFull notifies this listener, so the activity's own landscape() and portrait()
		// run on each full-screen tap.
		onClickOrientationListener = this;

	}

	private void findView() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());

		tableLayout = (RelativeLayout) findViewById(R.id.tableLayout);
		titleName = (TextView) findViewById(R.id.titleName);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		topLayout = (RelativeLayout) findViewById(R.id.player_topLayout);

		videoFlagLayout = (RelativeLayout) findViewById(R.id.videoFlagLayout);

		videoBarLayout = (RelativeLayout) findViewById(R.id.videoBarLayout);
		fullCtrlLayout = (RelativeLayout) findViewById(R.id.rl_full_ctrl);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperPlay);

		// Inflated without a parent; changeFull adds it as flipper child 0, placed before the
		// video surface at child 1.
		progressBarView = (RelativeLayout) inflater
				.inflate(R.layout.progressbar_51see, null);

		btnSetting = (Button) findViewById(R.id.btnSetting);
		
		volume = (ImageView) findViewById(R.id.volume);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnAudio = (Button) findViewById(R.id.btnAudio);
		btnLevel = (Button) findViewById(R.id.btnLevel);
		btnFull = (Button) findViewById(R.id.btnFull);
		btnMinShots = (Button) findViewById(R.id.btnMinShots);
		btnMinRecord = (Button) findViewById(R.id.btnMinRecord);
		tvFlag = (TextView) findViewById(R.id.tvFlag);
		tvRate = (TextView) findViewById(R.id.tvRate);
		tvToask = (TextView) findViewById(R.id.tvToask);
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		setIconFont(btnBack, R.string.icon_bar_back);
		
		Button btnFullMenu = (Button) findViewById(R.id.btnFullMenu);
		btnFullMenu.setOnClickListener(this);
		setIconFont(btnFullMenu, R.string.icon_menu);
		

		setIconFont(btnSetting, R.string.icon_setting);
		// The play button shows the play glyph while the device is marked closed and the stop
		// glyph otherwise.
		setIconFont(btnPlay, device.isClosed() ? R.string.icon_bar_play : R.string.icon_bar_stop);
		setIconFont(btnAudio, R.string.icon_bar_voice);
		setIconFont(btnFull, R.string.icon_fullscreen);
		setIconFont(btnMinShots, R.string.icon_shots);
		setIconFont(btnMinRecord, R.string.icon_record);
		

		screenBean = LocUtil.getScreenPix(this);
		backLayout.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnAudio.setOnClickListener(this);
		btnLevel.setOnClickListener(this);
		btnFull.setOnClickListener(this);
		btnMinShots.setOnClickListener(this);
		btnMinRecord.setOnClickListener(this);
	
		// Alpha 180 of 255 leaves the control bar partly see-through over the video.
		videoBarLayout.getBackground().setAlpha(180);

		Bundle extras = getIntent().getExtras();
		String title = extras.getString("title");
		titleName.setText(title);

		// Builds the control panel into tableLayout and binds btnTalk, btnRecord and the others;
		// it needs tableLayout and btnAudio found above first.
		setCamScrollLayout();
	}

	@Override
	public void onStart() {
		// Calling onConfigurationChanged by hand makes each start lay out the video area for the
		// current orientation through changeFull.
		super.onStart();
		// detect the current orientation
		Configuration cf = this.getResources().getConfiguration();
		// call OnConfigurationChanged()
		onConfigurationChanged(cf);
	}

	/**
	 * Flips orientation on the full-screen button and locks it. Example: in portrait a tap
	 * requests landscape, sets mIsLand true and mClickLand false; the listener then returns early
	 * on portrait readings and, on the first landscape reading, clears mClick so normal sensor
	 * following resumes.
	 */
	private void setChangeFull() {
		mClick = true;
		if (!mIsLand) {
			if(onClickOrientationListener!=null){
				onClickOrientationListener.landscape();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mIsLand = true;
			mClickLand = false;
		} else {
			if(onClickOrientationListener!=null){
				onClickOrientationListener.portrait();
			} 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mIsLand = false;
			mClickPort = false;
		}
	}

	private final void startListener() {
		// Sensor readings between 31 and 229 or 311 and 329 degrees, and the unknown value -1,
		// change nothing.
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330)) {// portrait
					// After a tap into landscape, portrait readings are ignored until mClickLand
					// has been set back to true by a landscape reading.
					if (mClick) {
						if (mIsLand != true || mClickLand == true) {
							mClickPort = true;
							mClick = false;
							mIsLand = false;
						} else {
							return;
						}
					} else {
						// Without a pending tap the activity follows the sensor, requesting
						// portrait only when it is currently landscape.
						if (mIsLand) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mIsLand = false;
							mClick = false;
						}
					}
					// Reached on every portrait reading that was not ignored, so portrait() clears
					// screenFull even when nothing changed.
					if(onClickOrientationListener!=null){
						onClickOrientationListener.portrait();
					}
				} else if (((rotation >= 230) && (rotation <= 310))) {// landscape 230 310
					// Mirror of the portrait case; this branch notifies no listener.
					if (mClick) {
						if (mIsLand != false || mClickPort == true) {
							mClickLand = true;
							mClick = false;
							mIsLand = true;
						} else {
							return;
						}
					} else {
						if (!mIsLand) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mIsLand = true;
							mClick = false;
						}
					}  
				}
			}
		};
		// Stays enabled for the activity's lifetime and is disabled in onDestroy.
		orientationListener.enable();
	}
	
	private OnClickOrientationListener onClickOrientationListener;
	@Override
	public void landscape() {
	}

	@Override
	public void portrait() {
		// Clears the full-screen mark only; the layout itself is rebuilt by onConfigurationChanged
		// when the configuration changes.
		if (screenFull == true) {
			screenFull = false;
		}
	}
	
	/**
	 * Rebuilds the video area each time it runs: window flags, which bars show, the flipper's size
	 * and, unless the device is closed, a fresh MyVideoSurface. The drawing thread reads
	 * glSurfaceView on every frame, so it starts drawing on the new surface without restarting.
	 */
	private void changeFull(boolean isFull) {
		if (isFull) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Keep-screen-on is added in both modes so playback never lets the display sleep.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Old surface and progress view are dropped before the new ones are added at fixed indexes
		// 0 and 1.
		viewFlipper.removeAllViews();
		
		screenFull = isFull;
		if (isFull) {// 横屏
			btnFull.setTextSize(35f);
			setIconFont(btnFull, R.string.icon_nofull);
			topLayout.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			videoBarLayout.setVisibility(View.GONE);
			fullCtrlLayout.setVisibility(View.VISIBLE);
			btnMinShots.setVisibility(View.VISIBLE);
			btnMinRecord.setVisibility(View.VISIBLE);
		} else {
			btnFull.setTextSize(25f);
			setIconFont(btnFull, R.string.icon_fullscreen);
			topLayout.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.VISIBLE);
			videoBarLayout.setVisibility(View.VISIBLE);
			fullCtrlLayout.setVisibility(View.GONE);
			btnMinShots.setVisibility(View.GONE);
			btnMinRecord.setVisibility(View.GONE);
		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		w = dm.widthPixels;
		h = dm.heightPixels;
		// Example: a 1080×1920 portrait display outside full-screen gives w=1080, h=960. In
		// full-screen the lines below reset h and w to the whole display, so every video size ends
		// with the same values.
		if (isFull && nVideoWidth == 1280 && nVideoHeight == 720){
			;
		}
		else {
			h = h / 2;
		}
		if (isFull) {
			h = dm.heightPixels;
			w = dm.widthPixels;
		}
		
		System.out.println("===============changeFull::" + isFull + "::h=" + h + "::w=" + w);
		
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) viewFlipper
				.getLayoutParams();
		laParams.width = w;
		laParams.height = h;
		viewFlipper.setLayoutParams(laParams);

		if (!device.isClosed()) {
			glSurfaceView = new MyVideoSurface(this);
			// The new surface is told the area size so it can scale the video to it.
			glSurfaceView.resetRatio(w, h);
			viewFlipper.addView(progressBarView, 0);
			viewFlipper.addView(glSurfaceView, 1);

			// Until connected the flipper keeps showing child 0, the progress view; MSG_GET_IFRAME
			// switches to child 1 later.
			if (connected) {
				viewFlipper.setDisplayedChild(1);
			}
			
		}
	}

	// transfer orientation switch
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape means full-screen; every other orientation leaves it.
		super.onConfigurationChanged(newConfig);

		// 横屏时全屏，其余情况退出全屏
		changeFull(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Headset state is read on each resume; onSetAudio uses it to pick full or three-quarter
		// volume.
		isWiredHeadSetOn = audioManager.isWiredHeadsetOn();
		// Reuses the shared interaction streamer and asks it for device info, or creates and opens
		// a new one.
		getRfPack();

		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
		if (glSurfaceView != null)
			glSurfaceView.onResume();

		// Dialogs are rebuilt on each resume; dismissAlertDialogs in onPause relies on them
		// existing.
		initAlertDialogs();
		
		// A local device gets one connection; a remote one starts both connections at once and the
		// handler decides which is shown.
		if (isLocal) {
			ConnectThread connect = new ConnectThread("local");
			connect.start();
		} else {
			ConnectThread connect_51see = new ConnectThread("51see");
			connect_51see.start();
			ConnectThread connect_tutk = new ConnectThread("tutk");
			connect_tutk.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Playback is stopped before leaving, which also restores the saved volume.
		if (enableAudio) {
			onSetAudio(false);
		}

		// Talk is ended here: the streamer stops intercom, the microphone recorder is released and
		// the level polling stops; flag stays 1 so MSG_REBACK_AUDIO_SPEECH resumes talk after
		// reconnecting.
		if (flag == 1) {//对讲按钮被点击
			selectedIconFont(btnAudio, R.string.icon_mute, R.style.shapeButtonSelected);
			enableIntercom = false;
			if (mediaStreamer_51see != null) {//防止mediaStreamer还没初始化，已经执行了onPause()，导致mediaStreamer为null而报错
				mediaStreamer_51see.setInterCom(enableIntercom);
				mediaStreamer_51see.setOnIntercomListener(null);
			}

			if (aacRecord != null) {//结束aacRecord的录音功能
				aacRecord.stop();
				aacRecord = null;
			}

			mHandler.removeCallbacks(mPollTask);

        	android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
		}
		
		// Runs after the branch above, so the user's saved auto-rotate value is what remains.
		android.provider.Settings.System.putInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, screenFlag);

		if (glSurfaceView != null) {
			glSurfaceView.onPause();
		}
		
		// Clearing this keeps the next key-frame message from starting a new recording through
		// performClick.
		isRecording = false;

		dismissAlertDialogs();
	}

	@Override
	protected void onStop() {
		// stopThread has already run when forceExitThread is true, so it is not repeated.
		if (!forceExitThread){
			stopThread();
		}
		if (mediaStreamer_tutk != null) {
			mediaStreamer_tutk.close();
		}
		if (mediaStreamer_51see != null) {
			mediaStreamer_51see.close();
			mediaStreamer_51see = null;
		}
		// Streamer and frame references are dropped; ConnectThread creates new ones on the next
		// resume.
		mediaStreamer = null;
		frames = null;
		frames_51see = null;
		System.gc();
		// Puts back the music volume captured in onCreate.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
		super.onStop();
	}

	private void getRfPack() {
		// Either asks the existing shared streamer for device info or creates one.
		devInfoMediaStream = appData.getRemoteInteractionStreamer();
		if (devInfoMediaStream == null) {
			createRemoteOperation();
		} else {
			devInfoMediaStream.getRFDeviceInfo();
		}
	}

	private void createRemoteOperation() {// 通过MediaStreamFactory创建一个inf
		// Login parameters are a fixed user name and password plus the device id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserName", "admin");
		params.put("Password", "admin");
		params.put("Id", deviceID);
		String url = device.getUrl();
		if (isLocal) {
			devInfoMediaStream = new RemoteInteractionStreamer(url, params);
		} else {
			devInfoMediaStream = MediaStreamFactory
					.createRemoteInteractionMediaStreamer(url, params);
		}
		// A successful streamer is stored in AppData for other screens and opened; a null from the
		// factory clears the shared slot.
		if (devInfoMediaStream != null) {
			appData.setRemoteInteractionStreamer(devInfoMediaStream);
			devInfoMediaStream.open();
			devInfoMediaStream.setDevId(deviceID);
		} else {
			appData.setRemoteInteractionStreamer(null);			
		}
	}

	/**
	 * Reads a zero-terminated byte string: stops at the first 0 byte or the end. Example:
	 * {65,66,0,67} gives "AB"; an array with no 0 is taken whole. Decoding uses the platform
	 * default charset.
	 */
	protected String byteToString(byte[] src) {
		int len;
		for (len = 0; len < src.length; ++len) {
			if (src[len] == 0) {
				break;
			}
		}
		return new String(src, 0, len);
	}

	// create an index image view
	public void addIndexImg() {
		ImageView indexImg = new ImageView(getApplicationContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.index_bar_width),
				(int) getResources().getDimension(R.dimen.index_bar_width));
		lp.setMargins(2, 2, 2, 2);
		indexImg.setLayoutParams(lp);
		indexImg.setImageResource(R.drawable.unselect_img);
	}

	// 音量按键处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys move the music volume three steps, clamped to 0..max. Example: max 15 and
		// current 14 gives 17, clamped to 15. These locals shadow the fields, so the saved
		// curVolume is left untouched, and the event is still passed to super.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int disValue = 3;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			curVolume += disValue;
			if (curVolume >= maxVolume) {
				curVolume = maxVolume;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume,
					0);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			curVolume -= disValue;
			if (curVolume < 0) {
				curVolume = 0;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume,
					0);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void stopThread() {//退出监视，重置
		// Signals every frame loop to end, resets the record UI through MSG_STOP_RECORD and stops
		// the microphone recorder before touching threads.
		forceExitThread = true;
		this.mHandler.sendEmptyMessage(MSG_STOP_RECORD);
		if (aacRecord != null) {
			aacRecord.stop();
			aacRecord = null;
		}
		if (recState != RecState.STOP) {
			recState = RecState.STOP;
		}

		try {
			if (getIFrameThread != null) {
				// The key-frame thread is only interrupted; it ends on its own when it sees
				// forceExitThread.
				getIFrameThread.interrupt();
			}
			if (drawSurfaceThread != null) {
				drawSurfaceThread.interrupt();
				// join waits for the drawing loop to notice forceExitThread and return, which
				// includes writing its last-frame snapshot file.
				drawSurfaceThread.join();
			}

			getIFrameThread = null;
			drawSurfaceThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared so later surface rebuilds keep the progress view in front until a new key frame
		// arrives.
		connected = false;
	}

	/**
	 * 创建视频文件后通知系统刷新
	 * 
	 * @param file
	 */
	public void fileScan(File file) {
		// Resets the record button UI, then asks the media scanner to index the finished file so
		// other apps list it; the drawing thread calls it when a recording ends.
		try {
			this.mHandler.sendEmptyMessage(MSG_STOP_RECORD);
			Uri data = Uri.parse("file://" + file.getAbsolutePath());
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes handled in handleMessage; OnMediaDataException sends 0 for other events, which falls
	 * to the default branch.
	 */
	private static final int MSG_TIME_OUT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_GET_IFRAME = 3;
	private static final int MSG_SNAP_OK = 4;
	private static final int MSG_NONE_NETWORK = 5;
	private static final int MSG_INVALID_IP = 7;
	private static final int MSG_INIT_FAIL = 8;
	private static final int MSG_STOP_RECORD = 9;
	private static final int MSG_START_INTERCOMM = 10;
	private static final int MSG_INTERCOMM_REQ_FAIL = 11;
	private static final int MSG_ALARM_STATE_CHANGED = 12;
	private static final int MSG_AVQ_CHANGED = 13;
	private static final int MSG_TUTK_FAIL = 14;
	private static final int MSG_GET_IFRAME_TUTK = 15;
	private static final int MSG_RECORDING = 16;
	private static final int MSG_SET_AUDIO_OPEN = 27;
	private static final int MSG_SET_AUDIO_RESTART = 28;
	private static final int MSG_REBACK_AUDIO_SPEECH = 29;	
	private static final int MSG_RESET_CANCEL = 60;
	private static final int MSG_RESET_START = 61;

	/**
	 * Turns stream events into handler messages so the reaction runs on the main thread. A timeout
	 * on a TutkMediaStreamer becomes MSG_TUTK_FAIL, which may fall back to 51see; other timeouts
	 * and disconnects trigger a reconnect.
	 */
	public void OnMediaDataException(final MediaEvent event) {
		Message msg = new Message();
		switch (event) {
		case CONN_TIME_OUT:
			if (mediaStreamer instanceof TutkMediaStreamer) {
				msg.what = MSG_TUTK_FAIL;
			} else {
				msg.what = MSG_TIME_OUT;
			}
			break;
		case CONN_DISCONNECT:
			msg.what = MSG_DISCONNECT;
			break;
		default:
			msg.what = 0;
			break;
		}
		mHandler.sendMessage(msg);
	}

	private void startAudio() {
		// Playback runs in playAudio on its own thread; stopAudio interrupts it and closes the
		// pipe it reads.
		audioThread = new Thread(playAudio);
		audioThread.start();
	}

	private void stopAudio() {

		// Order matters: the thread is interrupted and the streamer's audio side closed before the
		// pipe and player are shut.
		if (audioThread != null)
			audioThread.interrupt();
		mediaStreamer.closeAudioStream();
		try {
			if (audioInputStream != null)
				audioInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (multiPlayer != null)
		{
			multiPlayer.stop();
			multiPlayer = null;
		}
	}

	private Thread audioThread;
	private int curVolume;
	private int maxVolume;
	/**
	 * Reading end of the pipe joined to the streamer's audio output in playAudio.
	 */
	private PipedInputStream audioInputStream;	
	public int screenFlag;	//记录原来的自动旋转设置

	private MultiPlayer multiPlayer;
	private Runnable playAudio = new Runnable() {

		@Override
		public void run() {

			// A new player with no callback is made for each start; stopAudio stops and drops it.
			multiPlayer = new MultiPlayer(null, 300, 150);

			try {
				// The streamer's audio stream must be created before the pipe can be connected to
				// it; any failure is printed and playback stays silent.
				mediaStreamer.createAudioStream();
				audioInputStream = new PipedInputStream(
						mediaStreamer.getAudioStream());
				multiPlayer.play(audioInputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns a new file at <external storage>/<app name>/<szPath>/<szFileName>, creating
	 * directories as needed, or null when storage is not mounted or creation throws. An existing
	 * file is kept and later overwritten. It also sets snap as a side effect.
	 */
	private File openSnapFile(String szPath, String szFileName) {
		File retFile = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File SDFile = android.os.Environment.getExternalStorageDirectory();
				String s = SDFile.getAbsolutePath() + File.separator
						+ getString(R.string.app_name) + File.separator
						+ szPath;
				File myFile = new File(s);
				if (!myFile.exists()) {
					myFile.mkdirs();
				}
				retFile = new File(myFile, szFileName);
				retFile.createNewFile();
				snap = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retFile;
	}

	static final int LEFT_START_LINE = 5;
	/**
	 * Microphone level meter refresh period in milliseconds.
	 */
	private static final int POLL_INTERVAL = 300;

	private Runnable mPollTask = new Runnable() {
		// Reposts itself every 300 ms until onSetInterComAction(false) or onPause removes it,
		// refreshing the meter only while aacRecord exists.
		public void run() {
			if (aacRecord != null) {
				double amp = aacRecord.getAmplitude();
				updateDisplay(amp);
			}
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Maps the amplitude, truncated to int, onto seven icons: below 200 level 1, then 200, 600,
	 * 1200, 2400, 10000 and 28000 as lower bounds of levels 2 to 7. Example: 1500 shows voice4;
	 * negative values show voice1.
	 */
	private void updateDisplay(double signalEMA) {

		if (volume != null)
		{
			int nVolume = (int) signalEMA;
			if (nVolume < 200) {
				volume.setImageResource(R.drawable.voice1);
			} else if ((nVolume >= 200) && (nVolume < 600)) {
				volume.setImageResource(R.drawable.voice2);
			} else if ((nVolume >= 600) && (nVolume < 1200)) {
				volume.setImageResource(R.drawable.voice3);
			} else if ((nVolume >= 1200) && (nVolume < 2400)) {
				volume.setImageResource(R.drawable.voice4);
			} else if ((nVolume >= 2400) && (nVolume < 10000)) {
				volume.setImageResource(R.drawable.voice5);
			} else if ((nVolume >= 10000) && (nVolume < 28000)) {
				volume.setImageResource(R.drawable.voice6);
			} else if (nVolume >= 28000) {
				volume.setImageResource(R.drawable.voice7);
			}
		}
		
	}

	/**
	 * Turning talk on silences local playback and sets enableAudio false, which makes the audio
	 * button ignore taps, shows the meter and switches auto-rotate off; turning it off reverses
	 * each step and restores playback to the user's isOpenAudio choice. Talk always goes through
	 * mediaStreamer_51see, even while tutk is displayed.
	 */
	private void onSetInterComAction(boolean bOn) {//设置对讲音频
		if (bOn) {
			flag = 1;
			selectedIconFont(btnTalk, R.string.icon_notalk, R.style.shapeButtonSelected);
			if(mediaStreamer_51see != null){
				Log.i("TestAAC", TAG + "：AACRecord初始化");
				// The listener is attached before intercom is enabled and detached after it is
				// disabled, so it is in place for the whole talk period.
				mediaStreamer_51see.setOnIntercomListener(mOnIntercomListener);
			}
			enableIntercom = true;
			if (mediaStreamer_51see != null) {
				mediaStreamer_51see.setInterCom(enableIntercom);
			}
			onSetAudio(false);
			enableAudio = false;
			volume.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
		} else {
			flag = 2;
			selectedIconFont(btnTalk, R.string.icon_talk, R.style.shapeButton);
			enableIntercom = false;
			if (mediaStreamer_51see != null) {
				mediaStreamer_51see.setInterCom(enableIntercom);
				mediaStreamer_51see.setOnIntercomListener(null);
			}
			if (aacRecord != null) {//结束aacRecord的录音功能
				aacRecord.stop();
				aacRecord = null;
			}
			volume.setVisibility(View.INVISIBLE);
			// Playback returns to whatever the user had chosen before talking.
			onSetAudio(isOpenAudio);
			enableAudio = true;
			mHandler.removeCallbacks(mPollTask);
			android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
		}
	}

	/**
	 * False while talk is on; read by the audio button, onSetAudio callers and
	 * MSG_REBACK_AUDIO_SPEECH.
	 */
	private volatile boolean enableAudio = true;
	private boolean enableIntercom;
	/**
	 * Remembered across reconnects: the key-frame handlers click the record button again when it
	 * is true, starting a new file.
	 */
	private boolean isRecording;

	public void onSetAudio(boolean bAudio) {//设置本地音频
		// Tells the streamer whether to deliver audio, then starts or stops local playback.
		if (mediaStreamer != null)//防止还没连上就离开界面时mediaStreamer为null而报错
			mediaStreamer.setAudio(bAudio);
		if (bAudio) {
			startAudio();
			// Example: with a maximum of 15 the volume goes to 15 without a headset and to 45/4 =
			// 11 with one.
			if (!isWiredHeadSetOn) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume, 0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume * 3 / 4, 0);
			}

			setIconFont(btnAudio, R.string.icon_bar_mute);
		} else {

			stopAudio();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume,
					0);

			setIconFont(btnAudio, R.string.icon_bar_voice);
		}
	}

	private boolean isWiredHeadSetOn;

	//调节云台、按钮控制及更改
	@Override
	public void onClick(final View v) {
		final int vid = v.getId();
		// Each tap alternates between flipH and flipV, using device.isFlip() as the toggle and
		// inverting it afterwards.
		if (vid == R.id.btnFlip) {
			if (!device.isFlip()) {
				mediaStreamer.flipH();
				selectedIconFont(btnFlip, R.string.icon_flip, R.style.shapeButton);
			} else {
				mediaStreamer.flipV();
				selectedIconFont(btnFlip, R.string.icon_flip, R.style.shapeButtonSelected);
			}
			device.setFlip(!device.isFlip());
		} 
		else if (vid == R.id.btnAlarm) {
			// Toggles the alarm field between 0 and 1 and pushes it to the device, then redraws
			// the button from the field.
			if (mediaStreamer.m_bAlarmEnable == 0) {
				mediaStreamer.m_bAlarmEnable = 1;
			} else {
				mediaStreamer.m_bAlarmEnable = 0;
			}
			mediaStreamer.setAlarmEnable();
			RefreshAlarmEnableState();
		} 
		else if (vid == R.id.btnLevel) {
			// Definition cycles 1 → 5 → 3 → 1; any other value is sent unchanged.
			if (mediaStreamer.m_nDefinitionCurrent == 3) {
				mediaStreamer.m_nDefinitionCurrent = 1;
			} else if (mediaStreamer.m_nDefinitionCurrent == 5) {
				mediaStreamer.m_nDefinitionCurrent = 3;
			} else if (mediaStreamer.m_nDefinitionCurrent == 1) {
				mediaStreamer.m_nDefinitionCurrent = 5;
			}
			mediaStreamer.setDefinition();
			RefreshAVQState();
		} 
		else if (vid == R.id.btnShots || vid == R.id.btnMinShots) {
			// A shot needs a running drawing thread. An empty JPEG named by format2445 time is
			// created and snap set; the drawing thread fills it with the next picture and posts
			// MSG_SNAP_OK.
			if (drawSurfaceThread != null && drawSurfaceThread.isAlive()) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					try {
						String imagePath = AppData.getWokringPath() + "image" ;
						Time mTime = new Time();
						mTime.setToNow();
						String filename = mTime.format2445() + ".jpg";
						File myFile = new File(imagePath);
						if (!myFile.exists()) {
							myFile.mkdirs();
						}
						imageFile = new File(myFile, filename);
						imageFile.createNewFile();
						snap = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

		else if (vid == R.id.btnRecord || vid == R.id.btnMinRecord) {
			// Stopping only sets recState; the drawing thread sees STOP with preState START,
			// finalizes the MP4, scans it and resets the button through MSG_STOP_RECORD.
			if (recState != RecState.STOP) {
				recState = RecState.STOP;
				toast.ToastShow(getApplicationContext(), "保存录像成功!", 1000);
				isRecording = false;
			} else {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					String videoPath = AppData.getWokringPath() + "video";
					Time mTime = new Time();
					mTime.setToNow();
					// Only the month is zero-padded; day, hour, minute and second are appended as
					// plain numbers, so names vary in length.
					int month = mTime.month + 1;
					String monthStr = month >= 10 ? "" + month : "0" + month ;
					String filename = mTime.year + monthStr + mTime.monthDay
							+ mTime.hour + mTime.minute + mTime.second + ".mp4";
					File myFile = new File(videoPath);
					if (!myFile.exists()) {
						myFile.mkdirs();
					}
					videoFile = new File(myFile, filename);
					try {
						videoFile.createNewFile();
						if (recorder != null) {
							recorder = null;
						}
						// Each recording gets a new recorder using the shared decoder and the
						// stream's fps; startRecording must return 0, otherwise the recorder is
						// dropped and the state stays STOP. The drawing thread writes nothing
						// until a key frame arrives.
						recorder = new H264toMP4(videoFile.getAbsolutePath(),videoDecoder);
						recorder.setFps(fps);
						int rc = recorder.startRecording();
						if (rc == 0){
							recState = RecState.START;
							isRecording = true;
							selectedIconFont(btnRecord, R.string.icon_stop_record, R.style.shapeButtonSelected);
							tvFlag.setVisibility(View.VISIBLE);
							setIconFont(btnMinRecord, R.string.icon_stop_record);
							
							// Drives the on-screen mm:ss counter through MSG_RECORDING once per
							// second.
							startRecordTimer();
						}else{
							recorder = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		else if (vid == R.id.btnAudio) {
			// Ignored while talk is on, when enableAudio is false.
			if (enableAudio) {
				isOpenAudio = !isOpenAudio;
				onSetAudio(isOpenAudio);
			}
		} 
		else if (vid == R.id.btnTalk) {//对讲本地音频开关
			if(isSpeechClick){
			}
			else{
				// The recorder's sample rate is set before talk starts: ids beginning with "c8"
				// use 16000 Hz, all others 8000 Hz.
				if (deviceID.substring(0, 2).equals("c8")) {
					AACRecord.RECORDER_SAMPLERATE = 16000;
				} else {
					AACRecord.RECORDER_SAMPLERATE = 8000;
				}
				if (flag == 1) {//关闭对讲
					onSetInterComAction(false);
				} else {//开启对讲
					onSetInterComAction(true);
				}
				// 2秒内忽略重复点击
				isSpeechClick = true;
				// A new Timer thread clears isSpeechClick 2000 ms after each accepted click.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {  
					public void run() {  
						isSpeechClick = false;
					}  
				}, 2000);  
			}
		}
		else if (vid == R.id.btnBack) {
			finish();
		}

		else if (vid == R.id.btnRemoteCtrl) {
			// Swaps between the main control panel and the remote-control pad; btnHome swaps back.
			mainL.setVisibility(View.GONE);
			rlRCtrl.setVisibility(View.VISIBLE);
		}
		else if (vid == R.id.btnHome) {
			rlRCtrl.setVisibility(View.GONE);
			mainL.setVisibility(View.VISIBLE);
		}
		else if (vid == R.id.btnUp) {
			// Pan, tilt and scan commands all go to whichever streamer is currently displayed.
			mediaStreamer.rollUp();
		}
		else if (vid == R.id.btnDown) {
			mediaStreamer.rollDown();
		}
		else if (vid == R.id.btnLeft) {
			mediaStreamer.turnLeft();
		}
		else if (vid == R.id.btnRight) {
			mediaStreamer.turnRight();
		}
		else if (vid == R.id.btnScanH) {
			mediaStreamer.scanH();
		}
		else if (vid == R.id.btnScanV) {
			mediaStreamer.scanV();
		}

		else if (vid == R.id.btnFull) {

			setChangeFull();

		}
		else if (vid == R.id.btnHistory) {
			sdcardRecord();
		}
		else if (vid == R.id.btnFullMenu) {
			if(videoBarLayout.getVisibility() == View.VISIBLE)
				videoBarLayout.setVisibility(View.GONE);
			else
				videoBarLayout.setVisibility(View.VISIBLE);
		}
		else if (vid == R.id.btnPlay) {
			// Closing removes the video views and disables the controls; reopening rebuilds them
			// through changeFull in the current mode.
			device.setClosed(!device.isClosed());
			if (device.isClosed()) {
				viewFlipper.removeAllViews();
				setButtons(false);
				setIconFont(btnPlay, R.string.icon_bar_play);
			} else {
				changeFull(screenFull);
				setButtons(connected);
				setIconFont(btnPlay, R.string.icon_bar_stop);
			}
		}
		else if (vid == R.id.btnSetting) {
			if (deviceSetListener != null) {
				deviceSetListener.onDeviceSetClick(PlayerActivity.this, device);
			}
		}
		else if (vid == R.id.btnReset) {
			mediaStreamer.restPtz();
		}
	}

	private void sdcardRecord() {
		Intent intent = new Intent();
		// Ids beginning with "d" open SDRecordNVRActivity; all others open SDRecordFolderActivity
		// with isNVR false.
		if (deviceID.substring(0, 1).equals("d")) {
			intent.setClass(PlayerActivity.this, SDRecordNVRActivity.class);
		} else{
			intent.putExtra("isNVR", false);
			intent.setClass(PlayerActivity.this, SDRecordFolderActivity.class);	
		}
		intent.putExtra("isLocal", isLocal);
		intent.putExtra("id", deviceID);
		intent.putExtra("url", device.getUrl());
		startActivity(intent);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {// 手指在滑动屏幕后的操作
		float moldX = e1.getX();
		float deltaY = e1.getY() - e2.getY();
		float deltaX = e1.getX() - e2.getX();
		// Swipes in the left fifth of the screen focus, elsewhere they steer. Example on a
		// 1080-wide screen (limit 216): starting at x=100 and moving 120 px down gives
		// deltaY=-120, so focusOut; starting mid-screen and moving 80 px left gives deltaX=80, so
		// turnRight. The dominant axis decides, and moves of 50 px or less do nothing.
		if (moldX < screenBean.getsWidth() / 5.0) {// 在屏幕左侧1/5范围内上下滑动，为聚焦
			if (mediaStreamer == null) return false;
			if (Math.abs(deltaY) > Math.abs(deltaX)) {// 上下滑动
				if (e1.getY() - e2.getY() < -50) {
					mediaStreamer.focusOut();

				} else if (e1.getY() - e2.getY() > 50) {
					mediaStreamer.focusIn();
				}
			}
		} else {// 否则上下左右控制摄像机
			if (mediaStreamer == null) return false;
			if (Math.abs(deltaY) > Math.abs(deltaX)) {
				if (e1.getY() - e2.getY() < -50) {
					mediaStreamer.rollUp();
				} else if (e1.getY() - e2.getY() > 50) {
					mediaStreamer.rollDown();
				}
			} else {
				if (e1.getX() - e2.getX() > 50) {
					mediaStreamer.turnRight();
				} else if (e1.getX() - e2.getX() < -50) {
					mediaStreamer.turnLeft();
				}
			}
		}
		// Returns true even when the swipe was too short to send a command.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {//停止云台左右转动
		boolean ret = false;
		int[] location = new int[2];
		// A tap stops scanning only when it lies strictly inside the surface's on-screen
		// rectangle.
		glSurfaceView.getLocationOnScreen(location);

		if(e.getX() > location[0] && e.getX() < location[0] + glSurfaceView.getWidth()
			&& e.getY() > location[1] && e.getY() < location[1] + glSurfaceView.getHeight())
		{
		mediaStreamer.scanStop();
		ret = true;
		}
		return ret;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		// A pinch sends one zoom command: the finger gap is stored when the second finger lands
		// and compared when one lifts. Example: 200 px apart at landing and 320 px at lifting
		// gives zoomIn. Every event is then passed on to the gesture detector.
		switch(event.getActionMasked())
		{

		case MotionEvent.ACTION_POINTER_DOWN:
			{
				if(event.getPointerCount() == 2)
				{
					lastFingerDis = distanceBetweenFingers(event);
				}
			}
		    break;
		case MotionEvent.ACTION_POINTER_UP:
		{
			// On ACTION_POINTER_UP the count still includes the lifting finger, so 2 means the
			// second of two fingers is leaving.
			if(event.getPointerCount() == 2)
			{
				double nNewLast = distanceBetweenFingers(event);
				if(lastFingerDis != 0)
				{
					if(nNewLast > lastFingerDis)
					{
						mediaStreamer.zoomIn();
					}
					else
					{
						mediaStreamer.zoomOut();
					}

					// Reset to 0 so a further lift cannot send a second command for the same
					// pinch.
					lastFingerDis = 0;
				}
			}
		}
		break;
		default:
			break;
		}

		return gestureDetector.onTouchEvent(event);
	}
	
	private double lastFingerDis = -1.0;

	private double distanceBetweenFingers(MotionEvent event) {
		// Straight-line gap between the first two pointers. Example: 300 px across and 400 px down
		// gives 500.
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	public boolean onDoubleTap(MotionEvent e) {//双击，缩放
		boolean ret = false;

		// A scale of 0 is rejected so the division below cannot be by zero.
		float scale = glSurfaceView.getZoomedScale();
		if(scale != 0 && e.getX() > glSurfaceView.getLeft() && e.getX() < glSurfaceView.getRight()
			&& e.getY() > glSurfaceView.getTop() && e.getY() < glSurfaceView.getBottom())
		{
			// Converts the tap into video coordinates. Example: a tap at (500, 300) on a surface
			// at left 0, top 100 with scale 1.5 gives (333, 133).
			int x = (int)((e.getX() - glSurfaceView.getLeft()) / scale);
			int y = (int)((e.getY() - glSurfaceView.getTop()) / scale);

			mediaStreamer.zoomInPosition(x,y);
			
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	// 视频的颜色格式转换，将RGB24转换为ARGB8888
	public Bitmap RGB24ToARGB(byte[] out, int[] resolution) {
		// Packs three bytes per pixel into opaque ARGB ints, masking away Java's byte sign
		// extension. Example: bytes (-1, 0, -128) give 0xFFFF0080. The whole buffer is converted
		// and createBitmap uses the first width×height entries; out of memory returns null.
		try {
			int len = out.length;
			int buff[] = new int[len / 3];
			int j = 0;
			for (int i = 0; i < len; i = i + 3) {
				int red = out[i];
				int green = out[i + 1];
				int blue = out[i + 2];
				buff[j] = 0xff000000 | ((red << 16) & 0xff0000)
						| ((green << 8) & 0xff00) | (blue & 0xff);
				j++;
			}
			Bitmap bitmap = Bitmap.createBitmap(buff, resolution[0],
					resolution[1], Config.ARGB_8888);
			buff = null;
			return bitmap;
		} catch (OutOfMemoryError oom) {
			Log.i(TAG, "Bitmap.createBitmap:" + oom);
			return null;
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100. A null file reaches FileOutputStream as a
	 * NullPointerException, which is caught and printed.
	 */
	private void saveSnapFile(Bitmap bmp, boolean auto, File image) {
		snap = false;
		try (FileOutputStream outputStream = new FileOutputStream(image)) {
			bmp.compress(CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raw-buffer variant: wraps width×height×3 bytes into a bitmap and posts MSG_SNAP_OK itself
	 * when auto is false.
	 */
	private void saveSnapFile(byte[] out, int[] resolution, boolean auto, File image) {
		
		snap = false;
		try (FileOutputStream outputStream = new FileOutputStream(image)) {
			ByteBuffer buffer = ByteBuffer.wrap(out, 0, resolution[0] * resolution[1] * 3);
			Bitmap bmp = Bitmap.createBitmap(resolution[0], resolution[1], Config.RGB_565);	
			bmp.copyPixelsFromBuffer(buffer);
			bmp.compress(CompressFormat.JPEG, 100, outputStream);
			if (auto == false) {
				mHandler.sendEmptyMessage(MSG_SNAP_OK);
			}
			outputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The decoder is released here, after onStop has already joined the drawing thread that
		// uses it.
		videoDecoder.uninitDecoder();
		videoDecoder.uninitGlobal();
		if (drawSurfaceRunnable != null) {
			drawSurfaceRunnable = null;
		}
		if (glSurfaceView != null) {
			glSurfaceView = null;
		}
		if (getIFrameRunnable != null) {
			getIFrameRunnable = null;
		}
		if (getIFrameRunnable_tutk != null) {
			getIFrameRunnable_tutk = null;
		}
		if (recorder != null) {
			recorder = null;
		}
		if (devInfoMediaStream != null) {
			devInfoMediaStream.close();
			devInfoMediaStream = null;
		}
		// The shared interaction streamer is cleared so the next screen creates its own.
		appData.setRemoteInteractionStreamer(null);
		orientationListener.disable();
		super.onDestroy();
	}

	class DrawSurfaceRunnable implements Runnable {
		/**
		 * True once the current recording has written its first key frame; until then frames are
		 * skipped so the MP4 starts with a key frame.
		 */
		boolean recGetIFrame = false;

		// 等下一帧；TUTK接管后51see的视频已关，故分段等待并每次重取当前的视频流
		private VideoFrame nextFrame() {
			// Returns null only once forceExitThread is set; otherwise it keeps waiting in 200 ms
			// polls.
			VideoFrame frame = null;
			while (frame == null && !forceExitThread) {
				frame = mediaStreamer.getOneVideoFrame(200);
			}
			return frame;
		}

		@Override
		public void run() {
			int[] resolution = new int[2];
			byte[] out;

			try {
				// 3110400 × 2 = 6,220,800 bytes, exactly one 1920×1080 picture at three bytes per
				// pixel. Without that memory the activity finishes.
				out = new byte[3110400 * 2];
			} catch (OutOfMemoryError oom) {
				Log.i(TAG, "--" + oom);
				finish();
				return;
			}

			long startTime;
			long endTime;
			long waitTime;
			VideoFrame[] shown = null;

			while (!forceExitThread) {
				// 每轮取一次当前的帧数组；换成另一路的数组时，从它0号位的关键帧开始
				VideoFrame[] frames = PlayerActivity.this.frames;
				// Once a new array is adopted, slot 0 holds the key frame that its key-frame
				// thread waited for.
				if (frames != shown) {
					shown = frames;
					iFrameIndex = 0;
				}
				startTime = System.currentTimeMillis();
				// Recording uses the compressed current frame before it is decoded.
				if (recState == RecState.START) {
					if (recGetIFrame == true) {
						recorder.recordVideo(frames[iFrameIndex].getFrameData());
					} else if (frames[iFrameIndex].isKeyFrame()) {
						recGetIFrame = true;
						preState = RecState.START;
						recorder.recordVideo(frames[iFrameIndex].getFrameData());
					}
				} else if (recState == RecState.PAUSE) {
				} else if (recState == RecState.STOP) {
					if (preState != RecState.STOP) {
						preState = RecState.STOP;
						recGetIFrame = false;
						recorder.stopRecording();
						fileScan(videoFile);
					}
				}

				try {
					// When decoding yields 0 bytes the next frame is fetched and may become
					// current; the draw below still runs with the buffer's existing contents.
					int nsize = videoDecoder.decoderNal(frames[iFrameIndex].getFrameData(),out, resolution);
					if (nsize == 0) {
						try {
							// The other slot is (iFrameIndex + 1) % 2. The fetched frame becomes
							// current only if its timestamp is later. Example: current 1000, new
							// 1040 flips the index from 0 to 1.
							frames[(iFrameIndex + 1) % 2] = nextFrame();
							if (frames != null
									&& frames[(iFrameIndex + 1) % 2] != null
									&& frames[(iFrameIndex + 1) % 2]
											.getTimeStamp() > frames[iFrameIndex]
											.getTimeStamp()) {
								iFrameIndex = (iFrameIndex + 1) % 2;
							} 
							else if (forceExitThread) {
								break;
							}
						} catch(NullPointerException e) {

							break;
						}
					}

					// Saved for changeFull's 1280×720 check.
					nVideoWidth = resolution[0];
					nVideoHeight = resolution[1];

					try {
						// Reads the glSurfaceView field each frame, so a surface rebuilt by
						// changeFull is used at once; out of memory or a null surface finishes the
						// activity.
						glSurfaceView.update(out, resolution[0], resolution[1]);
					} catch (OutOfMemoryError oom) {
						Log.i(TAG, "--glSurfaceView.update:" + oom);
						finish();
					}
					catch (NullPointerException e) {
						Log.i(TAG, "--glSurfaceView.update:" + e);
						finish();
					}

					// The snapshot uses the picture just drawn; MSG_SNAP_OK is posted even if the
					// bitmap could not be made.
					if (snap == true) {
						snap = false;
						try {
							Bitmap bmp = RGB24ToARGB(out, resolution);
							if (bmp != null) {
								saveSnapFile(bmp, true, imageFile);
								imageFile = null;
								bmp.recycle();
							}

							mHandler.sendEmptyMessage(MSG_SNAP_OK);
						
						} catch (Exception e) {
						}
					}

					try {
						frames[(iFrameIndex + 1) % 2] = nextFrame();
						if (frames != null
								&& frames[(iFrameIndex + 1) % 2] != null
								&& frames[(iFrameIndex + 1) % 2].getTimeStamp() > frames[iFrameIndex]
										.getTimeStamp()) {
							iFrameIndex = (iFrameIndex + 1) % 2;
						} else if (forceExitThread) {
							break;
						} 
					} catch(NullPointerException e) {
						e.printStackTrace();
						break;
					}

					endTime = System.currentTimeMillis();
					// Pacing: the wait is the timestamp gap between the frame about to show and
					// the one just shown, minus this iteration's time, minus an 8 ms margin.
					// Example: timestamps 1040 and 1000 with 12 ms spent give 28, then 20 ms of
					// sleep. Gaps giving 8 or less, or 1000 or more after the margin, skip
					// sleeping.
					if (null != frames[0] && null != frames[1]) {
						waitTime = frames[iFrameIndex].getTimeStamp() 
								- frames[(iFrameIndex + 1) % 2].getTimeStamp() 
								- (endTime - startTime);

						if(waitTime > 8) {
							waitTime -= 8;

							if (waitTime < 1000) {
								try {

									// An interrupt from stopThread ends the sleep early; the loop
									// then sees forceExitThread and exits.
									Thread.sleep(waitTime);								
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (NullPointerException e) {
					// A NullPointerException, such as from a cleared frames array, ends the
					// thread, finalizing any recording in progress first.
					e.printStackTrace();

					if (preState != RecState.STOP) {
						preState = RecState.STOP;
						recGetIFrame = false;
						recorder.stopRecording();
						fileScan(videoFile);
					}
					return;
				}
			}

			// After a normal exit the last decoded picture is saved as snapshot/<deviceID>.jpg,
			// overwriting the previous one; nothing is saved if no picture was ever decoded.
			if (resolution[0] > 0 && resolution[1] > 0) {
				//保存快照
				try {
					File snapFile = openSnapFile("snapshot", deviceID + ".jpg");
					Bitmap bitMap_ARGB = RGB24ToARGB(out, resolution);
					if (bitMap_ARGB != null) {
						saveSnapFile(bitMap_ARGB,true,snapFile);
						bitMap_ARGB.recycle();
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Holds the activity weakly so pending messages do not keep it alive, and forwards each
	 * message to handleMessage on the looper it was created on.
	 */
	static class MyHandler extends Handler {
	    WeakReference<PlayerActivity> mActivity;

	    MyHandler(PlayerActivity activity) {
	        mActivity = new WeakReference<PlayerActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	PlayerActivity playerActivity = mActivity.get();
	    	playerActivity.handleMessage(msg);
	    } 
	}
	
	private void handleMessage(Message msg) {
	    switch (msg.what) {
		case MSG_SNAP_OK:
			toast.ToastShow(getApplicationContext(), "保存图片成功!", 1000);
			break;
		// Timeouts and disconnects show the hint text and reconnect; once connCount passes 2 (the
		// fourth such message with no ConnectThread resetting it) the activity finishes.
		case MSG_TIME_OUT:
		case MSG_DISCONNECT:
			if (connCount++ > 2){
				finish();
			} else {
				tvToask.setVisibility(View.VISIBLE);
			}
			
			// Reconnects only while 51see was not switched off for tutk: closes the current
			// streamer, stops all threads, starts a fresh 51see connection and refreshes device
			// info. Talk in progress loses its microphone recorder; the new ConnectThread's
			// MSG_REBACK_AUDIO_SPEECH restarts it because flag stays 1.
			if (connect_status_51see <= 2){
				recState = RecState.STOP;
				if (mediaStreamer != null) {
					mediaStreamer.close();
				}
				connect_status_51see = 0;
				stopThread();
				ConnectThread connect_51see = new ConnectThread("51see");
				connect_51see.start();
				getRfPack();
				if (flag == 1){//对讲中断后
					
					if (aacRecord != null) {
						aacRecord.stop();
						aacRecord = null;
					}
					
					if(null != mediaStreamer_51see)
						mediaStreamer_51see.resetbInterCom();
				}
			}
			
			break;

		case MSG_GET_IFRAME:
			// Remote case: the first 51see key frame becomes the active stream (status 2) unless
			// tutk already delivered, in which case 51see video is switched off (status 3) and
			// nothing else happens. With 51see already nonzero and tutk at 1 it is switched off as
			// well.
			if (isLocal) {
				connect_status_51see = 1;
			}
			else{
				if (connect_status_51see == 0){
					if (connect_status_tutk != 0){
						//关闭视频
						mediaStreamer_51see.setVideo(false);
						connect_status_51see = 3;
						return;
					}
					mediaStreamer = mediaStreamer_51see;	
					connect_status_51see = 2;
					}else if (connect_status_tutk == 1) {
						//关闭视频
						if(null != mediaStreamer_51see){
							mediaStreamer_51see.setVideo(false);
							connect_status_51see = 3;
						}
						return;
					}
			}
			// The drawing thread notices the new array on its next pass and restarts at slot 0.
			frames = frames_51see;
			// Only the first key frame starts a drawing thread; it marks the stream connected,
			// enables the controls and restarts recording when isRecording is set.
			if (drawSurfaceThread == null){
				drawSurfaceThread = new Thread(drawSurfaceRunnable);			
				drawSurfaceThread.start();
				viewFlipper.setDisplayedChild(1);
				connected = true;				
				tvToask.setVisibility(View.GONE);
				setButtons(connected);	
				
				if(isRecording){
					btnRecord.performClick();
				}
				break;
			}	
			break;
		case MSG_GET_IFRAME_TUTK:
			// A tutk key frame always takes over the streamer and frames; if 51see was already
			// shown its video is switched off.
			mediaStreamer = mediaStreamer_tutk;						
			frames = frames_tutk;
			if (drawSurfaceThread != null){
				if (connect_status_51see == 2){
					//关闭视频
					if(null != mediaStreamer_51see)
						mediaStreamer_51see.setVideo(false);
					connect_status_51see = 3;
				}				
				connect_status_tutk = 1;
				break;
			}
			drawSurfaceThread = new Thread(drawSurfaceRunnable);
			drawSurfaceThread.start();
			viewFlipper.setDisplayedChild(1);
			connected = true;

			setButtons(connected);	
			
			if(isRecording){
				btnRecord.performClick();
			}
			connect_status_tutk = 1;
			break;
		case MSG_TUTK_FAIL:
			// If 51see had been switched off for tutk, a new 51see connection is started and the
			// tutk streamer is closed and dropped; otherwise only the status is cleared.
			connect_status_tutk = 0;
			if (connect_status_51see == 3){
				connect_status_51see = 0;
				if(null != mediaStreamer_51see)
					mediaStreamer_51see.close();
				ConnectThread connect_51see = new ConnectThread("51see");
				connect_51see.start();	
				mediaStreamer_tutk.close();
				mediaStreamer_tutk = null;
				break;
			}			
			break;
		case MSG_NONE_NETWORK:
			nonetworkAlertDialog.show();
			break;
		case MSG_INVALID_IP:
			invalidIPAlertDialog.show();
			break;
		case MSG_INIT_FAIL:
			// ConnectThread checks the isLocal extra before its type, so for a local device this
			// retries the local connection.
			if (mediaStreamer_51see != null) {
				mediaStreamer_51see.close();
			}
			ConnectThread connect_51see = new ConnectThread("51see");
			connect_51see.start();
			break;
		case MSG_STOP_RECORD:
			// Resets the record controls and cancels the seconds counter started by
			// startRecordTimer.
			selectedIconFont(btnRecord, R.string.icon_record, R.style.shapeButton);
			setIconFont(btnMinRecord, R.string.icon_record);
			tvFlag.setVisibility(View.GONE);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			break;
		case MSG_START_INTERCOMM:
			if (enableIntercom) {
				selectedIconFont(btnTalk, R.string.icon_notalk, R.style.shapeButtonSelected);
			}
			break;
		case MSG_SET_AUDIO_OPEN:			
			// Opens playback only when it is off, so repeated messages do not restart it.
			if(!isOpenAudio){
				isOpenAudio = !isOpenAudio;
				onSetAudio(isOpenAudio);
			}
			break;
		case MSG_SET_AUDIO_RESTART:
			// Posted after a pipe I/O error; playback is torn down and started again on a new
			// pipe.
			stopAudio();
			startAudio();
			
			break;
		case MSG_REBACK_AUDIO_SPEECH:
			// Sent at the end of every connection attempt: talk resumes if it was on, and audio is
			// reapplied; right after talk resumes enableAudio is false, so this turns playback
			// off.
			if(flag == 1)
			{
				onSetInterComAction(true);
			}
			if(isOpenAudio)
			{
				onSetAudio(enableAudio);
			}			
			break;
		case MSG_INTERCOMM_REQ_FAIL:
			String ret = (String) msg.obj;
			selectedIconFont(btnTalk, R.string.icon_talk, R.style.shapeButton);
			if (ret == null) {
				// 失败
			} else if (ret.equals("audioBusy")) {
				// 设备音频忙
			} else if (ret.equals("audioOff")) {
				// 设备音频已关闭
			} else if (ret.equals("audioDisconnect")) {
				// 给设备发送音频数据失败
			}
			break;
		case MSG_ALARM_STATE_CHANGED:
			RefreshAlarmEnableState();
			break;
		case MSG_AVQ_CHANGED:
			RefreshAVQState();
			break;
		case MSG_RECORDING:
			// Example: 125 seconds shows "02:05".
			String s = String.format("%02d:%02d", recordTime/60, recordTime%60);
			tvFlag.setText(s);
			break;
		case MSG_RESET_START:
			selectedIconFont(btnReset, R.string.icon_reset, R.style.shapeButtonSelected);
			break;
			
		case MSG_RESET_CANCEL:
			selectedIconFont(btnReset, R.string.icon_reset, R.style.shapeButton);
			break;		
		default:
			break;
		}
	}

	/**
	 * Redraws the alarm button from the current streamer's field; nothing happens before a
	 * streamer exists.
	 */
	private void RefreshAlarmEnableState() {
		if (mediaStreamer != null) {
			if (mediaStreamer.m_bAlarmEnable == 1) {
				selectedIconFont(btnAlarm, R.string.icon_alarm, R.style.shapeButtonSelected);
			} else {
				selectedIconFont(btnAlarm, R.string.icon_alarm, R.style.shapeButton);
			}
		}
	}
	
	/**
	 * Values other than 1, 3 and 5 leave the label unchanged.
	 */
	private void RefreshAVQState() {
		if (mediaStreamer != null) {
			if (mediaStreamer.m_nDefinitionCurrent == 1) {
				btnLevel.setText("高清");

			} else if (mediaStreamer.m_nDefinitionCurrent == 3) {
				btnLevel.setText("标清");
			} else if (mediaStreamer.m_nDefinitionCurrent == 5) {
				btnLevel.setText("流畅");
			}
		}
	}

	/**
	 * Enables only the controls that need a live stream; play, quality and full-screen are left as
	 * they are.
	 */
	private void setButtons(boolean isConnected) {
		btnReset.setEnabled(isConnected);
		btnAlarm.setEnabled(isConnected);
		btnHistory.setEnabled(isConnected);
		btnFlip.setEnabled(isConnected);
		btnTalk.setEnabled(isConnected);
		btnSetting.setEnabled(isConnected);
		btnAudio.setEnabled(isConnected);
		btnShots.setEnabled(isConnected);
		btnRecord.setEnabled(isConnected);
		btnMinShots.setEnabled(isConnected);
		btnMinRecord.setEnabled(isConnected);
		btnRemoteCtrl.setEnabled(isConnected);
	}

	private void setIconFont(TextView view, int resId) {
		// The glyphs come from the iconfont.ttf asset, which is loaded on each call.
		Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
		view.setText(resId);
		view.setTypeface(iconfont);
	}

	private void selectedIconFont(TextView view, int resId, int style) {
		// The icon font is set after the style so the style's text settings cannot replace it.
		view.setTextAppearance(this, style);
		if (style == R.style.shapeButtonSelected) {
			view.setBackgroundResource(R.drawable.lib_shape_selected);
		} else {
			view.setBackgroundResource(R.drawable.lib_shape);
		}
		Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
		view.setText(resId);
		view.setTypeface(iconfont);
	}

	private AlertDialog nonetworkAlertDialog;
	private AlertDialog timeoutAlertDialog;
	private AlertDialog lostConnectionAlertDialog;
	private AlertDialog invalidIPAlertDialog;
	private AlertDialog initFailedAlertDialog;

	/**
	 * True once a drawing thread has been started; stopThread clears it.
	 */
	private boolean connected;
	/**
	 * Counts timeout and disconnect messages; each ConnectThread resets it to 0.
	 */
	private int connCount;
	private void initAlertDialogs() {
		// Every dialog's button does the same teardown: close the streamer, stop all threads and
		// finish the activity.
		timeoutAlertDialog = new AlertDialog.Builder(PlayerActivity.this)
				.setTitle("sure").setMessage("timeout")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						recState = RecState.STOP;
						if (mediaStreamer != null) {
							mediaStreamer.close();
						}
						stopThread();
						finish();
					}
				}).create();

		lostConnectionAlertDialog = new AlertDialog.Builder(PlayerActivity.this)
				.setTitle("lostConnectionTitle")
				.setMessage("lostConnectionMessage")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						recState = RecState.STOP;
						if (mediaStreamer != null) {
							mediaStreamer.close();
						}
						stopThread();
						finish();
					}
				}).create();

		nonetworkAlertDialog = new AlertDialog.Builder(PlayerActivity.this)
				.setTitle("sure").setMessage("nonetwork")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						recState = RecState.STOP;
						if (mediaStreamer != null) {
							mediaStreamer.close();
						}
						stopThread();
						finish();
					}
				}).create();

		invalidIPAlertDialog = new AlertDialog.Builder(PlayerActivity.this)
				.setTitle("sure").setMessage("invalidIPAddress")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						recState = RecState.STOP;
						if (mediaStreamer != null) {
							mediaStreamer.close();
						}
						stopThread();
						finish();
					}
				}).create();

		initFailedAlertDialog = new AlertDialog.Builder(PlayerActivity.this)
				.setTitle("sure").setMessage("systemError")
				.setPositiveButton("sure", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						recState = RecState.STOP;
						if (mediaStreamer != null) {
							mediaStreamer.close();
						}
						stopThread();
						finish();
					}
				}).create();
	}

	private void dismissAlertDialogs() {
		// Assumes initAlertDialogs has run, as it does in each onResume.
		timeoutAlertDialog.dismiss();
		lostConnectionAlertDialog.dismiss();
		nonetworkAlertDialog.dismiss();
		invalidIPAlertDialog.dismiss();
		initFailedAlertDialog.dismiss();
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there.
	 */
	private MyHandler mHandler = new MyHandler(this);

	public void showCurtainDialog(final String curid) {
	}

	private Timer mTimer;
	private int recordTime = 0;

	private void startRecordTimer() {
		// The first tick comes after one second and then every second; MSG_STOP_RECORD cancels the
		// timer.
		mTimer = new Timer();
		recordTime = 0;
		TimerTask mTimerTask = new TimerTask() {

			@Override
			public void run() {
				recordTime++;
				mHandler.sendEmptyMessage(MSG_RECORDING);
			}
		};
		mTimer.schedule(mTimerTask, 1000, 1000);
	}

	// 设置云台布局
	public void setCamScrollLayout() {

		LayoutInflater inflate = LayoutInflater
				.from(getApplicationContext());
		
		// Inflates the control panel, binds its buttons to this activity and appends it to
		// tableLayout; record and audio icons are set from the current state so a rebuilt panel
		// matches.
		View view = inflate.inflate(R.layout.cam_control_fragment, null);
		mainL = (RelativeLayout) view.findViewById(R.id.mainL);
		rlRCtrl = (RelativeLayout) view.findViewById(R.id.rlRCtrl);
		
		btnTalk = (Button) view.findViewById(R.id.btnTalk);
		// Pressing turns talk on and releasing turns it off; returning false lets the button's
		// click handling in onClick run after the touch as well.
		btnTalk.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				
				if (deviceID.substring(0, 2).equals("c8")) {
					AACRecord.RECORDER_SAMPLERATE = 16000;
				} else {
					AACRecord.RECORDER_SAMPLERATE = 8000;
				}
				
				if (action == MotionEvent.ACTION_DOWN) {// 点击
					onSetInterComAction(true);
				} else if (action == MotionEvent.ACTION_UP) {// 松开
					onSetInterComAction(false);
				}

				return false;
			}
		});
		btnAlarm = (Button) view.findViewById(R.id.btnAlarm);
		btnHistory = (Button) view.findViewById(R.id.btnHistory);
		btnFlip = (Button) view.findViewById(R.id.btnFlip);
		
		btnReset = (Button) view.findViewById(R.id.btnReset);
		
		btnShots = (Button) view.findViewById(R.id.btnShots);
		btnRecord = (Button) view.findViewById(R.id.btnRecord);
		
		btnRemoteCtrl = (Button) view.findViewById(R.id.btnRemoteCtrl);
		
		setIconFont(btnTalk, R.string.icon_talk);
		setIconFont(btnAlarm, R.string.icon_alarm);
		setIconFont(btnHistory, R.string.icon_history);
		setIconFont(btnFlip, R.string.icon_flip);
		setIconFont(btnReset, R.string.icon_reset);
		setIconFont(btnShots, R.string.icon_shots);
		setIconFont(btnRecord, R.string.icon_record);
		setIconFont(btnRemoteCtrl, R.string.icon_remote_ctrl);

		btnAlarm.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		btnFlip.setOnClickListener(this);
		
		btnReset.setOnClickListener(this);
		
		btnShots.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		
		btnRemoteCtrl.setOnClickListener(this);
		
		Button btnHome = (Button) view.findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		
		Button btnUp = (Button) view.findViewById(R.id.btnUp);
		btnUp.setOnClickListener(this);
		setIconFont(btnUp, R.string.icon_up);
		
		Button btnDown = (Button) view.findViewById(R.id.btnDown);
		btnDown.setOnClickListener(this);
		setIconFont(btnDown, R.string.icon_down);
		
		Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		setIconFont(btnLeft, R.string.icon_left);
		Button btnRight = (Button) view.findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		setIconFont(btnRight, R.string.icon_right);
		
		Button btnScanH = (Button) view.findViewById(R.id.btnScanH);
		btnScanH.setOnClickListener(this);
		
		Button btnScanV = (Button) view.findViewById(R.id.btnScanV);
		btnScanV.setOnClickListener(this);
		
		// Controls start disabled until a key frame marks the stream connected.
		setButtons(connected);

		if (isRecording) {
			selectedIconFont(btnRecord, R.string.icon_stop_record, R.style.shapeButtonSelected);
		} else {
			selectedIconFont(btnRecord, R.string.icon_record, R.style.shapeButton);
		}
		
		if (isOpenAudio) {
			setIconFont(btnAudio, R.string.icon_bar_mute);
		} else {
			setIconFont(btnAudio, R.string.icon_bar_voice);
		}

		if (mediaStreamer != null) {
			RefreshAVQState();
		}

		tableLayout.addView(view);
	}

	/**
	 * One connection attempt per thread, chosen by type. It reads id, url and isLocal from the
	 * extras written in onCreate, opens a streamer, wires its listeners and starts the matching
	 * key-frame thread; it always ends by posting MSG_REBACK_AUDIO_SPEECH, even after a failure.
	 */
	public class ConnectThread extends Thread {
		String type;
		
		public ConnectThread(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			Bundle bundle = getIntent().getExtras();
			String szID = bundle.getString("id");
			String szURL = bundle.getString("url");
			boolean isLocal = bundle.getBoolean("isLocal");
			deviceID = szID;
			connCount = 0;
			// Reset so loops started by this attempt can run after an earlier stopThread; the two
			// parallel remote threads both reset it.
			forceExitThread = false;
			// A missing URL shows the invalid-address dialog, but the attempt still continues.
			if (szURL == null) {
				mHandler.sendEmptyMessage(MSG_INVALID_IP);
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("UserName", "admin");
			params.put("Password", "admin");
			params.put("Id", szID);
			System.out.println("===============================isLocal::" + isLocal);
			if (isLocal) {
				// A local device uses the 51see slot, so its key frame arrives as MSG_GET_IFRAME.
				mediaStreamer_51see = new LocalMediaStreamer(szURL, params);
				mediaStreamer = mediaStreamer_51see;
				if (mediaStreamer != null) {
					mediaStreamer.setOnAlarmEnableListener(mOnAlarmEnableListener);
					mediaStreamer.setOnAVQSetListener(mOnAVQSetListener);
					mediaStreamer.setOnPipeIOExceptionListener(mOnPipeIOExceptionListener);
					mediaStreamer.setMediaDataListener(PlayerActivity.this);
				}

				if (mediaStreamer == null || !mediaStreamer.open()
						|| videoDecoder == null) {
					mHandler.sendEmptyMessage(MSG_INIT_FAIL);
				} else {
					getIFrameThread = new Thread(getIFrameRunnable);
					// The frame array is created before the thread starts because the runnable
					// reads it at once.
					frames_51see = new MediaStreamer.VideoFrame[2];
					getIFrameThread.start();
				}
			} else if ("tutk".equals(type)) {
				mediaStreamer_tutk = MediaStreamFactory
						.createTutkMediaStreamer(szURL, params);
				if (mediaStreamer_tutk != null) {
					mediaStreamer_tutk.setOnAlarmEnableListener(mOnAlarmEnableListener);
					mediaStreamer_tutk.setOnAVQSetListener(mOnAVQSetListener);
					mediaStreamer_tutk
							.setOnPipeIOExceptionListener(mOnPipeIOExceptionListener);
					mediaStreamer_tutk.setMediaDataListener(PlayerActivity.this);
				}

				// A failed tutk open reports MSG_TUTK_FAIL, which falls back to 51see instead of
				// retrying tutk.
				if (mediaStreamer_tutk == null || !mediaStreamer_tutk.open()
						|| videoDecoder == null) {
					
						Log.i(TAG, "send MSG_TUTK_FAIL");
						mHandler.sendEmptyMessage(MSG_TUTK_FAIL);					
				} else {
					getIFrameThread_tutk = new Thread(getIFrameRunnable_tutk);
					frames_tutk = new MediaStreamer.VideoFrame[2];
					getIFrameThread_tutk.start();
				}
			}
			else if ("51see".equals(type)){
				mediaStreamer_51see = MediaStreamFactory.create51SeeMediaStreamer(szURL, params);
				mediaStreamer = mediaStreamer_51see;
				if (mediaStreamer_51see != null) {
					mediaStreamer_51see
							.setOnAlarmEnableListener(mOnAlarmEnableListener);
					mediaStreamer_51see
							.setOnAVQSetListener(mOnAVQSetListener);
					mediaStreamer_51see
							.setOnPipeIOExceptionListener(mOnPipeIOExceptionListener);
					mediaStreamer_51see
							.setMediaDataListener(PlayerActivity.this);
				}

				if (mediaStreamer_51see == null || !mediaStreamer_51see.open()
						|| videoDecoder == null) {
					mHandler.sendEmptyMessage(MSG_INIT_FAIL);
				} else {
					getIFrameThread = new Thread(getIFrameRunnable);
					frames_51see = new MediaStreamer.VideoFrame[2];
					getIFrameThread.start();
				}
			}
			mHandler.sendEmptyMessage(MSG_REBACK_AUDIO_SPEECH);				
		}
	}

	private OnIntercomListener mOnIntercomListener = new OnIntercomListener() {

		public void onIntercom() {
			// The microphone recorder is created on the first callback, bound to the 51see
			// streamer, then started; MSG_START_INTERCOMM marks the talk button active.
			if (aacRecord == null&&mediaStreamer_51see!=null) {//初始化AACRecord
				aacRecord = new AACRecord(mediaStreamer_51see,getApplicationContext());
				Log.i("TestAAC", "PlayerActivity\ufffd\ufffdAACRecord\ufffd\ufffd\u02bc\ufffd\ufffd");
			}
			aacRecord.start();
			mHandler.sendEmptyMessage(MSG_START_INTERCOMM);

		}

		@Override
		public void onUnsupported(String ret) {//ret表示播放结果(不正常)
			// The failure reason travels in msg.obj for MSG_INTERCOMM_REQ_FAIL.
			Message msg = new Message();
			msg.what = MSG_INTERCOMM_REQ_FAIL;
			msg.obj = ret;
			mHandler.sendMessage(msg);
		}

	};

	public static void setDevice(Device dev){
		// Must be called before the activity starts unless a "devno" extra is supplied; the field
		// is static and shared by every instance.
		device = dev;
	}

	private static Device device;

	private OnPipeIOExceptionListener mOnPipeIOExceptionListener = new OnPipeIOExceptionListener() {
		@Override
		public void OnIOException() {
			// Restarts playback on the main thread after a pipe error.
			mHandler.sendEmptyMessage(MSG_SET_AUDIO_RESTART);
		}
	};

	private OnAlarmEnableListener mOnAlarmEnableListener = new OnAlarmEnableListener() {
		@Override
		public void onAction() {
			mHandler.sendEmptyMessage(MSG_ALARM_STATE_CHANGED);
		}
	};

	private OnAVQSetListener mOnAVQSetListener = new OnAVQSetListener() {
		@Override
		public void onAction() {
			mHandler.sendEmptyMessage(MSG_AVQ_CHANGED);
		}
	};

	Runnable getIFrameRunnable = new Runnable() {
		@Override
		public void run() {
			// Overwrites slot 0 in 200 ms polls until it holds a key frame, so the drawing thread
			// always starts decoding from one; it gives up silently once forceExitThread is set.
			while (frames_51see[0] == null
					|| !frames_51see[0].isKeyFrame()) {
				if(mediaStreamer_51see!=null){
					frames_51see[0] = mediaStreamer_51see.getOneVideoFrame(200);
				}

				if(forceExitThread)
					break;

				if(frames_51see[0] == null){
				}
			}

			if(!forceExitThread)
			{
				// On success the stream's frame rate is stored for recording and the handler is
				// told the 51see stream is ready.
				fps = frames_51see[0].getFrameRate();
				mHandler.sendEmptyMessage(MSG_GET_IFRAME);
			}
		}
	};

	Runnable getIFrameRunnable_tutk = new Runnable() {
		@Override
		public void run() {
			// Same wait as for 51see, applied to the tutk streamer and frames_tutk.
			while (frames_tutk[0] == null
					|| !frames_tutk[0].isKeyFrame()) {
				if(mediaStreamer_tutk!=null){
				frames_tutk[0] = mediaStreamer_tutk.getOneVideoFrame(200);
				}

				if(forceExitThread)
					break;

				if(frames_tutk[0] == null){
				}
			}
			if(!forceExitThread)
			{
				// On success the handler is told through MSG_GET_IFRAME_TUTK, which lets tutk take
				// over the display.
				fps = frames_tutk[0].getFrameRate();
				mHandler.sendEmptyMessage(MSG_GET_IFRAME_TUTK);
			}
		}
	};


}
