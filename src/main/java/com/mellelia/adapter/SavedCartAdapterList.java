/*
 * Lists saved carts, with each row showing the save date, description, total item count, total
 * price, and an icon for whether the cart was sent. The count and total are worked out again on
 * every bind from the cart's items: quantities are summed, and each quantity is multiplied by the
 * price shown for that product. Delete and restore clicks pass the row position and the clicked
 * view to the listener set through setCustomButtonListner.
 */
package com.mellelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelia.activity.R;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.SavedCartItem;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class SavedCartAdapterList extends ArrayAdapter<SavedCartItem> {
	
	private ArrayList<SavedCartItem> items;
	
	private String configFileName;
	
	private DataBaseHelper dbHelper;
	
	private Users user;
	
	/**
	 * Stays null until setCustomButtonListner is called, and every click handler checks it first.
	 */
	customButtonListener customListner;
	
	public interface customButtonListener {
		public void onButtonClickListner(int position,View view);
	}

    public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

	public SavedCartAdapterList(Context context, int textViewResourceId,
			ArrayList<SavedCartItem> items, String configFileName, DataBaseHelper dbHelper, Users user) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.configFileName = configFileName;
		this.dbHelper= dbHelper;
		this.user=user;
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Utility utility= new Utility();
			String selectedLang = utility.getConfigSelectedLanguage(getContext(), configFileName);
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			v = vi.inflate(R.layout.saved_cart_item, null);
				
			holder = new ViewHolder();
			holder.dateText = (TextView) v.findViewById(R.id.date);
			holder.descriptionText = (TextView) v.findViewById(R.id.description);
			holder.numberText = (TextView) v.findViewById(R.id.elementNumber);
			holder.priceText = (TextView) v.findViewById(R.id.price);
			holder.delBtn = (ImageView) v.findViewById(R.id.delete_item);
			holder.restoreBtn = (ImageView) v.findViewById(R.id.restore_cart);
			holder.status = (ImageView) v.findViewById(R.id.status);
				 
			// Handlers set at inflation capture the position the view was first built for, and the
			// binding step below replaces both for non-null items.
			holder.delBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
					
				}
			});
			
			holder.restoreBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
					
				}
			});
				 
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		SavedCartItem savedCartItem = items.get(position);
 

	
		// A null item leaves a recycled row showing its previous contents.
		if (savedCartItem != null) {
			
			int qta = 0;
			
			float price = 0;
			
			ArrayList<CartItem> cartItemList = savedCartItem.getCartItemList();
			
			// An empty cart list gives a count of 0 and a total of 0.00.
			for (CartItem item : cartItemList) {
				
				qta += item.getQta();
				
				Map vatMap = utility.getProductPriceForUser(item.getProduct().getPriceForUser(), getContext(), configFileName);
				// A comma decimal separator is turned into a dot before parsing, so "12,50" with
				// quantity 2 adds 25.0. A value that is not numeric makes parseFloat throw.
				price += (item.getQta() * Float.parseFloat(vatMap.get("vatValue").toString().replace(",", ".")));
			}
			
			// The pattern gives at least one integer digit and exactly two decimals, so 25 becomes
			// "25.00" and 0.5 becomes "0.50", using the default locale's symbols.
			DecimalFormat df = new DecimalFormat("##0.00");

			// Day-month-year with 24-hour time, in the device's default time zone.
			holder.dateText.setText((new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(savedCartItem.getDate()));
			holder.descriptionText.setText(savedCartItem.getDescription());
			holder.numberText.setText(getContext().getResources().getString(R.string.productNumber)+" "+qta);
			holder.priceText.setText(getContext().getResources().getString(R.string.savedCartTotal)+" "+df.format(price));
			
			// A sent cart shows the done icon and an unsent one shows the save icon, and both
			// cases are set so a recycled row never keeps the wrong icon.
			if(savedCartItem.isSended()){
				holder.status.setImageResource(R.drawable.ic_done_black_24dp);
			}else{
				holder.status.setImageResource(R.drawable.ic_save_black_24dp);
			}
			
			
			// Set again on every bind so restore and delete report the row's current position.
			holder.restoreBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
					
				}
			});
				 
			holder.delBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
				}
			});
		

		}
		return v;
	}

	/**
	 * Holds the child views found at inflation for reuse when the row is recycled.
	 */
	private class ViewHolder {
		TextView dateText;
		TextView descriptionText;
		TextView priceText;
		TextView numberText;
		ImageView delBtn;
		ImageView restoreBtn;
		ImageView status;
	}

}
