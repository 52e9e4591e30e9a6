/*
 * Shows the EULA on start, and the dialog cannot be cancelled. Accepting it plays three splash
 * animations on the menu images. When the second animation ends, GameActivity is started and the
 * static steering mode is set; GameActivity reads that mode in onCreate to decide whether to use
 * AR.
 */
package com.valnezo.rrrts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnezo.rrrlative.R;

public class MenuActivity extends BaseActivity {
	/** Dialogs **/
	protected static final int DIALOG_EULA = 0;
	
	protected static final String LICENSE_VARIABLE = "Decompilation or disassembly prohibited. " +
			"You may not extract any information, disassemble, decompile " +
			"or otherwise attempt to derive the source code of this " + 
			"software. If you read this you have committed a crime of " +
			"decompilation the application";
	

	/** Steering mode choosed on Menu Activity**/
	static GameRenderer.SteeringMode mChoosedSteeringMode;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);
		
		showDialog(DIALOG_EULA);
	}

	/**
	 * The id is ignored, so every dialog request builds the EULA dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("EULA");
		builder.setMessage(Html.fromHtml(getString(R.string.eula)))
				.setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						// load & execute animation
						Animation anim1 = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.splash1);
						// Fill-after keeps each image at its final animated frame instead of
						// snapping back.
						anim1.setFillAfter(true);
						findViewById(R.id.imageView1).startAnimation(anim1);
						findViewById(R.id.imageView1).setVisibility(View.VISIBLE);

						// load & execute animation
						Animation anim2 = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.splash2);
						anim2.setFillAfter(true);
						findViewById(R.id.imageView2).startAnimation(anim2);
						findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
						
						// load & execute animation
						Animation anim3 = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.splash3);
						anim3.setFillAfter(true);
						findViewById(R.id.imageView3).startAnimation(anim3);
						findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
						
						// Only the second animation's end leads to the game, so its duration sets
						// when the game starts. The first and third animations do not affect it.
						anim2.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								
								// show game activity
								startActivity(new Intent(MenuActivity.this, GameActivity.class));
								// AR_FREELATIVE_B is not AR_DISABLED, so GameActivity attempts AR
								// init with this mode.
								MenuActivity.mChoosedSteeringMode = GameRenderer.SteeringMode.AR_FREELATIVE_B;
								
							}

						});
						
						
						
					}
				});

		AlertDialog alert = builder.create();

		return alert;
	}
}
