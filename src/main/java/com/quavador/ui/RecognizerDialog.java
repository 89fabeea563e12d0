/*
 * Shows a speech-recognition status dialog that callers drive by calling protected state methods,
 * from initializing through ready, volume updates and waiting to an error, a result or dismissal.
 * The constructor inflates RecognizerLayout, loads every icon, button and background image from
 * the app assets, and builds a spinning loading animation from one icon. It then finds the views
 * by tag and applies the blue theme. The end button's label doubles as its mode: onClick reads the
 * text set by showReady or showErrorMessage to decide which Listener callback to fire. Clicks,
 * dismissal and back presses go to the optional Listener, and recycleBitmaps frees the loaded
 * images.
 */
package com.quavador.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavador.AIError;
import com.quavador.common.Logger;

import java.io.IOException;
import java.io.InputStream;

public class RecognizerDialog extends Dialog implements
		DialogInterface.OnDismissListener, View.OnClickListener {
	private static String TAG = RecognizerDialog.class.getCanonicalName();

	/**
	 * Source of every image read by loadDrawable, taken from the constructor's context.
	 */
	private AssetManager assets;
	private RecognizerLayout contentView = null;

	// 音量显示图标
	private Drawable volume0Drawable = null;
	private Drawable volume1Drawable = null;
	private Drawable volume2Drawable = null;
	private Drawable volume3Drawable = null;
	private Drawable volume4Drawable = null;
	private Drawable volume5Drawable = null;
	private Drawable volume6Drawable = null;

	// 按钮图标，不同主题
	private Drawable leftBluePressedDrawable = null;
	private Drawable leftBlueDisabledDrawable = null;
	private Drawable leftBlueNormalDrawable = null;
	private Drawable rightBluePressedDrawable = null;
	private Drawable rightBlueDisabledDrawable = null;
	private Drawable rightBlueNormalDrawable = null;
	private Drawable leftWhitePressedDrawable = null;
	private Drawable leftWhiteDisabledDrawable = null;
	private Drawable leftWhiteNormalDrawable = null;
	private Drawable rightWhitePressedDrawable = null;
	private Drawable rightWhiteDisabledDrawable = null;
	private Drawable rightWhiteNormalDrawable = null;

	// 动画加载图标，共8张
	private Drawable loadingIconDrawable = null;
	private Drawable loadingFrame45Drawable = null;
	private Drawable loadingFrame90Drawable = null;
	private Drawable loadingFrame135Drawable = null;
	private Drawable loadingFrame180Drawable = null;
	private Drawable loadingFrame225Drawable = null;
	private Drawable loadingFrame270Drawable = null;
	private Drawable loadingFrame315Drawable = null;

	// 背景图，不同主题
	private Drawable blueBackgroundDrawable = null;
	private Drawable whiteBackgroundDrawable = null;

	// 报错图标
	private Drawable warningDrawable = null;

	private Button endButton;
	private Button cancelButton;
	private TextView titleText;
	private TextView supportText;
	private TextView errorText;
	private LinearLayout errorLayout;
	private LinearLayout asrFrame;
	private ImageView volumeLogo;
	private ImageView progressView;
	private ImageView errorImage;
	private AnimationDrawable progressAnimation;
	/**
	 * Loudest volume seen so far, capped at 100; setVolume grades each new volume as a fraction of
	 * it, and no method in this class lowers it.
	 */
	private float maxVolume = 0;

    /**
     * Optional receiver of clicks, dismissal and back presses; every forwarding method checks it
     * for null, so the dialog works without one.
     */
    private Listener listener;
	
	public RecognizerDialog(Context context) {
		super(context);
		assets = context.getAssets();
		// Must come before setContentView, since Android only accepts window features requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		contentView = new RecognizerLayout(context);
		setContentView(contentView);

		volume0Drawable = loadDrawable("ic_volume_w0.png");

		volume1Drawable = loadDrawable("ic_volume_w1.png");

		volume2Drawable = loadDrawable("ic_volume_w2.png");

		volume3Drawable = loadDrawable("ic_volume_w3.png");

		volume4Drawable = loadDrawable("ic_volume_w4.png");

		volume5Drawable = loadDrawable("ic_volume_w5.png");

		volume6Drawable = loadDrawable("ic_volume_w6.png");

		leftBluePressedDrawable = loadDrawable("btnleft_b_p.9.png");

		leftBlueDisabledDrawable = loadDrawable("btnleft_b_i.9.png");

		leftBlueNormalDrawable = loadDrawable("btnleft_b_n.9.png");

		rightBluePressedDrawable = loadDrawable("btnright_b_p.9.png");

		rightBlueDisabledDrawable = loadDrawable("btnright_b_i.9.png");

		rightBlueNormalDrawable = loadDrawable("btnright_b_n.9.png");

		leftWhitePressedDrawable = loadDrawable("btnleft_w_p.9.png");

		leftWhiteDisabledDrawable = loadDrawable("btnleft_w_i.9.png");

		leftWhiteNormalDrawable = loadDrawable("btnleft_w_n.9.png");

		rightWhitePressedDrawable = loadDrawable("btnright_w_p.9.png");

		rightWhiteDisabledDrawable = loadDrawable("btnright_w_i.9.png");

		rightWhiteNormalDrawable = loadDrawable("btnright_w_n.9.png");

		createLoadingFrames();

		blueBackgroundDrawable = loadDrawable("bgasr_b.9.png");

		whiteBackgroundDrawable = loadDrawable("bgasr_w.9.png");

		warningDrawable = loadDrawable("ic_warning.png");

		// Views are found by the tags set in the asset layout; a missing tag leaves the field
		// null, and the calls made on it below would then throw.
		endButton = (Button) contentView
				.findViewWithTag("quavador_end_btn");
		cancelButton = (Button) contentView
				.findViewWithTag("quavador_cancel_btn");
		endButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// This initial label matches neither label onClick checks, so the end button fires no
		// callback until showReady or an error relabels it.
		endButton.setText("可以说话了");
		cancelButton.setText("取消");
		
		// 获取对应的TextView和ImageView进行设置
		asrFrame = (LinearLayout) contentView
				.findViewWithTag("quavador_asr_frame");
		titleText = (TextView) contentView
				.findViewWithTag("quavador_asr_title_tv");
		supportText = (TextView) contentView
				.findViewWithTag("quavador_support_text");
		if (null != supportText) {
			supportText.setMovementMethod(LinkMovementMethod.getInstance());
			String processedText = "示例语音平台";
			supportText.setText(processedText);
		}

		errorLayout = (LinearLayout) contentView
				.findViewWithTag("quavador_error_info");
		errorImage = (ImageView) contentView
				.findViewWithTag("quavador_error_img");
		errorImage.setImageDrawable(warningDrawable);
		errorText = (TextView)contentView.findViewWithTag("quavador_error_tv");
		volumeLogo = (ImageView) contentView
				.findViewWithTag("quavador_volume_logo");
		progressView = (ImageView) contentView
				.findViewWithTag("quavador_asr_progress");
		// Loops the eight loading frames at 50 ms each, one full turn every 400 ms; showWaiting
		// starts it.
		progressAnimation = new AnimationDrawable();
		progressAnimation.setOneShot(false);
		createLoadingFrames();
		progressAnimation.addFrame(loadingIconDrawable, 50);
		progressAnimation.addFrame(loadingFrame45Drawable, 50);
		progressAnimation.addFrame(loadingFrame90Drawable, 50);
		progressAnimation.addFrame(loadingFrame135Drawable, 50);
		progressAnimation.addFrame(loadingFrame180Drawable, 50);
		progressAnimation.addFrame(loadingFrame225Drawable, 50);
		progressAnimation.addFrame(loadingFrame270Drawable, 50);
		progressAnimation.addFrame(loadingFrame315Drawable, 50);
		progressView.setBackgroundDrawable(progressAnimation);

		// Applied only after the lookups above, because setTheme styles those buttons, texts and
		// the frame.
		setTheme(0);
		setOnDismissListener(this);
		setCanceledOnTouchOutside(false);
		// A transparent window lets the themed, partly transparent asrFrame background be the only
		// visible frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	/**
	 * Decodes an image from the assets; on an IOException it prints the trace and returns null, so
	 * callers can receive a null drawable.
	 */
	private Drawable loadDrawable(String name){
		Drawable drawable = null;
		try {
			InputStream is = assets.open(name);
			drawable = BitmapDrawable.createFromStream(is, name);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Builds seven rotated copies of the loading icon in 45 degree steps; with the unrotated icon
	 * they make the eight animation frames.
	 */
	private void createLoadingFrames() {
		loadingIconDrawable = loadDrawable("ic_loading.png");
		loadingFrame45Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 45f));
		loadingFrame90Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 90f));
		loadingFrame135Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 135f));
		loadingFrame180Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 180f));
		loadingFrame225Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 225f));
		loadingFrame270Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 270f));
		loadingFrame315Drawable = new BitmapDrawable(
				rotateBitmap(loadingIconDrawable, 315f));
	}

	/**
	 * A StateListDrawable uses the first entry whose states all match, so the disabled and
	 * pressed/focused entries must precede the plain enabled one, which would otherwise also match
	 * pressed and focused buttons. Focus reuses the pressed image, and a null disabled image just
	 * omits that state.
	 */
	private static void setButtonBackground(Button button,
			Drawable normalDrawable, Drawable pressedDrawable,
			Drawable disabledDrawable) {
		try {
			StateListDrawable stateListDrawable = new StateListDrawable();

			if (disabledDrawable != null)
				// disable状态的图片
				stateListDrawable.addState(new int[] { -android.R.attr.state_enabled },
						disabledDrawable);

			// pressed状态的图片
			stateListDrawable.addState(new int[] {
					android.R.attr.state_pressed, android.R.attr.state_enabled },
					pressedDrawable);

			//focused（获取焦点）状态的图片
			stateListDrawable.addState(new int[] {
					android.R.attr.state_focused, android.R.attr.state_enabled },
					pressedDrawable);

			// normal状态的图片
			stateListDrawable.addState(new int[] { android.R.attr.state_enabled },
					normalDrawable);

			// 设置给按钮
			button.setBackgroundDrawable(stateListDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the drawable rotated about its centre onto a new bitmap of its own size, so corners
	 * that swing outside are clipped. Non-opaque drawables get ARGB_8888 to keep transparency,
	 * others RGB_565. Example: for a 48x48 icon the canvas moves to (24,24), rotates, then moves
	 * back by (-24,-24).
	 */
	private static Bitmap rotateBitmap(Drawable drawable, float degrees) {

		Bitmap bitmap = Bitmap
				.createBitmap(
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(),
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		canvas.translate(drawable.getIntrinsicWidth() / 2,
				drawable.getIntrinsicHeight() / 2);
		canvas.rotate(degrees);
		canvas.translate(-drawable.getIntrinsicWidth() / 2,
				-drawable.getIntrinsicHeight() / 2);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Theme 0 gives blue backgrounds with white text, theme 1 white backgrounds with dark grey
	 * text; any other id changes nothing. Alpha 204 and 230 out of 255 make the frame about 80%
	 * and 90% opaque.
	 */
	protected final void setTheme(int themeId) {
		if (themeId == 0) {
			setButtonBackground(endButton, leftBlueNormalDrawable,
					leftBluePressedDrawable, leftBlueDisabledDrawable);
			setButtonBackground(cancelButton, rightBlueNormalDrawable,
					rightBluePressedDrawable, rightBlueDisabledDrawable);
			asrFrame.setBackgroundDrawable(blueBackgroundDrawable);
			asrFrame.getBackground().setAlpha(204);
			supportText.setTextColor(Color.parseColor("#707070"));
			titleText.setTextColor(Color.parseColor("#FFFFFF"));
			errorText.setTextColor(Color.parseColor("#FFFFFF"));
			endButton.setTextColor(Color.parseColor("#FFFFFF"));
			cancelButton.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (themeId == 1) {
			setButtonBackground(endButton, leftWhiteNormalDrawable,
					leftWhitePressedDrawable, leftWhiteDisabledDrawable);
			setButtonBackground(cancelButton, rightWhiteNormalDrawable,
					rightWhitePressedDrawable, rightWhiteDisabledDrawable);
			asrFrame.setBackgroundDrawable(whiteBackgroundDrawable);
			asrFrame.getBackground().setAlpha(230);
			supportText.setTextColor(Color.parseColor("#707070"));
			titleText.setTextColor(Color.parseColor("#434343"));
			errorText.setTextColor(Color.parseColor("#434343"));
			endButton.setTextColor(Color.parseColor("#434343"));
			cancelButton.setTextColor(Color.parseColor("#434343"));
		}
	}

	/**
	 * Shows the dialog in its starting state with the quietest volume icon; if it is already
	 * showing, only the title and icon are reset.
	 */
	protected final void showInitializing() {
		titleText.setText("初始化引擎");
		volumeLogo.setImageDrawable(volume0Drawable);
		volumeLogo.setVisibility(View.VISIBLE);
		if (!super.isShowing())
			super.show();
	}

	/**
	 * Hides the error panel and restores the starting title and an enabled end button, so a dialog
	 * shown after dismissAndReset does not open in the error state.
	 */
	protected final void hideError() {
		errorLayout.setVisibility(View.INVISIBLE);
		titleText.setText("初始化引擎");
		endButton.setEnabled(true);
	}

	/**
	 * Relabels the end button with the text onClick maps to onEndButtonClicked, and shows the
	 * dialog if it has a window and is hidden.
	 */
	protected final void showReady() {
		titleText.setText("可以说话了");
		supportText.setVisibility(View.VISIBLE);
		volumeLogo.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.INVISIBLE);
		volumeLogo.setImageDrawable(volume0Drawable);
		endButton.setText("说完了");
		endButton.setEnabled(true);
		if ((super.getWindow() != null) && (!super.isShowing()))
			show();
	}

	/**
	 * Ignored unless the dialog is showing. The volume is capped at 100, raises maxVolume if
	 * louder, and picks one of seven icons by its fraction of maxVolume: up to 1/12, 1/6, 1/5,
	 * 1/4, 1/3, 1/2, else the loudest. Example: with maxVolume 60, volume 12 exceeds 5 and 10 but
	 * not 12, so volume2Drawable shows. A first positive volume sets maxVolume to itself and so
	 * shows the loudest icon.
	 */
	protected final void setVolume(float volume) {
		if ((super.getWindow() != null) && (super.isShowing())) {
			if (volume > 100)
				volume = 100;

			if (maxVolume < volume)
				maxVolume = volume;

			if (volume <= maxVolume / 12)
				volumeLogo.setImageDrawable(volume0Drawable);
			else if (volume <= maxVolume / 6)
				volumeLogo.setImageDrawable(volume1Drawable);
			else if (volume <= maxVolume / 5)
				volumeLogo.setImageDrawable(volume2Drawable);
			else if (volume <= maxVolume / 4)
				volumeLogo.setImageDrawable(volume3Drawable);
			else if (volume <= maxVolume / 3)
				volumeLogo.setImageDrawable(volume4Drawable);
			else if (volume <= maxVolume / 2)
				volumeLogo.setImageDrawable(volume5Drawable);
			else
				volumeLogo.setImageDrawable(volume6Drawable);
		}
	}

	/**
	 * Switches from listening to processing: hides the volume icon and support text, starts the
	 * spinner and disables the end button; does nothing unless the dialog is showing.
	 */
	protected final void showWaiting() {
		if ((super.getWindow() != null) && (super.isShowing())) {
			titleText.setText("稍等...");
			volumeLogo.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
			this.progressAnimation.start();
			supportText.setVisibility(View.INVISIBLE);
			endButton.setEnabled(false);
		}
	}

	/**
	 * Dismissing also triggers onDismiss, which forwards to the listener; the error state is then
	 * cleared so a later show starts fresh. Nothing happens if the dialog is not showing.
	 */
	protected final void dismissAndReset() {
		if ((super.getWindow() != null) && (super.isShowing())) {
			super.dismiss();
			hideError();
		}
	}

	/**
	 * A recognition with its result closes the dialog.
	 */
	protected final void showResult() {
		dismissAndReset();
	}

	/**
	 * Acts only while the dialog is showing, unlike showError, which also shows a hidden dialog.
	 */
	protected final void showStartError() {
		if ((super.getWindow() != null) && (super.isShowing()))
			showErrorMessage("启动出了点问题，再试试");
	}

	/**
	 * Maps the error id to a user message; several ids share one message and any id not listed
	 * gets the default one.
	 */
	protected final void showError(AIError paramAIError) {
		String errStr;
		switch (paramAIError.getErrId()) {
		case 44001:
		case 70904:
			errStr = "你说什么？我没听清……";
			break;
		case 70901:
		case 70903:
			errStr = "我还没准备好，请退出重来";
			break;
		case 70905:
			errStr = "每次少说点儿吧，拜托了！";
			break;
		case 70906:
			errStr = "换个网络好点儿的地方吧！";
			break;
		// 未知错误用下面的提示
		default:
			errStr = "你的网络不给力啊";
			break;
		}
		showErrorMessage(errStr);
	}

	/**
	 * Puts the dialog into its error state and relabels the end button with the text onClick maps
	 * to onAgainButtonClicked; a hidden dialog with a window is shown, and any exception from show
	 * is ignored.
	 */
	private void showErrorMessage(String errcode) {
		titleText.setText("出错了");
		errorText.setText(errcode);
		volumeLogo.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		endButton.setText("再说一次");
		endButton.refreshDrawableState();
		endButton.setEnabled(true);
		if ((super.getWindow() != null) && (!super.isShowing()))
			try {
				this.show();
			} catch (Exception e) {
			}
	}

	/**
	 * Recycles the bitmaps behind the loaded and generated drawables. Call it only when the dialog
	 * will not be drawn again, since the views and animation still hold these drawables and
	 * drawing a recycled bitmap throws.
	 */
	protected final void recycleBitmaps() {
		Logger.log(TAG, "Bitmap recycle");
		releaseDrawable(this.volume0Drawable);
		releaseDrawable(this.volume1Drawable);
		releaseDrawable(this.volume2Drawable);
		releaseDrawable(this.volume3Drawable);
		releaseDrawable(this.volume4Drawable);
		releaseDrawable(this.volume5Drawable);
		releaseDrawable(this.volume6Drawable);
		releaseDrawable(this.leftBluePressedDrawable);
		releaseDrawable(this.leftBlueDisabledDrawable);
		releaseDrawable(this.leftBlueNormalDrawable);
		releaseDrawable(this.rightBluePressedDrawable);
		releaseDrawable(this.rightBlueDisabledDrawable);
		releaseDrawable(this.rightBlueNormalDrawable);
		releaseDrawable(this.leftWhitePressedDrawable);
		releaseDrawable(this.leftWhiteDisabledDrawable);
		releaseDrawable(this.leftWhiteNormalDrawable);
		releaseDrawable(this.leftBlueNormalDrawable);
		releaseDrawable(this.rightWhitePressedDrawable);
		releaseDrawable(this.rightWhiteDisabledDrawable);
		releaseDrawable(this.rightWhiteNormalDrawable);

		releaseDrawable(this.loadingIconDrawable);
		releaseDrawable(this.loadingFrame45Drawable);
		releaseDrawable(this.loadingFrame90Drawable);
		releaseDrawable(this.loadingFrame135Drawable);
		releaseDrawable(this.loadingFrame180Drawable);
		releaseDrawable(this.loadingFrame225Drawable);
		releaseDrawable(this.loadingFrame270Drawable);
		releaseDrawable(this.loadingFrame315Drawable);

		releaseDrawable(this.blueBackgroundDrawable);
		releaseDrawable(this.whiteBackgroundDrawable);

		releaseDrawable(this.warningDrawable);
	}
	
	/**
	 * Recycles the bitmap of a BitmapDrawable; other drawable types and null are only logged.
	 */
	private static void releaseDrawable(Drawable paramDrawable){
		if (paramDrawable != null) {
			if (((paramDrawable instanceof BitmapDrawable))) {
				Bitmap localBitmap = ((BitmapDrawable) paramDrawable).getBitmap();
				localBitmap.recycle();
				Logger.log(TAG, "Bitmap recycle in releaseDrawable");
			}else{
				Logger.log(TAG, "not BitmapDrawable");
			}
		}else{
			Logger.log(TAG, "drawable is null");
		}
	}
	
	protected final void setListener(Listener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton){
			if (listener != null){
				listener.onCancelButtonClicked();
			}
		}
		else if (v == endButton){
			String title = ((Button)v).getText().toString();
			if (title.equals("再说一次")){
				if (listener != null){
					listener.onAgainButtonClicked();
				}
			}
			else if (title.equals("说完了")){
				if (listener != null){
					listener.onEndButtonClicked();
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null){
			listener.onDismiss(dialog);
		}
	}

	@Override
	public void onBackPressed() {
		if (listener != null){
			listener.onBackPressed();
		}
	}
	
	/**
	 * Callbacks for user actions; which end-button callback fires depends on the button's label at
	 * click time.
	 */
	public interface Listener{
		void onCancelButtonClicked();
		void onEndButtonClicked();
		void onAgainButtonClicked();
		void onDismiss(DialogInterface dialog);
		void onBackPressed();
	}
}
