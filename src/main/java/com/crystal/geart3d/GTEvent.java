/*
 * Holds one input event: type and code enums, which are exposed as their ordinals, plus a point
 * count and current and previous point lists. setPoints deep-copies the caller's points, so later
 * changes to the source vectors do not reach the event. The getters return the event's own
 * vectors.
 */
package com.crystal.geart3d;

import java.util.Vector;

public class GTEvent {
    /**
     * Mutable 2D point; x and y are copied field by field wherever points are stored.
     */
    public static class Pointf{
    	public float x;
    	public float y;
    };
	/**
	 * getType returns the ordinal, and GTGLSurfaceView sends it to native code, so reordering or
	 * inserting constants changes the numbers native code receives.
	 */
	public enum EVENT_TYPE{
		EVENT_TYPE_NONE,
		EVENT_TYPE_TOUCH,
		EVENT_TYPE_KEY_DOWN,
		EVENT_TYPE_KEY_UP,
		EVENT_TYPE_ALERT_CALLBACK,
		EVENT_TYPE_PICKER_SELECTED
	};
	
	/**
	 * Like the types, these are sent as ordinals, so the constant order is part of that encoding.
	 */
	public enum EVENT_CODE{
		EVENT_CODE_NONE,
		EVENT_CODE_TOUCH_DOWN,
		EVENT_CODE_TOUCH_MOVE,
		EVENT_CODE_TOUCH_UP,
		EVENT_CODE_TOUCH_CANCEL,
		EVENT_CODE_KEY_0,
		EVENT_CODE_KEY_1,
		EVENT_CODE_KEY_2,
		EVENT_CODE_KEY_3,
		EVENT_CODE_KEY_4,
		EVENT_CODE_KEY_5,
		EVENT_CODE_KEY_6,
		EVENT_CODE_KEY_7,
		EVENT_CODE_KEY_8,
		EVENT_CODE_KEY_9,
		EVENT_CODE_KEY_A,
		EVENT_CODE_KEY_B,
		EVENT_CODE_KEY_C,
		EVENT_CODE_KEY_D,
		EVENT_CODE_KEY_E,
		EVENT_CODE_KEY_F,
		EVENT_CODE_KEY_G,
		EVENT_CODE_KEY_H,
		EVENT_CODE_KEY_I,
		EVENT_CODE_KEY_J,
		EVENT_CODE_KEY_K,
		EVENT_CODE_KEY_L,
		EVENT_CODE_KEY_M,
		EVENT_CODE_KEY_N,
		EVENT_CODE_KEY_O,
		EVENT_CODE_KEY_P,
		EVENT_CODE_KEY_Q,
		EVENT_CODE_KEY_R,
		EVENT_CODE_KEY_S,
		EVENT_CODE_KEY_T,
		EVENT_CODE_KEY_U,
		EVENT_CODE_KEY_V,
		EVENT_CODE_KEY_W,
		EVENT_CODE_KEY_X,
		EVENT_CODE_KEY_Y,
		EVENT_CODE_KEY_Z,
		EVENT_CODE_KEY_DELETE,
		EVENT_CODE_KEY_ENTER,
		EVENT_CODE_KEY_SPACE,
		EVENT_CODE_KEY_ESCAPE,
		EVENT_CODE_KEY_LEFT,
		EVENT_CODE_KEY_UP,
		EVENT_CODE_KEY_RIGHT,
		EVENT_CODE_KEY_DOWN,
		EVENT_CODE_KEY_CENTER,
		EVENT_CODE_KEY_CALL,
		EVENT_CODE_KEY_ENDCALL,
		EVENT_CODE_KEY_CAMERA,
		EVENT_CODE_KEY_POWER,
		EVENT_CODE_KEY_MENU,
		EVENT_CODE_KEY_HOME,
		EVENT_CODE_KEY_BACK,
		EVENT_CODE_KEY_VOLUME_UP,
		EVENT_CODE_KEY_VOLUME_DOWN
	};
	private EVENT_TYPE mType;
	private EVENT_CODE mCode;
	private Vector<Pointf> mPoints;
	private Vector<Pointf> mPointsPrevious;
	/**
	 * Taken as given by setPoints, not from the list sizes.
	 */
	private int mTouchPointCount;
	
	/**
	 * Clears only when the count is positive; before the first setPoints the lists are null and
	 * the count is 0, so the guard avoids touching them.
	 */
	private void ReleasePoints(){
		if(mTouchPointCount > 0){
			mPoints.clear();
			mPointsPrevious.clear();
			mTouchPointCount = 0;
		}
		
	}
	public GTEvent(){
		setType(EVENT_TYPE.EVENT_TYPE_NONE);
		setCode(EVENT_CODE.EVENT_CODE_NONE);	
		this.mTouchPointCount = 0;
	}
	
	public int getType() {
		return mType.ordinal();
	}
	public void setType(EVENT_TYPE type) {
		mType = type;
	}
	public int getCode() {
		return mCode.ordinal();
	}
	public void setCode(EVENT_CODE code) {
		mCode = code;
	}
	
	/**
	 * count is stored unchanged even if it differs from points.size(). Both lists are replaced by
	 * fresh copies.
	 */
	public void setPoints(int count, Vector<Pointf> points,
			Vector<Pointf> pointsPrevious){
		ReleasePoints();
		mTouchPointCount = count;
		mPoints = new Vector<Pointf>();
		for(int i=0; i<points.size(); i++){
			Pointf p = new Pointf();
			p.x = points.get(i).x;
			p.y = points.get(i).y;
			mPoints.add(p);
		}
		mPointsPrevious = new Vector<Pointf>();
		for(int i=0; i<pointsPrevious.size(); i++){
			Pointf p = new Pointf();
			p.x = pointsPrevious.get(i).x;
			p.y = pointsPrevious.get(i).y;
			mPointsPrevious.add(p);
		}
	}
	public int getPointCount(){
		return mTouchPointCount;
	}
	/**
	 * Returns the internal vector itself, which is null until setPoints is called.
	 */
	public Vector<Pointf> getPoints(){
		return mPoints;
	}
	public Vector<Pointf> getPointsPrevious(){
		return mPointsPrevious;
	}
}
