/*
 * Main screen of a butterfly idle game. onCreate makes the window fullscreen, records the display
 * size and runs LoadTask. LoadTask inflates the layout, restores level, exp, gold and the
 * owned-butterfly list through SaveStore, decodes butterfly bitmaps off the UI thread, then wires
 * the selection grid and labels and starts two loops. One loop saves state every 1.5 s and the
 * other updates ad visibility every 60 s; both run while the static running flag is true. A grid
 * tap opens a not-enough-gold, purchase or level-up dialog, and confirming subtracts the cost and
 * forwards the choice to MainSurfaceView. The back key opens a quit dialog whose Yes button clears
 * running, which ends both loops.
 */
package com.alrotra.butterflytap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends Activity{
	/**
	 * Loop guard for the save and ad threads and for onPause/onResume; it is set true in onCreate
	 * and false only by the quit dialog's Yes button.
	 */
	static boolean running;
	
	/**
	 * Player level; 1 is kept when no level.dat exists. The goal bar's maximum is level * 10
	 * experience.
	 */
	static int level = 1;
	/**
	 * Gold balance, starting at 10000 when no totalGold.dat exists. Purchases and level-ups
	 * subtract from it inside a lock on MainActivity.class.
	 */
	static int totalGold = 10000;
	static int exp;
	
	/**
	 * Filled in onCreate and read later for the bitmap size (one fifth of screen width) and the
	 * grid cell size (one tenth).
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * Drawable ids taken from ButterflyResources. Their count sets the grid size and the length of
	 * butterflyBitmaps, and each grid position is an index into both.
	 */
	private int[] butterflyImageIds;
	
	/**
	 * Scaled bitmaps filled by LoadTask.doInBackground at the same index as their image id. An
	 * entry stays null if its resource fails to decode.
	 */
	static Bitmap[] butterflyBitmaps;
	/**
	 * Owned butterflies. Each entry's type is a grid position and its count is shown as that
	 * butterfly's level.
	 */
	static ArrayList<ButterflyLevel> butterflyList;
	MainSurfaceView surfaceView;
	GridView selectionGrid;
	static LinearLayout loadingLayout;
	static ProgressBar loadingBar;
	static TextView loadingTitle;
	static TextView levelText;
	static TextView totalGoldText;
	static TextView goldPerSecondText;
	static TextView goalText;
	static ProgressBar goalProgressBar;
	
	static Typeface font;
	
	AdView adView;

	/**
	 * Reports a connection only when an active network exists and is connected;
	 * getActiveNetworkInfo returns null with no active network, so that case counts as offline.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Builds a titleless dialog with Share, No and Yes buttons in one row, each weighted 1 so the
	 * three split the width equally. Touching outside the dialog does not cancel it.
	 */
	private Dialog createQuitDialog()
	{
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
			
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView title = new TextView(this);
		title.setTypeface(RateActivity.typeface);
		title.setText(getString(R.string.quit_game));
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		title.setTextSize(20);
		layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button buttonShare = new Button(this);
		buttonShare.setTypeface(RateActivity.typeface);
		buttonShare.setText(getString(R.string.share));
		LinearLayout.LayoutParams paramsShare = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsShare.weight = 1.0f;
		buttonShare.setLayoutParams(paramsShare);
		layout2.addView(buttonShare);
		
		Button buttonNo = new Button(this);
		buttonNo.setTypeface(RateActivity.typeface);
		buttonNo.setText(getString(R.string.no));
		LinearLayout.LayoutParams paramsNo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsNo.weight = 1.0f;
		buttonNo.setLayoutParams(paramsNo);
		layout2.addView(buttonNo);
		
		Button buttonYes = new Button(this);
		buttonYes.setTypeface(RateActivity.typeface);
		buttonYes.setText(getString(R.string.yes));
		LinearLayout.LayoutParams paramsYes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsYes.weight = 1.0f;
		buttonYes.setLayoutParams(paramsYes);
		layout2.addView(buttonYes);
		
		layout.addView(layout2);
		
		dialog.setContentView(layout);
		
		
	    // Copies the window's current attributes so that only the width changes, stretching the
	    // dialog to the screen width.
	    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	    layoutParams.copyFrom(dialog.getWindow().getAttributes());
	    layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
	    dialog.getWindow().setAttributes(layoutParams);
	    
	    //공유 버튼
	    buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Shares a plain-text store link built from this app's package name through the
                // system chooser.
                Intent msg = new Intent(Intent.ACTION_SEND);
               
                msg.addCategory(Intent.CATEGORY_DEFAULT);
               
                msg.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName() );
                msg.setType("text/plain");
                startActivity(Intent.createChooser(msg, ""));
			}
		});
	    
	    //아니오 버튼
	    buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    
	    //예 버튼
	    buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing running first lets the save and ad loops stop at their next check after
				// sleeping. It also makes onPause and onResume return early, so they never touch
				// the media players released just below.
				running = false;
				
				if(surfaceView != null)
				{
					surfaceView.paused = true;
					surfaceView.backgroundPlayer.release();
					surfaceView.levelUpPlayer.release();
				}
				
				dialog.dismiss();
				finish();
			}
		});

	    return dialog;
	}
	
	/**
	 * Purchase dialog for the butterfly at grid position index. It shows that butterfly's bitmap,
	 * its cost from ButterflyLevel.costs and its production from ButterflyLevel.productions, with
	 * Summon and Close buttons. The caller has already checked that the balance covers the cost.
	 */
	private Dialog createPurchaseDialog(final int index) {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// 머리 이미지
		RelativeLayout layout1 = new RelativeLayout(this);
		RelativeLayout.LayoutParams layout1Params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout1Params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ImageView headImage = new ImageView(this);
		headImage.setImageBitmap(butterflyBitmaps[index]);
		headImage.setPadding(15, 15, 15, 15);
		headImage.setLayoutParams(layout1Params);
		
		layout1.addView(headImage);
		layout.addView(layout1);

		// 비용
		TextView costTextView = new TextView(this);
		costTextView.setTypeface(font);

		// The "###,###" pattern groups thousands, so a cost of 1500000 is displayed as 1,500,000
		// with the default locale's separator.
		DecimalFormat d = new DecimalFormat("###,###");
		String dString = d.format(ButterflyLevel.costs[index]);		
		costTextView.setText(String.format("%s %s", getString(R.string.cost), dString));
		costTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		costTextView.setTextSize(20);
		layout.addView(costTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// 생산량
		TextView productionTextView = new TextView(this);
		productionTextView.setTypeface(font);
		productionTextView.setText(String.format("%s %d", getString(R.string.produce), ButterflyLevel.productions[index]));
		productionTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		layout.addView(productionTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Button buttonConfirm = new Button(this);
		buttonConfirm.setTypeface(RateActivity.typeface);
		buttonConfirm.setText(getString(R.string.summon));
		LinearLayout.LayoutParams paramsConfirm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsConfirm.weight = 1.0f;
		buttonConfirm.setLayoutParams(paramsConfirm);
		layout2.addView(buttonConfirm);

		Button buttonCancel = new Button(this);
		buttonCancel.setTypeface(RateActivity.typeface);
		buttonCancel.setText(getString(R.string.close));
		LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsCancel.weight = 1.0f;
		buttonCancel.setLayoutParams(paramsCancel);
		layout2.addView(buttonCancel);

		layout.addView(layout2);

		dialog.setContentView(layout);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(layoutParams);

		// 소환 버튼
		buttonConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subtraction runs inside the class lock, the same lock the level-up dialog
				// uses, and the label is then refreshed with the new balance. Invalidating the
				// grid redraws the cells so the newly owned butterfly shows its gold border and
				// level.
				int cost = ButterflyLevel.costs[index];
				synchronized (MainActivity.class) { totalGold -= cost; }
				totalGoldText.setText(String.format("%s", new DecimalFormat("###,###").format(totalGold)));
				
				surfaceView.addButterfly(index);
				selectionGrid.invalidateViews();
				dialog.dismiss();
			}
		});

		// 취소 버튼
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	/**
	 * Level-up dialog for an owned butterfly. It shows the same cost as a purchase, the level
	 * change from count to count + 1, and production scaled by count. The caller only opens it
	 * when hasButterfly(index) is true.
	 */
	private Dialog createLevelUpDialog(final int index) {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// 머리 이미지
		RelativeLayout layout1 = new RelativeLayout(this);
		RelativeLayout.LayoutParams layout1Params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout1Params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ImageView headImage = new ImageView(this);
		headImage.setImageBitmap(butterflyBitmaps[index]);
		headImage.setPadding(15, 15, 15, 15);
		headImage.setLayoutParams(layout1Params);
		
		layout1.addView(headImage);
		layout.addView(layout1);

		// 비용
		TextView costTextView = new TextView(this);
		costTextView.setTypeface(font);

		DecimalFormat d = new DecimalFormat("###,###");
		String dString = d.format(ButterflyLevel.costs[index]);		
		costTextView.setText(String.format("%s %s", getString(R.string.cost), dString));
		costTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		costTextView.setTextSize(20);
		layout.addView(costTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		TextView levelTextView = new TextView(this);
		levelTextView.setTypeface(font);
		
		// Each matching entry overwrites the text, so when several entries share this type the
		// last one in the list decides what is shown.
		for(ButterflyLevel bl : MainActivity.butterflyList)
		{
			if(bl.type == index)
			{
				levelTextView.setText(String.format("Lv.%d → Lv.%d", bl.count, bl.count+1));
			}
		}		
		levelTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		levelTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(levelTextView);
		
		TextView productionTextView = new TextView(this);
		productionTextView.setTypeface(font);
		
		for(ButterflyLevel bl : MainActivity.butterflyList)
		{
			if(bl.type == index)
			{
				// Production is the per-unit value times count. For example, with
				// productions[index] = 5 and count = 2 the line reads "5 * 2 = 10 → 15".
				productionTextView.setText(String.format("%s %d → %d", getString(R.string.produce), ButterflyLevel.productions[index]*bl.count, ButterflyLevel.productions[index]*(bl.count+1)));
			}
		}		
		productionTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		productionTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(productionTextView);

		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Button buttonConfirm = new Button(this);
		buttonConfirm.setTypeface(RateActivity.typeface);
		buttonConfirm.setText(getString(R.string.level_up));
		LinearLayout.LayoutParams paramsConfirm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsConfirm.weight = 1.0f;
		buttonConfirm.setLayoutParams(paramsConfirm);
		layout2.addView(buttonConfirm);

		Button buttonCancel = new Button(this);
		buttonCancel.setTypeface(RateActivity.typeface);
		buttonCancel.setText(getString(R.string.close));
		LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsCancel.weight = 1.0f;
		buttonCancel.setLayoutParams(paramsCancel);
		layout2.addView(buttonCancel);

		layout.addView(layout2);

		dialog.setContentView(layout);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(layoutParams);

		// 레벨업 버튼
		buttonConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int cost = ButterflyLevel.costs[index];
				synchronized (MainActivity.class) { totalGold -= cost; }
				totalGoldText.setText(String.format("%s", new DecimalFormat("###,###").format(totalGold)));
				
				// Spends the same costs[index] as a first purchase, then asks the surface view to
				// raise this butterfly's level and redraws the grid so the cell's level label
				// updates.
				surfaceView.levelUpButterfly(index);
				selectionGrid.invalidateViews();
				dialog.dismiss();
			}
		});

		// 취소 버튼
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	/**
	 * Shows the butterfly's bitmap, a not-enough-gold message and one OK button that only
	 * dismisses the dialog.
	 */
	private Dialog createNotEnoughGoldDialog(final int index)
	{
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
			
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// 머리 이미지
		RelativeLayout layout1 = new RelativeLayout(this);
		RelativeLayout.LayoutParams layout1Params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout1Params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ImageView headImage = new ImageView(this);
		headImage.setImageBitmap(butterflyBitmaps[index]);
		headImage.setPadding(15, 15, 15, 15);
		headImage.setLayoutParams(layout1Params);
		
		layout1.addView(headImage);
		layout.addView(layout1);
		
		TextView textView = new TextView(this);
		textView.setTypeface(RateActivity.typeface);
		textView.setText(getString(R.string.notEnoughGold));
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textView.setTextSize(20);
		layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button buttonOK = new Button(this);
		buttonOK.setTypeface(RateActivity.typeface);
		buttonOK.setText(getString(R.string.ok));
		LinearLayout.LayoutParams paramsOK = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsOK.weight = 1.0f;
		buttonOK.setLayoutParams(paramsOK);
		layout2.addView(buttonOK);
		
		layout.addView(layout2);
		
		dialog.setContentView(layout);
		
	    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	    layoutParams.copyFrom(dialog.getWindow().getAttributes());
	    layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
	    dialog.getWindow().setAttributes(layoutParams);
	    
	    //OK 버튼
	    buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	    return dialog;
	}
	
	/**
	 * True when any saved entry has this grid position as its type; an owned butterfly opens the
	 * level-up dialog instead of the purchase one.
	 */
	boolean hasButterfly(int index)
	{
		for(ButterflyLevel bl : MainActivity.butterflyList)
		{
			if(bl.type == index)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The gold check comes first, so an owned butterfly that the player cannot afford also gets
	 * the not-enough-gold dialog. For example, with totalGold = 900 and costs[position] = 1000, no
	 * purchase or level-up dialog appears.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Dialog selectedDialog;
	
			// A balance of at least the cost opens the purchase or level-up dialog.
			if(MainActivity.totalGold < ButterflyLevel.costs[position])
			{
				selectedDialog = createNotEnoughGoldDialog(position);
			}
			else
			{
				if(hasButterfly(position))
				{
					selectedDialog = createLevelUpDialog(position);
				}
				else
				{
					selectedDialog = createPurchaseDialog(position);
				}
			}
			
			selectedDialog.show();						
		}
	};

	@Override
	public void onBackPressed()
	{
		Dialog dialog = createQuitDialog();
		
		dialog.show();
	}
	
	/**
	 * Replaces the default back behaviour: the activity finishes only through the quit dialog's
	 * Yes button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		font = RateActivity.typeface;
		
		// Set before LoadTask starts so that the loops started in onPostExecute begin running.
		running = true;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		displayMetrics = new DisplayMetrics();
		WindowManager w = getWindowManager();
		
		Display d = w.getDefaultDisplay();
		d.getMetrics(displayMetrics);		
		
		// execute runs onPreExecute on this thread before returning, so surfaceView and the labels
		// are assigned before onResume can use them.
		new LoadTask().execute();
	}
	
	/**
	 * Does nothing after quitting (running false) or without a surface view. Otherwise it pauses
	 * the surface view and whichever media players are playing.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(!running || surfaceView == null)
		{
			return;
		}
		
		surfaceView.paused = true;
		
		if(surfaceView.backgroundPlayer.isPlaying())
		{
			surfaceView.backgroundPlayer.pause();
		}
		
		if(surfaceView.levelUpPlayer.isPlaying())
		{
			surfaceView.levelUpPlayer.pause();
		}
	}
	
	/**
	 * Restarts only the background music. The level-up sound is not resumed; it plays again only
	 * when it is started elsewhere.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!running || surfaceView == null)
		{
			return;
		}
		
		surfaceView.paused = false;
		
		if(!surfaceView.backgroundPlayer.isPlaying())
		{
			surfaceView.backgroundPlayer.start();
		}
	}
	
	/**
	 * Loads the screen in three stages: UI setup and saved state on the UI thread, bitmap decoding
	 * in the background, then grid, labels and loops back on the UI thread. onPostExecute needs
	 * the bitmap array filled by doInBackground.
	 */
	public class LoadTask extends AsyncTask<Void,Integer,Void>{
		
		@Override
		protected void onPreExecute()
		{			
			// Inflates the layout before any findViewById call in this class; every view field is
			// assigned from it here or in onPostExecute.
			setContentView(R.layout.main_activity);
						
			surfaceView = (MainSurfaceView)findViewById(R.id.mainSurfaceView);			
			loadingLayout = (LinearLayout)findViewById(R.id.loading);
			loadingBar = (ProgressBar)findViewById(R.id.loadingBar);
			loadingTitle = (TextView)findViewById(R.id.loadingTitle);
			loadingTitle.setTypeface(RateActivity.typeface);
			
			levelText = (TextView)findViewById(R.id.levelTextView);
			levelText.setTypeface(font);
			
			totalGoldText = (TextView)findViewById(R.id.totalGoldTextView);
			totalGoldText.setTypeface(font);
			
			goldPerSecondText = (TextView)findViewById(R.id.goldPerSecondTextView);
			goldPerSecondText.setTypeface(font);
			
			goalText = (TextView)findViewById(R.id.goalTextView);
			goalText.setTypeface(font);
			
			goalProgressBar = (ProgressBar)findViewById(R.id.goalProgressbar);
			goalProgressBar.setProgressDrawable(getBaseContext().getResources().getDrawable(R.drawable.my_progress_bar));
			
			adView = (AdView)findViewById(R.id.adView);
			AdRequest ar = new AdRequest.Builder().build();
			adView.loadAd(ar);
			
			// Each value is restored only when its file exists; otherwise the field keeps its
			// initial value, such as level 1 or 10000 gold.
			if(SaveStore.exists(getBaseContext(), "level.dat"))
			{
				level = (Integer)SaveStore.load(getBaseContext(), "level.dat");
			}
			
			if(SaveStore.exists(getBaseContext(), "exp.dat"))
			{
				exp = (Integer)SaveStore.load(getBaseContext(), "exp.dat");
			}
			
			if(SaveStore.exists(getBaseContext(), "totalGold.dat"))
			{
				totalGold = (Integer)SaveStore.load(getBaseContext(), "totalGold.dat");
			}
			
			// Starts with an empty list so that hasButterfly and the other loops never iterate
			// over null when there is no save.
			butterflyList = new ArrayList<ButterflyLevel>();
			
			if(SaveStore.exists(getBaseContext(), "butterflyList.dat"))
			{
				butterflyList = (ArrayList<ButterflyLevel>) SaveStore.load(getBaseContext(), 
						"butterflyList.dat");
				
				// A stored file that loads as null is replaced with an empty list, keeping the
				// non-null rule that the list's loops depend on.
				if(butterflyList == null)
				{
					butterflyList = new ArrayList<ButterflyLevel>();
					
					totalGold += 1000000;
				}
			}
			
			butterflyImageIds = ButterflyResources.imageIds;
			
			// The array is sized here on the UI thread so the background stage only fills slots
			// and never reallocates.
			butterflyBitmaps = new Bitmap[butterflyImageIds.length];
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{			
			BitmapFactory.Options bfOpt = new Options();
			// A sample size of 1 decodes each resource at full resolution before it is scaled.
			bfOpt.inSampleSize = 1;
			
			for(int i=0;i<butterflyImageIds.length;i++)
			{
				Bitmap bm = BitmapFactory.decodeResource(getBaseContext().getResources(),	butterflyImageIds[i], bfOpt);				
				
				if(bm != null)
				{			
					// Scales each bitmap to a square one fifth of the screen width. For example, a
					// 1080-pixel-wide screen gives 216 × 216.
					butterflyBitmaps[i] = Bitmap.createScaledBitmap(bm, 
							displayMetrics.widthPixels / 5, displayMetrics.widthPixels / 5, true);
					
					// createScaledBitmap can return the source bitmap itself when the size already
					// matches, so the source is recycled only when it is a different object.
					if(!bm.isRecycled())
					{
						if(bm != butterflyBitmaps[i])
						{
							bm.recycle();
						}
					}					
					
					System.gc();	
				}					
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{			
			// The adapter and click listener are attached only after the bitmaps exist, because
			// getView and the dialogs read butterflyBitmaps by position.
			selectionGrid = (GridView)findViewById(R.id.butterflySelectionGridView);
			selectionGrid.setAdapter(new ButterflyAdapter(getBaseContext()));
			selectionGrid.setOnItemClickListener(itemClickListener);
			
			levelText.setText(String.format("Lv.%d", level));
			totalGoldText.setText(String.format("%s", new DecimalFormat("###,###").format(totalGold)));
			goldPerSecondText.setText(String.format("(+%d/%s)", 0, getString(R.string.second)));
			
			// Progress toward the next level is exp out of level * 10. For example, level 3 with
			// exp 12 shows "40.00 %" and fills 12 of 30 on the bar.
			goalText.setText(String.format("%.2f %%", exp * 100.0f / (level * 10.0f)));
			goalProgressBar.setMax(level*10);
			goalProgressBar.setProgress(exp);
			// Stretches the bar to three times its height in the vertical direction only.
			goalProgressBar.setScaleY(3.0f);			
			
			selectionGrid.invalidateViews();
			
			// Writes all four saved values every 1500 ms until running is false. The flag is
			// checked only after each sleep, so one more save can happen after quitting.
			Thread gameProgressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(running)
					{
						SaveStore.save(getBaseContext(), "level.dat", level);
						SaveStore.save(getBaseContext(), "exp.dat", exp);
						SaveStore.save(getBaseContext(), "totalGold.dat", totalGold);
						SaveStore.save(getBaseContext(), "butterflyList.dat", butterflyList);
						
						try {
							Thread.sleep (1500);
						} catch (Exception e) { e.printStackTrace (); }
					}
				}
			});
			
			gameProgressThread.start();
			
			// Checks connectivity once a minute. The view change is posted with runOnUiThread
			// because views may only be changed on the UI thread.
			Thread adThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while(running)
					{	
						runOnUiThread(new Runnable() { 
							@Override
							public void run() { 								
								if(isNetworkAvailable())
								{
									adView.setVisibility(View.VISIBLE);
								}
								else
								{
									adView.setVisibility(View.GONE);
								}
							}
						});
						
						try {
							Thread.sleep (60000);
						} catch (Exception e) { e.printStackTrace (); }
					}
				}
			});
			adThread.start();
		}
	}
	
	/**
	 * Grid adapter with one cell per image id. Each cell is a vertical LinearLayout of level
	 * label, image and cost label, in that order, and recycled cells are updated by child index.
	 */
	public class ButterflyAdapter extends BaseAdapter{
		private Context context;
		
		public ButterflyAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			// The cell count comes from the image ids, not from butterflyList, so every butterfly
			// appears whether or not it is owned.
			return butterflyImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return butterflyImageIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout align;
			
			// Cells are one tenth of the screen width, half the size of the bitmaps, and FIT_XY
			// shrinks each image to fit. For example, 1080 px gives 108 × 108 cells.
			int width = (int) (displayMetrics.widthPixels * 0.1f);
			
			// A new cell is built only when there is no recycled view. The state-dependent parts
			// below (colours and texts) are reset on every call, because a recycled cell may have
			// shown a different butterfly.
			if(convertView == null)
			{
				align = new LinearLayout(MainActivity.this);
				align.setOrientation(LinearLayout.VERTICAL);
				align.setGravity(Gravity.CENTER);
				
				TextView level = new TextView(context);
				level.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				level.setTextSize(13);
				level.setTypeface(font);
				align.addView(level);
				
				ImageView headImage = new ImageView(context);
				headImage.setLayoutParams(new AbsListView.LayoutParams(width, width));
				headImage.setScaleType(ImageView.ScaleType.FIT_XY);
				headImage.setBackgroundColor(getResources().getColor(R.color.white));
				headImage.setPadding(3, 3, 3, 3);
				align.addView(headImage);
				
				TextView cost = new TextView(context);
				cost.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				cost.setTextSize(13);
				cost.setTypeface(font);
				align.addView(cost);
			}
			else
			{
				// Reuse relies on every cell having the same three children in the same order as
				// built above.
				align = (LinearLayout) convertView;
			}
			
			boolean isOwned = false;
				
			// Owned butterflies get gold level text and a gold image background, and unowned ones
			// get white. Both branches set the colours so a recycled cell never keeps the previous
			// state.
			if(hasButterfly(position))
			{
				((TextView)align.getChildAt(0)).setTextColor(getResources().getColor(R.color.gold));
				((ImageView)align.getChildAt(1)).setBackgroundColor(getResources().getColor(R.color.gold));
				isOwned = true;
			}
			else
			{
				((TextView)align.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				((ImageView)align.getChildAt(1)).setBackgroundColor(getResources().getColor(R.color.white));
			}
			
			((TextView)align.getChildAt(2)).setTextColor(getResources().getColor(R.color.white));
			
			// An unowned cell shows an empty level label. An owned cell is first cleared and then
			// given "Lv." plus count from its matching entry, the last match winning.
			if(!isOwned)
			{
				
				((TextView)align.getChildAt(0)).setText(String.format(""));
			}
			else
			{				
				((TextView)align.getChildAt(0)).setText(String.format(""));
				for(ButterflyLevel bl : MainActivity.butterflyList)
				{
					if(bl.type == position)
					{
						((TextView)align.getChildAt(0)).setText(String.format("Lv.%d", bl.count));
					}
				}
			}
			
			((ImageView)align.getChildAt(1)).setImageBitmap(butterflyBitmaps[position]);
			((TextView)align.getChildAt(2)).setText(String.format("%,d", ButterflyLevel.costs[position]));			
			
			// The cost label uses "%,d", which groups digits with the default locale's separator,
			// for example 25,000.
			return align;
		}		
	}
}
