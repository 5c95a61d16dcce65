/*
 * Shows a grid of icons built from the given resource ids and reports one result to a single
 * listener: the picked position, or RESPONSE_NONE on cancel. The dialog then dismisses itself. The
 * layout and handlers are built in show() rather than in the constructor, so setOnResponseListener
 * can be chained before show(). IconAdapter supplies a tinted ImageView for each position and
 * reuses recycled views.
 */
package eu.dranotro.android.neutralizer.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import eu.dranotro.android.neutralizer.R;

public class MaterialIconDialog extends Dialog {
	
	/**
	 * No icon was selected.
	 */
	public static final int RESPONSE_NONE = -1;
	
	private GridView gridView;
	private Button cancelButton;
	private OnResponseListener onResponseListener;
	private ColorFilter iconColorFilter;
	/**
	 * Icons in display order. A reported position indexes straight into this array.
	 */
	private int[] resIds;
	
	/**
	 * Creates an icon dialog with list of resource ids.<br>
	 * When an icon is received, the response listener is notified
	 * with the icon index in the list of ids.
	 * 
	 * @param context
	 * @param resIds
	 */
	public MaterialIconDialog(Context context, int[] resIds) {
		super(context);
		this.resIds = resIds;
		// Built once and shared by all grid items, so scrolling does not create new filters.
		this.iconColorFilter = new PorterDuffColorFilter(
				context.getResources().getColor(R.color.dialog_icon), PorterDuff.Mode.SRC_ATOP);
	}
	
	/**
	 * Sets the response listener.<br>
	 * The response at -1 means the user clicked the cancel button or close the dialog.
	 * 
	 * @param onResponseListener
	 * @return
	 */
	public MaterialIconDialog setOnResponseListener(OnResponseListener onResponseListener) {
		this.onResponseListener = onResponseListener;
		return this;
	}
	
	@Override
	public void show() {
		// Must run before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_icon);
		gridView = (GridView) findViewById(R.id.dialog_select_icon_grid_view);
		gridView.setAdapter(new IconAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long rowId) {
				// The listener runs before dismiss, so it still sees the dialog open. The position
				// matches the index in resIds.
				notifyResponse(position);
				dismiss();
			}
		});
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancel();
			}
		});
		setCanceledOnTouchOutside(true);
		// Back press and touches outside also go through doCancel, so the listener hears
		// RESPONSE_NONE exactly as it would from the cancel button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				doCancel();
			}
		});
		super.show();
	}
	
	private void doCancel() {
		// -1 cannot collide with grid positions, which start at 0.
		notifyResponse(RESPONSE_NONE);
		dismiss();
	}
	
	private void notifyResponse(int response) {
		if (null != onResponseListener) {
			onResponseListener.onResponse(response);
		}
	}
	
	/**
	 * Describes the behaviour when {@link MaterialIconDialog} receives a response.
	 */
	public static interface OnResponseListener {
		public void onResponse(int response);
	}
	
	private class IconAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return resIds.length;
		}

		@Override
		public Integer getItem(int position) {
			return resIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Inflate only when there is no recycled view. Passing the parent without attaching
			// gives the item correct layout params.
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) 
						getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				imageView = (ImageView) inflater.inflate(
						R.layout.dialog_select_icon_item, parent, false);
			} else {
				imageView = (ImageView) convertView;
			}
			// The image and filter are set on every call, because a recycled view may still show
			// another position's icon.
			imageView.setImageResource(resIds[position]);
			imageView.setColorFilter(iconColorFilter);
			return imageView;
		}
		
	}

}
