/*
 * OpenGL ES 2.0 surface whose renderer drives the native engine. It calls nativeInit with the
 * stored size and a storage path when the surface is created, then nativeUpdate and nativeDraw
 * each frame, capped near 30 fps. Pause and resume are queued onto the GL thread. onViewTouchEvent
 * turns a MotionEvent into a GTEvent and packs it into a byte buffer for nativeOnEvent.
 */
package com.crystal.geart3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import com.crystal.geart3d.GTEvent.EVENT_CODE;
import com.crystal.geart3d.GTEvent.EVENT_TYPE;
import com.crystal.geart3d.GTEvent.Pointf;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GTGLSurfaceView extends GLSurfaceView {
	/**
	 * The view renderer.
	 */
	private final Renderer mRenderer;
	private GTNativeInterface mNativeInterface;
	private final Context mContext;

	public GTGLSurfaceView(Context context) {
		super(context);

		 // The client version must be set before setRenderer starts the GL thread.
		 setEGLContextClientVersion(2);

		mRenderer = new Renderer();
		this.setRenderer(mRenderer);
		mContext = context;
	}

	@Override
	public void onPause() {
		// Queued so that nativePause runs on the GL thread, where the context belongs.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mNativeInterface.nativePause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mNativeInterface.nativeResume();
			}
		});
		super.onResume();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// These are the only width and height nativeInit receives; onSurfaceChanged ignores its
		// own values.
		mRenderer.setScreenWidthAndHeight(w, h);
	}

	private class Renderer implements GLSurfaceView.Renderer {
		private int mWidth, mHeight;

		@Override
		public void onDrawFrame(GL10 gl) {
			// Measures the time since the previous frame began, e.g. 20 ms gives a sleep of 13 ms,
			// so frames start about 33 ms apart. begin starts at 0, so the first frame never
			// sleeps.
			end = System.currentTimeMillis();
			long time = end-begin;
			if(time < 33){
				try {
					Thread.sleep(33-time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			begin = System.currentTimeMillis();
			mNativeInterface.nativeUpdate();
			mNativeInterface.nativeDraw();
		}

		long begin = 0;
		long end = 0;
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			String mSdcard = Environment.getExternalStorageDirectory().getPath();
			// Built from the external storage root plus a fixed folder name and passed to
			// nativeInit.
			String savepath = mSdcard + File.separator + "com.zaltarix.guaji.uc" + File.separator + "res";
			
			Log.e("LEO","Game savepath="+savepath);
			mNativeInterface.nativeInit(mWidth, mHeight,savepath);			
		}

		public void setScreenWidthAndHeight(int w, int h) {
			mWidth = w;
			mHeight = h;
		}
	}

	public void setNativeInterface(GTNativeInterface nativeInterface) {
		mNativeInterface = nativeInterface;
	}

	/**
	 * Called on the GL thread through the activity's queueEvent. A pointer-down is reported as a
	 * touch-down with a single point, and a move reports every pointer.
	 */
	public void onViewTouchEvent(MotionEvent event) {
		// MotionEvent reports input details from the touch screen
		// and other input controls.
		int action = event.getAction();
		int count = event.getPointerCount();

		// These bits give the index of the pointer that changed and are used directly with
		// getX/getY; for ACTION_DOWN and ACTION_UP they are 0.
		int fingerId = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int touchPointCount = 0;
		GTEvent eve = new GTEvent();
		eve.setType(EVENT_TYPE.EVENT_TYPE_TOUCH);

		Vector<Pointf> points = new Vector<Pointf>();
		Vector<Pointf> pointsPrevious = new Vector<Pointf>();
		Pointf p;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Log.e("onTouchEvent", "ACTION_DOWN:" + fingerId + " count:" + count);

			p = new Pointf();
			 p.x = event.getX(fingerId);
			 p.y = event.getY(fingerId);
			touchPointCount = 1;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_DOWN);

			points.add(p);
			// Both lists get the same Pointf, so previous positions always equal current ones.
			pointsPrevious.add(p);
			break;
		case MotionEvent.ACTION_MOVE:
			touchPointCount = count;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_MOVE);

			// Pointers are read by index 0..count-1 in the event's own order.
			for (int i = 0; i < count; i++) {
				p = new Pointf();
				 p.x = event.getX(i);
				 p.y = event.getY(i);
				points.add(p);
				pointsPrevious.add(p);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.e("onTouchEvent", "ACTION_POINTER_DOWN:" + fingerId + " count:" + count);

			p = new Pointf();
			 p.x = event.getX(fingerId);
			 p.y = event.getY(fingerId);
			touchPointCount = 1;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_DOWN);

			points.add(p);
			pointsPrevious.add(p);
			break;
		case MotionEvent.ACTION_UP:
			Log.e("onTouchEvent", "ACTION_UP:" + fingerId + " count:" + count);

			p = new Pointf();
			 p.x = event.getX(fingerId);
			 p.y = event.getY(fingerId);
			points.add(p);
			pointsPrevious.add(p);

			touchPointCount = 1;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_UP);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.e("onTouchEvent", "ACTION_POINTER_UP:" + fingerId + " count:" + count);

			p = new Pointf();
			 p.x = event.getX(fingerId);
			 p.y = event.getY(fingerId);
			points.add(p);
			pointsPrevious.add(p);
			touchPointCount = 1;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_UP);
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.e("onTouchEvent", "ACTION_CANCEL:" + fingerId + " count:" + count);

			p = new Pointf();
			 p.x = event.getX(fingerId);
			 p.y = event.getY(fingerId);
			points.add(p);
			pointsPrevious.add(p);
			touchPointCount = 1;
			eve.setCode(EVENT_CODE.EVENT_CODE_TOUCH_CANCEL);
			break;
		default:
			// Any other action leaves touchPointCount at 0, so nothing is sent.
			Log.e("onTouchEvent", "ACTION_UNKNOWN:" + fingerId + " count:" + count);
			break;

		}

		if (touchPointCount > 0) {
			eve.setPoints(touchPointCount, points, pointsPrevious);

			// Three int headers plus current and previous lists of x,y floats, 4 bytes each; two
			// points give (3 + 8) * 4 = 44 bytes. The ByteBuffer is big-endian by default, in the
			// order type, code, count, current pairs, previous pairs.
			ByteBuffer buffer = ByteBuffer.allocate((3 + 2 * touchPointCount * 2) * 4);
			buffer.putInt(eve.getType());
			buffer.putInt(eve.getCode());
			buffer.putInt(eve.getPointCount());

			for (int i = 0; i < touchPointCount; i++) {
				p = eve.getPoints().get(i);
				buffer.putFloat(p.x);
				buffer.putFloat(p.y);
			}
			for (int i = 0; i < touchPointCount; i++) {
				p = eve.getPointsPrevious().get(i);
				buffer.putFloat(p.x);
				buffer.putFloat(p.y);
			}

			mNativeInterface.nativeOnEvent(buffer.array());
		}
	}
}
