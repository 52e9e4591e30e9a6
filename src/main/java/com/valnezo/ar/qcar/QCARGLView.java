package com.valnezo.ar.qcar;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view that shows the AR scene; ARManager creates it once QCAR is initialised.
 */
public class QCARGLView extends GLSurfaceView {

	public QCARGLView(Context context) {
		super(context);
	}
}
