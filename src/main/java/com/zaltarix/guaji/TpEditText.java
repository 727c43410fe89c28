/*
 * An EditText that consumes every key-down event, returning true without passing it on to the
 * superclass handling.
 */
package com.zaltarix.guaji;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class TpEditText extends EditText {

	public TpEditText( Context context) {
		super(context);
	}

	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
