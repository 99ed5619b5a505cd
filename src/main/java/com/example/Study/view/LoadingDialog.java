/*
 * Shows a loading layout whose status text can be changed while it is visible, and reports its
 * closing to an optional listener.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * 加载中对话框：进度圈和状态文字
 */
public class LoadingDialog extends Dialog {

	/** 对话框关闭时通知 */
	public interface dialogdismissListener {
		void onDismiss();
	}

	private final dialogdismissListener mDismissListener;
	private final TextView m_tvStatus;

	public LoadingDialog(Context context, int theme) {
		this(context, theme, null);
	}

	public LoadingDialog(Context context, int theme, dialogdismissListener listener) {
		super(context, theme);
		mDismissListener = listener;
		setContentView(R.layout.loading_dialog);
		m_tvStatus = (TextView) findViewById(R.id.loading_text);
	}

	/** 更新状态文字 */
	public void updateStatusText(String text) {
		m_tvStatus.setText(text);
	}

	/**
	 * 关闭对话框；若它正显示且给了监听，则通知 onDismiss（按返回键取消时也经过这里）
	 */
	@Override
	public void dismiss() {
		// The state is read before super.dismiss() clears it, so calling dismiss() again on a
		// dialog that is already closed does not call onDismiss a second time.
		boolean wasShowing = isShowing();
		super.dismiss();
		if (wasShowing && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
}
