/*
 * Shows a dialog with a title, a message and one confirm button; pressing the button dismisses the
 * dialog and then passes the same message string back through the caller's PeriodListener.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * 提示对话框：标题、提示文字和确定按钮；确定时关闭并把提示文字交给 refreshListener
 */
public class AreaAddWindowHint extends Dialog {

	public interface PeriodListener {
		void refreshListener(String text);
	}

	public AreaAddWindowHint(Context context, int theme, String title, final PeriodListener listener,
			final String message) {
		super(context, theme);
		setContentView(R.layout.window_area_hint);

		((TextView) findViewById(R.id.tvTitle)).setText(title);
		((TextView) findViewById(R.id.message)).setText(message);
		((Button) findViewById(R.id.confirm_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so the listener runs after the dialog has already
				// closed; with a null listener the click only closes it.
				dismiss();
				if (listener != null) {
					listener.refreshListener(message);
				}
			}
		});
	}
}
