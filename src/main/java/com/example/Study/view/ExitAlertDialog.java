/*
 * Builds a two-button confirm dialog. Builder collects the title, message and each button's text
 * and DialogInterface listener through chained setters, and create() inflates the layout, fills in
 * the texts and wires the buttons. Setters only store values, so they can be called in any order
 * before create(); calling them afterwards does not change a dialog that is already built.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * 确认对话框（标题、内容、确定和取消），用 Builder 创建
 */
public class ExitAlertDialog extends Dialog {

	public ExitAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 按钮调用各自的监听（监听自己决定是否关闭）；没有监听的按钮直接关闭对话框；
		 * 没有设置文字的按钮不显示
		 */
		public ExitAlertDialog create() {
			// create() always uses the R.style.Dialog theme; the theme argument of the public
			// constructor applies only when the dialog is constructed directly.
			final ExitAlertDialog dialog = new ExitAlertDialog(context, R.style.Dialog);
			dialog.setContentView(R.layout.dialog_normal_layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			bindButton(dialog, (Button) dialog.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) dialog.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * Both buttons share this wiring; which is the DialogInterface.BUTTON_* constant handed to
		 * the listener, so one listener can tell the two buttons apart.
		 */
		private void bindButton(final ExitAlertDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text hides the button with GONE, so it takes no space and no click listener
			// is attached; for example, never calling setNegativeButton leaves only the positive
			// button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
