/*
 * Runs a tap-to-earn game screen on a half-resolution surface: a render thread moves butterflies
 * and coins and redraws the frame, and touches add gold and experience. surfaceCreated sizes the
 * surface, starts ImageLoader and starts the render thread, which draws nothing until
 * ImageLoader's onPostExecute sets ready. Gold, level, experience, the running flag and the
 * on-screen text views are static fields of MainActivity, shared by the render thread, the UI
 * thread and two helper threads. Any view text is changed through runOnUiThread. The helper
 * threads report gold per second and rotate chat messages until running turns false.
 */
package com.alrotra.butterflytap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MainSurfaceView extends SurfaceView 
implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	private Thread gameThread;
	/**
	 * Static, and set only by the two-argument constructor, which also starts the sounds and
	 * registers the surface callback; it is cast to Activity wherever work must be posted to the
	 * UI thread.
	 */
	static Context appContext;
	Paint textPaint, strokePaint, barPaint, dimPaint;
	/**
	 * Indexed [type][frame] with four frames per type; the flipped set holds mirrored copies,
	 * drawn while the butterfly moves right.
	 */
	public Bitmap[][] butterflyFrames, butterflyFramesFlipped;
	private int[] butterflyImageIds;
	public Bitmap background, coin, currentFlower, previousFlower;
	/**
	 * Width and height are the view size divided by scale, so the surface buffer is half the
	 * view's size in each direction; growingTimer counts frames of the flower-change flicker.
	 */
	int screenWidth, screenHeight, scale = 2, growingTimer = 0;
	/**
	 * Atomic because the render thread and the UI thread both add to it and the per-second
	 * thread's runnable reads and clears it.
	 */
	final AtomicInteger pointsThisSecond = new AtomicInteger();
	boolean needsLoading = true, ready = false, paused = false;
	/**
	 * Ring buffer of 20 coins; nextCoin wraps, so the 21st spawn reuses slot 0 even if that coin
	 * is still in flight.
	 */
	Butterfly[] coins = new Butterfly[20];
	int nextCoin = 0;
	Random random;
	MediaPlayer backgroundPlayer, levelUpPlayer;
	SoundPool soundPool;
	int tapSoundId;
	/**
	 * phase 0 shows the chat line and 1 hides it; both fields are written by the chat thread and
	 * read by the render thread.
	 */
	int phase = 0, chatIndex = 0;
	StringBuilder textBuilder = new StringBuilder(10);
	String[] chatMessages = new String[15];

	public MainSurfaceView(Context context) { super(context); }
	public MainSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
		setFocusable(true);
		random = new Random();
		initSound();
		holder = getHolder();
		holder.addCallback(this);
	}
	
	/**
	 * Launches a coin from the screen centre worth the current level and books its gold at once.
	 * dx is (0..14 - 7) * 0.001 * width and dy is (0..10 - 30) * 0.002 * width, so it always
	 * starts upward; with width 540, dx is between -3.78 and 3.78 and dy between -32.4 and -21.6.
	 */
	public void spawnCoin() {
		coins[nextCoin].x = screenWidth / 2.0f;
		coins[nextCoin].y = screenHeight / 2.0f;
		coins[nextCoin].dx = screenWidth * 0.001f * (random.nextInt(15) - 7);
		coins[nextCoin].dy = screenWidth * 0.002f * (random.nextInt(11) - 30);
		coins[nextCoin].value = MainActivity.level;
		coins[nextCoin].free = false;
		// Other threads also add to totalGold, so every update takes the same class lock.
		synchronized (MainActivity.class) { MainActivity.totalGold += coins[nextCoin].value; }
		pointsThisSecond.addAndGet(coins[nextCoin].value);
		nextCoin = (nextCoin + 1) % coins.length;
	}
	
	/**
	 * Places a new butterfly at a random spot where its first frame fits inside the screen; this
	 * needs the frames loaded and a screen larger than the sprite, since nextInt needs a positive
	 * bound. showTimer highlights it for 300 frames.
	 */
	public void addButterfly(int type) {
		ButterflyLevel e = new ButterflyLevel();
		e.type = type;
		e.x = random.nextInt(screenWidth - butterflyFrames[type][0].getWidth());
		e.y = random.nextInt(screenHeight - butterflyFrames[type][0].getHeight());
		e.steps = 0;
		e.vSteps = 0;
		MainActivity.butterflyList.add(e);
		e.showTimer = 300;
		// Rewinding a sound that is still playing makes it start over instead of running on from
		// where it was.
		if (levelUpPlayer.isPlaying()) { levelUpPlayer.seekTo(0); }
		levelUpPlayer.start();
	}
	
	void drawBackground(Canvas canvas) { canvas.drawBitmap(background, 0, 0, null); }
	
	/**
	 * 12% of the already halved width; callers divide by scale again, so a width of 540 gives 64
	 * and then 32 pixels.
	 */
	public int getTextSize() { return (int) (screenWidth * 0.12f); }
	
	/**
	 * Raises the count of every entry of the given type, which multiplies that entry's payout, and
	 * replays the highlight and level-up sound for each one.
	 */
	public void levelUpButterfly(int type) {
		int n = MainActivity.butterflyList.size();
		for (int k = 0; k < n; k++) {
			ButterflyLevel e = MainActivity.butterflyList.get(k);
			if (e.type == type) {
				e.count++;
				e.showTimer = 300;
				if (levelUpPlayer.isPlaying()) { levelUpPlayer.seekTo(0); }
				levelUpPlayer.start();
			}
		}
	}
	
	/**
	 * Draws every butterfly and also advances its animation frame, progress and timers, so it must
	 * run exactly once per tick.
	 */
	void drawButterflies(Canvas canvas) {
		int n = MainActivity.butterflyList.size();
		for (int k = 0; k < n; k++) {
			ButterflyLevel e = MainActivity.butterflyList.get(k);
			int index;
			// frame steps 0, 0.5, ... 6.5 and is mapped back and forth: 0 to 3 plays frames 0 to
			// 3, then 4 gives 2, 5 gives 1, and 6 and 6.5 give 0.
			if (e.frame <= 3.0f) { index = (int) e.frame; }
			else { index = (int) (6.0f - e.frame); }
			// Narrower frames are shifted right by half the width they lost, keeping the sprite
			// centred on frame 0's box.
			int offset = (butterflyFrames[e.type][0].getWidth() - butterflyFrames[e.type][index].getWidth());
			// While showTimer runs, a translucent white column the sprite's width covers the full
			// screen height behind it.
			if (e.showTimer > 0) {
				canvas.drawRect(e.x, 0, e.x + butterflyFrames[e.type][0].getWidth(), screenHeight, dimPaint);
				e.showTimer--;
			}
			canvas.drawBitmap(e.movingLeft ? butterflyFrames[e.type][index] : butterflyFramesFlipped[e.type][index],
					e.x + offset / 2.0f, e.y, null);
			// Counts 0 to 60; at 60 the second loop pays out, and on the next frame it goes back
			// to 0, so each payout comes 61 frames apart.
			if (e.progress < 60.0f) { e.progress++; }
			else { e.progress = 0; }
			// A 3-pixel black bar under the sprite, then a gold bar over it whose width is
			// progress / 60 of the sprite width.
			canvas.drawRect(e.x, e.y + butterflyFrames[e.type][0].getHeight(),
					e.x + butterflyFrames[e.type][0].getWidth(), e.y + butterflyFrames[e.type][0].getHeight() + 3,
					strokePaint);
			barPaint.setColor(getResources().getColor(R.color.gold));
			canvas.drawRect(e.x, e.y + butterflyFrames[e.type][0].getHeight(),
					e.x + butterflyFrames[e.type][0].getWidth() * (e.progress / 60.0f), e.y + butterflyFrames[e.type][0].getHeight() + 3,
					barPaint);
			e.frame = (e.frame + 0.5f) % 7;
		}
		for (int k = 0; k < n; k++) {
			ButterflyLevel e = MainActivity.butterflyList.get(k);
			// This check must run after the first loop has advanced progress; the payout is
			// productions[type] * count, e.g. 5 * 3 = 15.
			if (e.progress == 60.0f) {
				e.textTimer = 60;
				int value = ButterflyLevel.productions[e.type] * e.count;
				pointsThisSecond.addAndGet(value);
				synchronized (MainActivity.class) { MainActivity.totalGold += value; }
				((Activity) appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DecimalFormat formatter = new DecimalFormat("###,###");
						MainActivity.totalGoldText.setText(String.format("%s", formatter.format(MainActivity.totalGold)));
					}
				});
			}
			// For 60 frames a coin and "+payout" label rise from the butterfly: the offset 120 - 2
			// * textTimer grows from 0 to 118 pixels. In the last 30 frames the alpha equals the
			// timer, so it fades from 29 to 1.
			if (e.textTimer > 0) {
				textPaint.setColor(getResources().getColor(R.color.gold));
				strokePaint.setTextSize(getTextSize() / scale);
				textPaint.setTextSize(getTextSize() / scale);
				strokePaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setTextAlign(Paint.Align.LEFT);
				if (e.textTimer < 30) {
					strokePaint.setAlpha(e.textTimer);
					textPaint.setAlpha(e.textTimer);

				}
				// The coin bitmap is drawn with textPaint so the fading alpha applies to it too.
				canvas.drawBitmap(coin, (e.x - coin.getWidth() / 2.0f),
						(e.y - coin.getHeight() - (120 - 2 * e.textTimer)),
						textPaint);
				float xPos = e.x - coin.getWidth() / 2.0f + coin.getWidth();
				float yPos = e.y - (120 - 2 * e.textTimer);
				textBuilder.setLength(0);
				textBuilder.append("+").append(ButterflyLevel.productions[e.type] * e.count);
				canvas.drawText(textBuilder.toString(), xPos, yPos, strokePaint);
				canvas.drawText(textBuilder.toString(), xPos, yPos, textPaint);
				// strokePaint and textPaint are shared by all draw methods, so full opacity is
				// restored after each label.
				strokePaint.setAlpha(255);
				textPaint.setAlpha(255);
				e.textTimer--;
			}
		}
	}

	/**
	 * Fills every slot with a free coin; spawnCoin, updateCoins and drawCoins all index the array
	 * without null checks.
	 */
	public void initCoins() {
		int n = coins.length;
		for (int k = 0; k < n; k++) {
			coins[k] = new Butterfly();
			coins[k].free = true;
		}
	}
	
	/**
	 * Draws the chosen chat message centred near the top while phase is 0, outline first and fill
	 * on top.
	 */
	void drawChat(Canvas canvas) {
		if (phase == 0) {
			strokePaint.setColor(getResources().getColor(R.color.black));
			textPaint.setColor(getResources().getColor(R.color.white));
			strokePaint.setTextSize(getTextSize() / scale);
			textPaint.setTextSize(getTextSize() / scale);
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textBuilder.setLength(0);
			textBuilder.append(chatMessages[chatIndex]);
			canvas.drawText(textBuilder.toString(), screenWidth / 2.0f,
					3.5f * getResources().getDimensionPixelSize(R.dimen.myFontSize),
					strokePaint);
			canvas.drawText(textBuilder.toString(), screenWidth / 2.0f,
					3.5f * getResources().getDimensionPixelSize(R.dimen.myFontSize),
					textPaint);
		}
	}
	/**
	 * Fills all 15 slots; the chat thread picks chatIndex with chatMessages.length as the bound,
	 * so every index it can pick is set.
	 */
	void loadChatMessages() {
		chatMessages[0] = appContext.getString(R.string.chat_0);
		chatMessages[1] = appContext.getString(R.string.chat_1);
		chatMessages[2] = appContext.getString(R.string.chat_2);
		chatMessages[3] = appContext.getString(R.string.chat_3);
		chatMessages[4] = appContext.getString(R.string.chat_4);
		chatMessages[5] = appContext.getString(R.string.chat_5);
		chatMessages[6] = appContext.getString(R.string.chat_6);
		chatMessages[7] = appContext.getString(R.string.chat_7);
		chatMessages[8] = appContext.getString(R.string.chat_8);
		chatMessages[9] = appContext.getString(R.string.chat_9);
		chatMessages[10] = appContext.getString(R.string.chat_10);
		chatMessages[11] = appContext.getString(R.string.chat_11);
		chatMessages[12] = appContext.getString(R.string.chat_12);
		chatMessages[13] = appContext.getString(R.string.chat_13);
		chatMessages[14] = appContext.getString(R.string.chat_14);
	}
	
	/**
	 * Text is drawn twice, a 2-pixel black stroke and then a fill, giving outlined lettering;
	 * dimPaint is white at alpha 125 for the highlight column.
	 */
	void initPaints() {
		Typeface font = RateActivity.typeface;
    	textPaint = new Paint();
    	textPaint.setAntiAlias(true);
    	textPaint.setColor(getResources().getColor(R.color.cloud));
    	textPaint.setTypeface(font);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	strokePaint = new Paint();
    	strokePaint.setAntiAlias(true);
    	strokePaint.setColor(getResources().getColor(R.color.black));
    	strokePaint.setTypeface(font);
    	strokePaint.setStyle(Paint.Style.STROKE);
    	strokePaint.setTextAlign(Paint.Align.CENTER);
    	strokePaint.setStrokeWidth(2.0f);
    	barPaint = new Paint();
    	dimPaint = new Paint();
    	dimPaint.setARGB(125, 255, 255, 255);
	}
	
	/**
	 * Draws each coin that is in flight with a "+value" label to its right.
	 */
	void drawCoins(Canvas canvas) {
		int n = coins.length;
		for (int k = 0; k < n; k++) {
			if (!coins[k].free) {
				float percent;
				textPaint.setColor(getResources().getColor(R.color.gold));
				strokePaint.setTextSize(getTextSize() / scale);
				textPaint.setTextSize(getTextSize() / scale);
				strokePaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setTextAlign(Paint.Align.LEFT);
				// Below mid-screen the coin and its label fade with depth, e.g. at 75% of the height
				// alpha is 63.
				if (coins[k].y > screenHeight / 2.0f) {
					percent = coins[k].y / screenHeight;
					strokePaint.setAlpha((int) ((255 - 255 * percent)));
					textPaint.setAlpha((int) ((255 - 255 * percent)));
				}
				canvas.drawBitmap(coin, (coins[k].x - coin.getWidth() / 2.0f),
						coins[k].y - coin.getHeight() / 2.0f,
						textPaint);
				float xPos = coins[k].x - coin.getWidth() / 2.0f + coin.getWidth();
				float yPos = coins[k].y + coin.getHeight()/2.0f;
				textBuilder.setLength(0);
				textBuilder.append("+").append(coins[k].value);
				canvas.drawText(textBuilder.toString(), xPos, yPos, strokePaint);
				canvas.drawText(textBuilder.toString(), xPos, yPos, textPaint);
				strokePaint.setAlpha(255);
				textPaint.setAlpha(255);
			}
		}
	}
	/**
	 * While growingTimer runs, frames alternate between the new and old flower, flickering for 300
	 * frames; afterwards only the current one shows. The flower is centred horizontally and rests
	 * on the bottom edge.
	 */
	void drawFlower(Canvas canvas) {
		if (growingTimer > 0) {
			if (growingTimer % 2 == 0) {
				canvas.drawBitmap(currentFlower, (screenWidth - currentFlower.getWidth()) / 2.0f, screenHeight - currentFlower.getHeight(), null);
			}
			else { canvas.drawBitmap(previousFlower, (screenWidth - previousFlower.getWidth()) / 2.0f, screenHeight - previousFlower.getHeight(), null); }
			growingTimer--;
		}
		else {
			canvas.drawBitmap(currentFlower, (screenWidth - currentFlower.getWidth()) / 2.0f, screenHeight - currentFlower.getHeight(), null);
		}
	}
	
	/**
	 * The background loop plays at 70% volume; the SoundPool allows 10 streams, and load returns
	 * an id used by onTouchEvent to play the tap sound.
	 */
	void initSound() {
		backgroundPlayer = MediaPlayer.create(appContext, R.raw.pond);
		backgroundPlayer.setVolume(0.7f, 0.7f);
		backgroundPlayer.setLooping(true);
		backgroundPlayer.start();
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		tapSoundId = soundPool.load(appContext, R.raw.flower, 1);
		levelUpPlayer = MediaPlayer.create(appContext, R.raw.level_up);
		levelUpPlayer.setVolume(1.0f, 1.0f);
		levelUpPlayer.setLooping(false);
	}
	
	/**
	 * Shows the growing message in the screen centre at 1.1 times the normal text size for as long
	 * as the flower flicker lasts.
	 */
	void drawGrowingText(Canvas canvas) {
		if (growingTimer > 0) {
			strokePaint.setColor(getResources().getColor(R.color.black));
			textPaint.setColor(getResources().getColor(R.color.white));
			strokePaint.setTextSize(1.1f * getTextSize() / scale);
			textPaint.setTextSize(1.1f * getTextSize() / scale);
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textBuilder.setLength(0);
			textBuilder.append(appContext.getString(R.string.growing));
			canvas.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight / 2.0f,
					strokePaint);
			canvas.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight / 2.0f,
					textPaint);
		}
	}
	
	/**
	 * Random walk: each tick a butterfly moves 0, 1 or 2 units of 0.00055 * height on each axis,
	 * e.g. 0, 0.528 or 1.056 pixels for a height of 960. Every 150 steps per axis the direction is
	 * picked again at random.
	 */
	public void updateButterflies() {
		int n = MainActivity.butterflyList.size();
		for (int k = 0; k < n; k++) {
			ButterflyLevel e = MainActivity.butterflyList.get(k);
			// The edges are checked before moving, turning the butterfly back once it crosses a
			// border.
			if (e.x < 0) { e.movingLeft = false; }
			if (e.x + butterflyFrames[e.type][0].getWidth() > screenWidth) { e.movingLeft = true; }
			if (e.y < 0) { e.movingUp = false; }
			if (e.y + butterflyFrames[e.type][0].getHeight() > screenHeight) { e.movingUp = true; }
			if (e.movingLeft) {
				e.x -= random.nextInt(3) * 0.00055f * screenHeight;
				e.steps++;
				if (e.steps >= 150) {
					e.movingLeft = random.nextBoolean();
					e.steps = 0;
				}
			}
			else  {
				e.x += random.nextInt(3) * 0.00055f * screenHeight;
				e.steps++;
				if (e.steps >= 150) {
					e.movingLeft = random.nextBoolean();
					e.steps = 0;
				}
			}
			if (e.movingUp) {
				e.y -= random.nextInt(3) * 0.00055f * screenHeight;
				e.vSteps++;
				if (e.vSteps >= 150) {
					e.movingUp = random.nextBoolean();
					e.vSteps = 0;
				}
			}
			else {
				e.y += random.nextInt(3) * 0.00055f * screenHeight;
				e.vSteps++;
				if (e.vSteps >= 150) {
					e.movingUp = random.nextBoolean();
					e.vSteps = 0;
				}
			}
		}
	}
	
	/**
	 * Clipped to the half-size surface, then drawn back to front: background, flower, butterflies,
	 * coins and chat on top.
	 */
	public void drawFrame(Canvas canvas) {
		canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.INTERSECT);
		drawBackground(canvas);
		drawFlower(canvas);
		drawButterflies(canvas);
		drawGrowingText(canvas);
		drawCoins(canvas);
		drawGrowingText(canvas);
		drawChat(canvas);
	}
	
	

	/**
	 * Each tick a coin moves by dx, dy and gravity adds 0.003 * width to dy; with width 540, a dy
	 * of -32.4 gains 1.62 per tick and turns downward after 20 ticks.
	 */
	public void updateCoins() {
		int n = coins.length;
		for (int k = 0; k < n; k++) {
			coins[k].x += coins[k].dx;
			coins[k].y += coins[k].dy;
			coins[k].dy += screenWidth * 0.003f;
			// Only the sides and the bottom free a coin, so one that rises above the top stays in
			// flight until it falls back.
			if (coins[k].x < 0 || coins[k].x > screenWidth || coins[k].y > screenHeight) {
				coins[k].free = true;
			}
		}
	}
	
	/**
	 * Only ACTION_DOWN counts: it plays the tap sound and spawns a coin at once on the calling
	 * thread.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
				soundPool.play(tapSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
 			spawnCoin();
				((Activity) appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DecimalFormat formatter = new DecimalFormat("###,###");
						MainActivity.totalGoldText.setText(String.format("%s", formatter.format(MainActivity.totalGold)));
						MainActivity.exp++;
						if (MainActivity.exp >= MainActivity.level * 10) {
							MainActivity.level++;
							MainActivity.exp = 0;
							MainActivity.levelText.setText(String.format("Lv.%d", MainActivity.level));
							MainActivity.goalProgressBar.setMax(MainActivity.level * 10);
							BitmapFactory.Options options = new BitmapFactory.Options();
						    options.inSampleSize = 1;
						    Bitmap bitmap, reference;
						    int resId = getResources().getIdentifier(
						    		String.format("flower_%02d",
						    				MainActivity.level <= 100 ? (MainActivity.level - 1) : 99
						    				),
						    		"drawable",
						    		appContext.getPackageName());
						    // A missing resource gives a null bitmap, in which case the current
						    // flower stays in place.
						    reference = BitmapFactory.decodeResource(getContext().getResources(), resId, options);
						    if (reference != null) {
						    	// The old flower is kept so drawFlower can alternate between the
						    	// two during the flicker.
						    	previousFlower = currentFlower;
						    	bitmap = Bitmap.createScaledBitmap(reference,
								        		(int) (screenWidth * 0.95f), (int) (screenWidth * 0.95f), true);
						    	currentFlower = bitmap;
						    	if (!reference.isRecycled() && reference != bitmap) {
									reference.recycle();
								}
						    	System.gc();
						    }
						    if (levelUpPlayer.isPlaying()) { levelUpPlayer.seekTo(0); }
						    levelUpPlayer.start();
						    growingTimer = 300;
						}
						// Percent of the way to the next level, e.g. 7 points at level 3 gives 7 *
						// 100 / 30 = 23.33 %.
						MainActivity.goalText.setText(String.format("%.2f %%", (MainActivity.exp * 100.0f / (10.0f * MainActivity.level))));
						MainActivity.goalProgressBar.setProgress(MainActivity.exp);
					}
				});
			}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The size is worked out again whenever focus changes, keeping the buffer at half the view
		// size.
		screenWidth = getWidth() / scale;
		screenHeight = getHeight() / scale;
		holder.setFixedSize(screenWidth, screenHeight);
	}
	
	/**
	 * onPreExecute builds paints, coins and frame arrays on the UI thread, doInBackground decodes
	 * and scales the bitmaps, and onPostExecute turns on drawing. Each step checks running and
	 * needsLoading, so later runs after a surface rebuild do nothing.
	 */
	public class ImageLoader extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			if (MainActivity.running) {
				if (needsLoading) {
					loadChatMessages();
					initPaints();
					initCoins();
					butterflyImageIds = ButterflyResources.imageIds;
					butterflyFrames = new Bitmap[butterflyImageIds.length][4];
					butterflyFramesFlipped = new Bitmap[butterflyImageIds.length][4];
				}
			}
		}
		@Override
		protected Void doInBackground(Void... values) {
			if (MainActivity.running) {
				if (needsLoading) {
					Bitmap bitmap, reference;
					BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inSampleSize = 1;
				    reference = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background, options);
					if (reference != null) {
				    	bitmap = Bitmap.createScaledBitmap(reference, screenWidth, screenHeight, true);
				    	// Stored as RGB_565, which uses 2 bytes per pixel and has no alpha
				    	// channel.
				    	background = bitmap.copy(Bitmap.Config.RGB_565, true);
				    	if (!reference.isRecycled()&& reference != background) {
							reference.recycle();
						}
				    	System.gc();
				    }
					int resId = appContext.getResources().getIdentifier(String.format("flower_%02d",
							MainActivity.level <= 100 ? (MainActivity.level - 1) : 99),
							"drawable", appContext.getPackageName());
					reference = BitmapFactory.decodeResource(appContext.getResources(), resId, options);
					if (reference != null) {
				    	bitmap = Bitmap.createScaledBitmap(reference, (int) (screenWidth * 0.95f), (int) (screenWidth * 0.95f), true);
				    	currentFlower = bitmap;
				    	if (!reference.isRecycled() && reference != bitmap) {
							reference.recycle();
						}
				    	System.gc();
				    }
					for (int k = 0; k < butterflyImageIds.length; k++) {
						reference = BitmapFactory.decodeResource(appContext.getResources(), butterflyImageIds[k], options);
						if (reference != null) {
							for (int i = 0; i < 4; i++) {
								// Each frame keeps a height of width / 8 and loses 20% more of its
								// width; with width 540 the frames are 67, 53, 40 and 26 pixels
								// wide, which reads as flapping wings.
								bitmap = Bitmap.createScaledBitmap(reference, (int) ((screenWidth / 8) * (1.0f - 0.2f * i)), screenWidth / 8, true);
								butterflyFrames[k][i] = bitmap.copy(bitmap.getConfig(), true);
								Matrix matrix = new Matrix();
								matrix.setScale(-1, 1); // 좌우반전
								butterflyFramesFlipped[k][i] = Bitmap.createBitmap(butterflyFrames[k][i], 0, 0, butterflyFrames[k][i].getWidth(), butterflyFrames[k][i].getHeight(), matrix, false);
							}
							reference.recycle();
							System.gc();
						}
					}
					reference = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.coin, options);
					if (reference != null) {
				    	// The coin is square and matches the label text size, e.g. 32 by 32 pixels
				    	// when the width is 540.
				    	bitmap = Bitmap.createScaledBitmap(reference, getTextSize() / scale, getTextSize() / scale, true);
				    	coin = bitmap;
				    	if (!reference.isRecycled() && reference != coin) {
							reference.recycle();
						}
				    	System.gc();
				    }
				}
			}
			return null;
	    }
	    @Override
	    protected void onPostExecute(Void result) {
	    	if (MainActivity.running) {
	    		if (needsLoading) {
	    			// Clearing needsLoading keeps later loader runs from reloading, and ready lets
	    			// the render loop start drawing.
	    			needsLoading = false;
	    			ready = true;
	    			// Once a second this thread posts the gold earned since the last post, next to
	    			// the per-second label.
	    			new Thread(new Runnable() {
						@Override
						public void run() {
							while (MainActivity.running) {
								((Activity) getContext()).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.goldPerSecondText.setText(String.format("(+%d/%s)", pointsThisSecond.getAndSet(0),
												getContext().getString(R.string.second)));
										// pointsThisSecond is taken and cleared in one step on the
										// UI thread, giving the gold earned in roughly the last
										// second.
									}
								});
								try { Thread.sleep(1000); }
				    			catch (Exception e) { e.printStackTrace(); }
							}
						}
					}).start();
	    			// Toggles phase and draws a new message index every 10 seconds.
	    			new Thread(new Runnable() {
						@Override
						public void run() {
							while (MainActivity.running) {
								// phase flips every 10 s, so a random message shows for 10 s and
								// is then hidden for 10 s.
								phase = (phase + 1) % 2;
								chatIndex = random.nextInt(chatMessages.length);
								try { Thread.sleep(10000); }
				    			catch (Exception e) { e.printStackTrace(); }
							}
						}
					}).start();
	    			// onPostExecute runs on the UI thread, so the loading overlay can be hidden
	    			// directly.
	    			MainActivity.loadingLayout.setVisibility(View.INVISIBLE);
	    		}
	    	}
	    }
	}

	/**
	 * Works out the half-size dimensions again and rebuilds the background at the new size; zero
	 * sizes are skipped.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (width > 0 && height > 0) {
			screenWidth = getWidth() / scale;
			screenHeight = getHeight() / scale;
			holder.setFixedSize(screenWidth, screenHeight);
			Bitmap bitmap, reference;
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = 1;
		    reference = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.background, options);
			if (reference != null) {
		    	bitmap = Bitmap.createScaledBitmap(reference, screenWidth, screenHeight, true);
		    	background = bitmap.copy(Bitmap.Config.RGB_565, true);
		    	if (!reference.isRecycled() && reference != background) {
					reference.recycle();
				}
		    	System.gc();
		    }
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		screenWidth = getWidth() / scale;
		screenHeight = getHeight() / scale;
		holder.setFixedSize(screenWidth, screenHeight);
		new ImageLoader().execute();
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	/**
	 * Runs until running turns false; it draws only when ready and not paused, and otherwise just
	 * sleeps 1 ms. The canvas is posted in finally, so a frame that throws still releases its
	 * lock.
	 */
	@Override
	public void run() {
		while (MainActivity.running) {
			Canvas canvas = null;
			try {
				if (ready && !paused) {
					canvas = holder.lockCanvas(null);
					synchronized (holder) {
						updateButterflies();
						updateCoins();
						if (canvas != null) { drawFrame(canvas); }
					}
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			finally {
				if (canvas != null) { holder.unlockCanvasAndPost(canvas); }
				try { Thread.sleep(1); }
    			catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
}
