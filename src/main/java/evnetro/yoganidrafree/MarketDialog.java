/*
 * A dialog with two buttons reports the user's choice to a ReadyListener. The go-back button
 * passes false and cancels; the other passes true and dismisses. The listener is called before the
 * dialog closes, and the caller decides what each answer does.
 */
package evnetro.yoganidrafree;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MarketDialog extends Dialog {
	/**
	 * Must be non-null, since both buttons call it.
	 */
	private ReadyListener readyListener;

	public MarketDialog (Context context, ReadyListener rl) {
		super(context);

		readyListener = rl;
	}

	/** Called when the dialog is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_dialog);

		setTitle(R.string.dia_market_title);

		Button button = (Button) findViewById(R.id.goback);
		button.setOnClickListener(new CancelListener());

		Button button_start = (Button) findViewById(R.id.start_cd);
		button_start.setOnClickListener(new OKListener());
	}

	private class CancelListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			readyListener.ready(false);
			cancel();
		}
	}

	private class OKListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			readyListener.ready(true);
			dismiss();
		}
	}

	public interface ReadyListener {
		public void ready(boolean ok);
	}
}
