/*
 * Shows a text input box over the current Activity and sends the entered text back through
 * GTNativeInterface. ShowInApp stores the context, view and interface, swaps in a freshly inflated
 * input layout and toggles the soft keyboard on. An editor action then calls InputComplete, which
 * removes the view, toggles the keyboard off and queues the native callback on the view. The state
 * is held on the shared instance from GetInstance, and ShowInApp must run before InputComplete,
 * because InputComplete uses the fields it sets.
 */
package com.zaltarix.guaji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.geart3d.GTGLSurfaceView;
import com.crystal.geart3d.GTNativeInterface;
import com.zaltarix.guaji.uc.R;

public class TpInputContext
{
	public Context m_context;
	public static TpInputContext s_tpInputContext = new TpInputContext();
	private static LinearLayout adLinLayout= null;   
	private EditText m_editHideView;
	private GTGLSurfaceView m_view;
	private GTNativeInterface m_nativeInterface;
	
	
	/**
	 * Static, so one input view is shared across instances. CloseView resets it to null, which
	 * makes a second close do nothing.
	 */
	private static View m_inputView = null;
	
	private InputMethodManager inputMethodManager;  // 控制输入法显示与隐藏
	/**
	 * Set once ShowInApp has toggled the keyboard, so InputComplete toggles again only after that
	 * has happened.
	 */
	private boolean bInputOpen = false;
	
	public TpInputContext()
	{
		
	}
	
	public static TpInputContext GetInstance()
	{
		return s_tpInputContext;
	}	
	
	public int ShowInApp( Context cnt, String strInit, int nLength, final boolean bSingleLine, GTNativeInterface nativeInterface, GTGLSurfaceView view)
	{
		m_context = cnt;
		m_view = view;
		m_nativeInterface = nativeInterface;
		
		if(adLinLayout == null)
		{
			adLinLayout = new LinearLayout(m_context);   
		}
		
		// An input still on screen from an earlier call is removed first, so repeated calls never
		// stack views.
		if (null != m_inputView)
			CloseView();
		
		LayoutInflater inflater = LayoutInflater.from(m_context);
		m_inputView = inflater.inflate(R.layout.input_edit_text, null);
		
		m_editHideView = (EditText) m_inputView.findViewById(R.id.editText1);
		
		m_editHideView.setText(strInit);
		// Caps further edits at nLength characters. The initial text is set before the filter is
		// added, so a longer strInit is not cut by it.
		m_editHideView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nLength) }); 
		m_editHideView.setSingleLine(bSingleLine);
		
		// The cast requires cnt to be an Activity; any other Context throws ClassCastException.
		LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((Activity) m_context).getWindow().addContentView(m_inputView, l_params);
		
		m_editHideView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next and Unspecified actions all finish input. Returning false lets the
				// editor still run its default handling for the action.
				switch(actionId){  
		           case EditorInfo.IME_ACTION_DONE:
		           case EditorInfo.IME_ACTION_NEXT:
		        	   InputComplete(bSingleLine);
		        	   break;
		           case EditorInfo.IME_ACTION_UNSPECIFIED:
		        	   InputComplete(bSingleLine);
		        	   break;
		       }  
		       return false; 
			}
		});
		
		m_editHideView.setFocusable(true);
		m_editHideView.requestFocus();
		
		inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
		Log.i("LEO", "bInputOpen===="+bInputOpen );
        // toggleSoftInput flips the keyboard state, so this shows the keyboard when it is hidden;
        // bInputOpen records the toggle so it can be reversed later.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

	            // The dialog is dismissed right after show() in the same call. Its positive button
	            // is wired to end the app by killing its own process.
	            AlertDialog alertDialog = new AlertDialog.Builder(cnt)  
	            .setTitle("永生门")
	            .setIcon(R.drawable.icon)
	            .setMessage("您真的舍得退出吗？")
	            .setPositiveButton("暂时离开而已", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		Process.killProcess(Process.myPid());
	            	}
	            }).setNegativeButton("不小心点错了", null).show();
	            alertDialog.dismiss();
        
        bInputOpen = true;
		return GameGlobalVar.S_OK;
	}
	
	public int InputComplete(final boolean bSingleLine)
	{
		// The view is detached before the callback runs, but m_editHideView keeps its reference,
		// so its text can still be read.
		CloseView();   
		if( bInputOpen)
		{
			inputMethodManager.toggleSoftInput(0, 
                      InputMethodManager.HIDE_NOT_ALWAYS);
			bInputOpen = false;
		}
		// The text is read when the queued Runnable runs on m_view's event queue, not when it is
		// queued. It is passed along with bSingleLine and the interface's m_nPointJniEditText.
		m_view.queueEvent(new Runnable(){
	        public void run() {
	        	m_nativeInterface.nativeInputCallback(m_editHideView.getText().toString(), bSingleLine, m_nativeInterface.m_nPointJniEditText);
	        }});
		return GameGlobalVar.S_OK;
	}
	
	public int 	CloseView()
	{
		// Does nothing when no view is shown, and returns S_OK in every case.
		if (null != m_inputView)
		{
			// 输入框加在窗口内容中，从它的父视图移除
			((ViewGroup) m_inputView.getParent()).removeView(m_inputView);
			m_inputView.setVisibility(View.INVISIBLE);
			m_inputView = null;
		}
		
		return GameGlobalVar.S_OK;
	}
};
