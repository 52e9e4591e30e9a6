/*
 * Runs the game screen. It picks an AR or a plain OpenGL surface from the steering mode that
 * MenuActivity stores in a static field, and hands that surface to a GameRenderer. Touches on the
 * bottom bar become translation and rotation input for the renderer. The activity also acts as the
 * Bluetooth listener: the server button starts a discoverable server, and each client button opens
 * a device list filled from paired and discovered devices, then connects to the chosen one.
 * Bluetooth callbacks set the renderer's mIsServer and mIsClient flags, and onPacketReceived acts
 * only while mIsClient is true.
 */
package com.valnezo.rrrts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valnezo.ar.qcar.ARManager;
import com.valnezo.bluetooth.BluetoothManager;
import com.valnezo.bluetooth.DataPacket;
import com.valnezo.bluetooth.IBluetoothListener;
import com.valnezo.common.DebugLog;
import com.valnezo.rrrlative.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Activity where game is running. Contains OpenGL rendering view.
 */
public class GameActivity extends BaseActivity implements IBluetoothListener {
	protected static final String LICENSE_VARIABLE = 
			"Decompilation or disassembly prohibited. " +
					"You may not extract any information, disassemble, decompile " +
					"or otherwise attempt to derive the source code of this " +
					"software. If you read this you have committed a crime of " +
					"decompilation the application";
	/**
	 * These ids are passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_CHOOSE_DEVICE = 0;
	protected static final int DIALOG_CONNECTING = 1;
	private static final int DIALOG_CONNECTION_ERROR = 2;

	BluetoothManager mBluetoothManager;
	/**
	 * mDevices and mDevicesNames are parallel lists: entry i of mDevicesNames labels mDevices
	 * entry i. A list click uses its position to index mDevices, so both lists must always be
	 * added to and cleared together.
	 */
	private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayList<Spanned> mDevicesNames = new ArrayList<Spanned>();
	private AlertDialog mChooseDeviceDialog;
	private ProgressDialog mConnectingDialog;
	private ListAdapter mDevicesAdapter;
	/**
	 * This view is created only in onCreateDialog for DIALOG_CHOOSE_DEVICE. resetDevicesList and
	 * onDeviceFound use it, which is why startBluetoothClient shows that dialog first.
	 */
	private ListView mDevicesListView;
	private GLSurfaceView mGLSurfaceView;
	private GameRenderer mRenderer;
	private ARManager mARManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the menu never set a mode, the null value is not equal to AR_DISABLED, so it counts
		// as AR enabled.
		boolean useAR = false;
		if (MenuActivity.mChoosedSteeringMode != GameRenderer.SteeringMode.AR_DISABLED)
			useAR = true;

		if (useAR) {
			mARManager = new ARManager();
			// When AR init fails, the manager is dropped and the plain GLSurfaceView created below
			// is used instead.
			if (!mARManager.init(this)) {
				mARManager = null;
			} else {
				mGLSurfaceView = mARManager.mGlView; // will contain AR view
			}
		}

		if (mGLSurfaceView == null)
			mGLSurfaceView = new GLSurfaceView(this);

		setContentView(R.layout.game);
		FrameLayout mainContainer = (FrameLayout) findViewById(R.id.MainContainer);
		// Index 0 places the GL view beneath the other children of the container.
		mainContainer.addView(mGLSurfaceView, 0);

		mRenderer = new GameRenderer(this);
		// The view and the AR manager are assigned before setRenderer, so they are in place when
		// rendering starts.
		mRenderer.mView = mGLSurfaceView;
		mRenderer.mARManager = mARManager;
		mGLSurfaceView.setRenderer(mRenderer);

		final View leftPad = findViewById(R.id.compassImage);
		final View rightPad = findViewById(R.id.gyroscopeImage);

		findViewById(R.id.bottomBar).setOnTouchListener(new View.OnTouchListener() {
			// These hold the pointer ids last seen on the rotation pad and on the translation pad.
			// The pointer-up checks below compare them with 0 and 1.
			int indexForRotation, indexForTranslation;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Any exception while reading pointers is logged. True is always returned, so
				// after DOWN this view keeps receiving the rest of the gesture (MOVE, pointer-up,
				// UP).
				try {
					// Accelerometer flying starts only when the first finger lands inside the left
					// pad's width. It stops on any full UP.
					if (e.getAction() == MotionEvent.ACTION_DOWN
							&& e.getX() < leftPad.getMeasuredWidth()) {
						mRenderer.startAccelometerFlying();
					}
					if (e.getAction() == MotionEvent.ACTION_UP) {
						mRenderer.stopAccelometerFlying();
					}

					if (e.getAction() != MotionEvent.ACTION_MOVE)
						DebugLog.w("EVENT: " + e.getAction());

					// At most the first two pointers are read.
					for (int i = 0; i < 2 && i < e.getPointerCount(); i++) {
						int realId = e.getPointerId(i);

						// left pad: normalized position in range -1..1 drives translation
						if (e.getX(i) < leftPad.getMeasuredWidth()) {
							float x = e.getX(i);
							float y = e.getY(i);

							// The position is mapped to -1..1 and then clamped. Example: with a
							// pad 200 wide, x=150 gives 150/200*2-1 = 0.5, x=0 gives -1, and a y
							// below the pad's height clamps to 1.
							float normX = (x
									/ leftPad.getMeasuredWidth() * 2) - 1.0f;
							float normY = (y
									/ leftPad.getMeasuredHeight() * 2) - 1.0f;

							if (normX > 1)
								normX = 1;
							if (normY > 1)
								normY = 1;
							if (normX < -1)
								normX = -1;
							if (normY < -1)
								normY = -1;

							mRenderer.additional3LativeTranslation(normX, normY);
							indexForTranslation = realId;
						}

						// right pad: normalized position in range -1..1 drives rotation
						if (e.getX(i) > v.getMeasuredWidth()
								- rightPad.getMeasuredWidth()) {
							// The right pad is hit when x lies within its width from the bar's
							// right edge, and x is made relative to the pad's left edge. Example:
							// bar 1000, pad 200 with left at 800, touch at 900 gives x=100 and
							// normX=0.
							float x = e.getX(i) - rightPad.getLeft();
							float y = e.getY(i);

							float normX = (x
									/ rightPad.getMeasuredWidth() * 2) - 1.0f;
							float normY = (y
									/ rightPad.getMeasuredHeight() * 2) - 1.0f;

							if (normX > 1)
								normX = 1;
							if (normY > 1)
								normY = 1;
							if (normX < -1)
								normX = -1;
							if (normY < -1)
								normY = -1;

							mRenderer.additionalGyroRotation(normX, normY);
							indexForRotation = realId;
						}

						DebugLog.w("IND: " + indexForRotation + " "
								+ indexForTranslation);

						// A full UP ends both pads' input.
						if (e.getAction() == MotionEvent.ACTION_UP) {
							mRenderer.stopAdditionalGyroRotation();
							mRenderer.stopAdditional3LativeTranslaton();
						}
						// The POINTER_2_UP and POINTER_1_UP actions encode which pointer index
						// lifted. Only the pad whose stored id matches that pointer is stopped, so
						// the other finger keeps driving its pad.
						if (e.getAction() == MotionEvent.ACTION_POINTER_2_UP
								&& indexForRotation == 1) {
							mRenderer.stopAdditionalGyroRotation();
						}
						if (e.getAction() == MotionEvent.ACTION_POINTER_2_UP
								&& indexForTranslation == 1) {
							mRenderer.stopAdditional3LativeTranslaton();
						}
						if (e.getAction() == MotionEvent.ACTION_POINTER_1_UP
								&& indexForRotation == 0) {
							mRenderer.stopAdditionalGyroRotation();
						}
						if (e.getAction() == MotionEvent.ACTION_POINTER_1_UP
								&& indexForTranslation == 0) {
							mRenderer.stopAdditional3LativeTranslaton();
						}
					}
				} catch (Exception ex) {
					DebugLog.e("Touch handling", ex);
				}

				return true;
			}

		});

		// The manager is initialised with this activity and the listener is registered before
		// discovery and the server start. onServerStarted later marks the renderer as server.
		findViewById(R.id.serverButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mBluetoothManager = BluetoothManager.instance();
						BluetoothManager.instance().init(GameActivity.this);
						mBluetoothManager.setListener(GameActivity.this);

						startBluetoothServer();
					}
				});

		// Both client buttons differ only in mClientType. Type 0 takes the relative pose with
		// old/new history in onPacketReceived, and type 1 takes the world pose.
		findViewById(R.id.clientButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBluetoothManager = BluetoothManager.instance();
				BluetoothManager.instance().init(GameActivity.this);

				startBluetoothClient();
				mClientType = 0;
			}
		});

		findViewById(R.id.clientButton2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBluetoothManager = BluetoothManager.instance();
				BluetoothManager.instance().init(GameActivity.this);

				startBluetoothClient();
				mClientType = 1;
			}
		});

	}

	@Override
	public void onResume() {
		// The GL view and AR manager resume before super. The GUI container is then brought to
		// front after the GL view, so it stays on top.
		mGLSurfaceView.onResume();
		if (mARManager != null)
			mARManager.onResume();
		super.onResume();

		// bring the GL surface and then the GUI container to front
		mGLSurfaceView.bringToFront();
		if (findViewById(R.id.GuiContainer) != null)
			findViewById(R.id.GuiContainer).bringToFront();
	}

	@Override
	public void onPause() {
		// The renderer unloads before the GL view pauses. Bluetooth is cancelled, disconnected and
		// deinitialised on every pause, so a connection must be set up again after returning.
		mRenderer.unload();
		mGLSurfaceView.onPause();
		if (mARManager != null)
			mARManager.onPause();
		// pause bluetooth
		BluetoothManager.instance().cancelConnection();
		BluetoothManager.instance().disconnect();
		BluetoothManager.instance().deinit();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mARManager != null)
			mARManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == DIALOG_CHOOSE_DEVICE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Bluetooth settings");

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.menu_main_bluetoothchoosedevice_dialog, null);
			builder.setView(layout);
			mDevicesListView = (ListView) layout.findViewById(R.id.dialogChooseDeviceList);

			// The adapter wraps mDevicesNames directly; later updates replace the adapter instead.
			mDevicesAdapter = new ArrayAdapter<Spanned>(this,
					R.layout.simple_list_item, mDevicesNames);
			mDevicesListView.setAdapter(mDevicesAdapter);

			mDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Discovery is stopped before connecting. The connecting dialog stays up until
					// onConnectedToServer or onConnectionError dismisses it, or the user cancels
					// it.
					dismissDialog(DIALOG_CHOOSE_DEVICE);

					// connect to another device
					BluetoothManager.instance().stopDiscovery();
					showDialog(DIALOG_CONNECTING);
					BluetoothManager.instance().connect(mDevices.get(position));
				}
			});

			mChooseDeviceDialog = builder.create();
			mChooseDeviceDialog.show();

			dialog = mChooseDeviceDialog;
		} else if (id == DIALOG_CONNECTING) {
			mConnectingDialog = ProgressDialog.show(this, "", "Connecting",
					true);
			mConnectingDialog.setCancelable(true);
			// Cancelling tears Bluetooth down in the same order as onPause.
			mConnectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mConnectingDialog.dismiss();
					BluetoothManager.instance().cancelConnection();
					BluetoothManager.instance().disconnect();
					BluetoothManager.instance().deinit();
				}
			});

			dialog = mConnectingDialog;
		} else if (id == DIALOG_CONNECTION_ERROR) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connection not accepted").setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * The lists and the list view are touched only on the UI thread. A new adapter is set so the
	 * emptied list is shown.
	 */
	void resetDevicesList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDevices.clear();
				mDevicesNames.clear();

				mDevicesAdapter = new ArrayAdapter<Spanned>(GameActivity.this,
						R.layout.simple_list_item, mDevicesNames);
				mDevicesListView.setAdapter(mDevicesAdapter);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BluetoothManager.instance().onActivityResult(requestCode, resultCode, data);
	}

	private void startBluetoothServer() {
		BluetoothManager.instance().setListener(this);
		BluetoothManager.instance().setDiscoverable();
		BluetoothManager.instance().startServer();
	}

	private void startBluetoothClient() {
		BluetoothManager.instance().setListener(this);
		showDialog(DIALOG_CHOOSE_DEVICE);
		resetDevicesList();

		// lets display paired devices
		try {
			// Paired devices are listed first through onDeviceFound, and discovery then adds
			// others. Any exception here is ignored, so discovery still starts.
			Set<BluetoothDevice> pairedDevices = BluetoothManager
					.instance().mBluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					onDeviceFound(device);
				}
			}
		} catch (Exception ex) {
		}
		BluetoothManager.instance().startDiscovery();
	}

	/**
	 * Set by the client buttons and read in onPacketReceived to choose between relative and world
	 * pose.
	 */
	static int mClientType;
	
	@Override
	public void onDeviceFound(final BluetoothDevice device) {
		// The label shows the device name in bold, followed by its address in small type.
		final Spanned name = Html.fromHtml("  &gt; <b>" + device.getName()
				+ "</b>" + "  <small>(" + device.getAddress() + ")</small>");

		// Devices already in mDevices are skipped, so a paired device reported again by discovery
		// appears once.
		if (mDevices.contains(device) == false) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDevices.add(device);
					mDevicesNames.add(name);

					mDevicesAdapter = new ArrayAdapter<Spanned>(
							GameActivity.this, R.layout.simple_list_item,
							mDevicesNames);
					mDevicesListView.setAdapter(mDevicesAdapter);
				}
			});
		}
	}

	@Override
	public void onBluetoothDiscoverableAccepted() {

	}

	@Override
	public void onBluetoothDiscoverableNotAccepted() {

	}

	@Override
	public void onBluetoothEnableNotAccepted() {

	}

	@Override
	public void onBluetoothEnableAccepted() {
	}

	@Override
	public void onConnectionLost(int clientId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameActivity.this, "Connection lost",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onConnectedToServer() {
		mConnectingDialog.dismiss();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameActivity.this, "Connection accepted",
						Toast.LENGTH_SHORT).show();
				((ImageView) findViewById(R.id.freelativeImage))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.pwer2));
			}
		});
		// A successful client connection clears the server flag, which lets onPacketReceived start
		// applying camera packets.
		mRenderer.mIsServer = false;
		mRenderer.mIsClient = true;
	}

	@Override
	public void onServerStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameActivity.this, "Server started",
						Toast.LENGTH_SHORT).show();
			}
		});
		mRenderer.mIsServer = true;
		mRenderer.mIsClient = false;
	}

	@Override
	public void onConnectionError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectingDialog.dismiss();
				showDialog(DIALOG_CONNECTION_ERROR);
			}
		});
		// After an error both flags are false, so incoming packets are ignored.
		mRenderer.mIsServer = false;
		mRenderer.mIsClient = false;
	}

	@Override
	public void onPacketReceived(DataPacket packet, int clientId) {
		try {
			// packet type 1 carries a CameraTransform
			if (packet.mType == 1
					&& mRenderer.mIsClient) {
				CameraTransform tr = (CameraTransform) packet.getObject();

				if (mClientType == 0) {
					mRenderer.mOldClientReceivedCameraPosition
							.set(mRenderer.mNewClientReceivedCameraPosition);
					mRenderer.mOldClientReceivedCameraRotation
							.set(mRenderer.mNewClientReceivedCameraRotation);

					mRenderer.mNewClientReceivedCameraPosition
							.set(tr.mPosition);
					mRenderer.mNewClientReceivedCameraRotation
							.set(tr.mRotation);
				} else {
					mRenderer.mNewClientReceivedCameraPosition
							.set(tr.mWorldPosition);
					mRenderer.mNewClientReceivedCameraRotation
							.set(tr.mWorldRotation);
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onNewIncommingConnection(int mId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameActivity.this, "Incomming connection",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
