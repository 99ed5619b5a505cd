/*
 * Dialog that shows a title and a prefilled text field, with confirm and cancel buttons. Both
 * public constructors delegate to one private constructor, which decides whether the checkbox is
 * visible. Confirm dismisses the dialog first, then passes the trimmed text and the checkbox state
 * to the listener. The cancel button, the back key and any other cancellation all reach the
 * listener through one OnCancelListener.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * 输入框对话框：标题、预填文字的输入框、确定与取消。
 * 五个参数的构造显示“演示版”勾选框；六个参数的构造不显示，勾选状态为传入的值。
 */
public class AreaAddWindow extends Dialog {

	public interface PeriodListener {
		/** 点确定：输入的文字和是否勾选演示版 */
		void refreshListener(String text, boolean checked);

		/** 点取消或按返回关闭 */
		void cancelListener();
	}

	private final PeriodListener listener;
	private final EditText m_edText;
	private final CheckBox m_cbDemo;

	public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String text) {
		this(context, theme, title, listener, text, false, true);
	}

	public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String text,
			boolean checked) {
		this(context, theme, title, listener, text, checked, false);
	}

	private AreaAddWindow(Context context, int theme, String title, PeriodListener periodListener, String text,
			boolean checked, boolean showDemo) {
		super(context, theme);
		this.listener = periodListener;
		setContentView(R.layout.window_area_add);

		((TextView) findViewById(R.id.tvTitle)).setText(title);
		m_edText = (EditText) findViewById(R.id.areaName);
		m_edText.setText(text);
		// The length is read only when text is non-null, and it places the cursor after the last
		// character.
		if (text != null) {
			m_edText.setSelection(text.length());
		}
		m_cbDemo = (CheckBox) findViewById(R.id.cbDemo);
		m_cbDemo.setChecked(checked);
		m_cbDemo.setVisibility(showDemo ? View.VISIBLE : View.GONE);

		((Button) findViewById(R.id.confirm_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss rather than cancel, so the OnCancelListener does not fire and a confirm
				// never also reports a cancel.
				dismiss();
				if (listener != null) {
					// Trimmed, so input of only spaces arrives as an empty string.
					listener.refreshListener(m_edText.getText().toString().trim(), m_cbDemo.isChecked());
				}
			}
		});
		((Button) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel triggers the OnCancelListener below, so the button and the back key
				// report through the same path.
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.cancelListener();
				}
			}
		});
	}
}
