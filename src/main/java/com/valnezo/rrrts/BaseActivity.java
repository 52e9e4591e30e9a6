/*
 * Logs each lifecycle step and each startActivity call through DebugLog at warning level, tagged
 * with the runtime class name, and then forwards to the Activity implementation. GameActivity and
 * MenuActivity extend it, so their overrides must call super for both the log line and the
 * framework behaviour to run.
 */
package com.valnezo.rrrts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnezo.common.DebugLog;

public class BaseActivity extends Activity {

	protected static final String LICENSE_VARIABLE =
	"Decompilation or disassembly prohibited. "+
	"You may not extract any information, disassemble, decompile "+
	"or otherwise attempt to derive the source code of this "+
	"software. If you read this you have committed a crime of "+
	"decompilation the application";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The log line comes before super, so the entry is written even if the framework call that
		// follows throws.
		DebugLog.w("Activity "+this.getClass().getName()+": onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		DebugLog.w("Activity "+this.getClass().getName()+": onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		DebugLog.w("Activity "+this.getClass().getName()+": onResume");
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		DebugLog.w("Activity "+this.getClass().getName()+": onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void startActivity(Intent intent) {
		DebugLog.w("Activity "+this.getClass().getName()+": starting new activity");
		super.startActivity(intent);
	}
}
