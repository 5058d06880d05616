package fr.braratec.octodroid.render.render2.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.render.render2.files.GcodeFile;
import fr.braratec.octodroid.render.render2.renderer.objects.Dimension;
import fr.braratec.octodroid.render.render2.renderer.objects.Layer3D;
import fr.braratec.octodroid.tool.ColorTool;
import fr.braratec.octodroid.ui.ThemeManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class OpenGLRenderer implements GLSurfaceView.Renderer {

	private int mToLayer;
	private Layer3D[] mGcode;
	private Dimension mDimension;
	private Context mContext;
	private float mDefaultView = -200;
	private float mGcodeProgress;

	float mAngleX;
	float mAngleY;
	float mTranslateX;
	float mTranslateY;
	float mScaleFactor;

	private float[] mCurrentModelViewMatrix = new float[16];

	/**
	 * Builds the 3D layers of the given gcode file.
	 *
	 * @throws OutOfMemoryError if the layers do not fit in memory
	 */
	OpenGLRenderer(@NonNull Context context, @NonNull GcodeFile gCodeFile) throws OutOfMemoryError {

		mContext = context;

		final int layers = gCodeFile.getLayers().size();
		final float minX = gCodeFile.getMinimalX();
		final float maxX = gCodeFile.getMaximalX();
		final float minY = gCodeFile.getMinimalY();
		final float maxY = gCodeFile.getMaximalY();

		// The camera starts back by 3.5 times the larger X/Y extent of the print. For example, a
		// 200 x 150 span gives -700, which is inside the 1000 far plane set in onSurfaceChanged.
		mDefaultView = -3.5f * Math.max(maxX-minX, maxY-minY);

		try {

			mDimension = new Dimension(gCodeFile);
			mGcode     = new Layer3D[layers];
			// Starting at the layer count makes onDrawFrame draw every layer until setLayer lowers
			// it.
			mToLayer   = layers;

			for (int index=0; index<layers; index++) {
				mGcode[index] = new Layer3D(gCodeFile, index);
			}

		}
		catch (OutOfMemoryError eOOM){

			// Dropping the partly built layers, if their array was made, lets them be collected
			// before the error goes back to the caller, which then has no usable renderer.
			for (int index=0; mGcode!=null && index<layers; index++) {
				mGcode[index] = null;
			}

			System.gc();

			throw eOOM;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig args) {

		final float[] color = ColorTool.colorToArray(
				ThemeManager.getColorEquivalence(mContext, R.color.render_box_bg_color, AppConfig.getThemeIndex()));

		gl.glClearColor(color[0], color[1], color[2], color[3]);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glClearDepthf(1.0f);

		gl.glEnable(GL10.GL_DEPTH_TEST);
		// With LEQUAL, a fragment at the same depth as an earlier one still passes, so coplanar
		// layer lines are not dropped.
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// The aspect ratio comes from the new surface size, so the projection is rebuilt on every
		// size change.
		GLU.gluPerspective(gl, 45.0f, (float)width/(float)height, 0.1f, 1000.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 baseGl) {

		// The GL11 cast is needed for glGetFloatv, which reads back the modelview matrix below.
		GL11 gl = (GL11) baseGl;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glLoadIdentity();

		// Move back to the default view distance
		gl.glTranslatef(0.0f, 0.0f, mDefaultView);
		// Apply pan translations and zoom factor
		gl.glTranslatef(mTranslateX, mTranslateY, mScaleFactor);

		// Apply X axis rotation
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mCurrentModelViewMatrix, 0);
		// Elements 1, 5 and 9 are the second row of the column-major modelview matrix. That row is
		// the model-space direction mapped to the screen's vertical axis, so mAngleX always turns
		// the model about the screen's vertical axis.
		gl.glRotatef
				(
						mAngleX,
						mCurrentModelViewMatrix[1],
						mCurrentModelViewMatrix[5],
						mCurrentModelViewMatrix[9]
				);
		// The matrix is read again after the first rotation, so the second axis (row 0, the
		// screen's horizontal axis) already takes that rotation into account.
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mCurrentModelViewMatrix, 0);

		// Apply Y axis rotation
		gl.glRotatef
				(
						mAngleY,
						mCurrentModelViewMatrix[0],
						mCurrentModelViewMatrix[4],
						mCurrentModelViewMatrix[8]
				);

		// Only layers with an index below mToLayer are drawn, which is how setLayer limits the
		// visible height.
		for (int index=0; index<mToLayer; index++) {
			mGcode[index].draw(gl);
		}

		mDimension.draw(gl);
	}

	@SuppressWarnings("unused")
	int getToLayer() {
		return mToLayer;
	}

	@SuppressWarnings("unused")
	float getZHeightCurrent() {

		if (mGcode!=null && mGcode.length>0) {
			// With every layer shown, mToLayer is the layer count: the last layer is read.
			return mGcode[Math.min(mToLayer, mGcode.length-1)].getZHeightCurrent();
		}

		return 0;
	}

	/**
	 * No bounds check is done here; onDrawFrame indexes mGcode up to layer - 1, so callers must
	 * keep layer between 0 and the layer count.
	 */
	public void setLayer(int layer) {

		mToLayer = layer;
	}

	void setGcodeProgress(float gcodeProgress) {
		this.mGcodeProgress = gcodeProgress;
	}
}
