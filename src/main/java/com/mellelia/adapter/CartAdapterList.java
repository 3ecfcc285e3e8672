/*
 * Builds each shopping-cart row by reusing or inflating a cart_item view and reloading the row's
 * product from the database by barcode. The row then shows the current code, the description for
 * the configured language, the price and the image, next to the quantity stored on the cart item.
 * The delete, plus and minus controls all pass the row position and the clicked view to the one
 * listener set through setCustomButtonListner, which must tell the actions apart by the view. The
 * language and price settings come from the config file named at construction.
 */
package com.mellelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelia.activity.R;
import com.mellelia.database.CartItem;
import com.mellelia.database.DataBaseHelper;
import com.mellelia.database.Products;
import com.mellelia.database.Users;
import com.mellelia.utils.Utility;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class CartAdapterList extends ArrayAdapter<CartItem> {
	
	/**
	 * This is the same list handed to the superclass, and getView reads the row at each position
	 * directly from it.
	 */
	private ArrayList<CartItem> items;
	
	private String configFileName;
	
	private DataBaseHelper dbHelper;
	
	private Users user;
	
	/**
	 * Stays null until setCustomButtonListner is called, and every click handler checks it, so
	 * clicks before then do nothing.
	 */
	customButtonListener customListner;
	
	public interface customButtonListener {
		public void onButtonClickListner(int position,View view);
	}

    public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

	public CartAdapterList(Context context, int textViewResourceId,
			ArrayList<CartItem> items, String configFileName, DataBaseHelper dbHelper, Users user) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.configFileName = configFileName;
		this.dbHelper= dbHelper;
		this.user=user;
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Utility utility= new Utility();
		final String selectedLang = utility.getConfigSelectedLanguage(getContext(), configFileName);
		View v = convertView;
		ViewHolder holder;

		// Child views are looked up only for a freshly inflated view; a recycled view brings them
		// back through the tag set below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			v = vi.inflate(R.layout.cart_item, null);
				
			holder = new ViewHolder();
			holder.topText = (TextView) v.findViewById(R.id.topText);
			holder.middleText = (TextView) v.findViewById(R.id.middleText);
			holder.bottomText = (TextView) v.findViewById(R.id.bottomText);
			holder.imageView = (ImageView) v.findViewById(R.id.productImage);
			holder.delBtn = (ImageView) v.findViewById(R.id.delete_item);
			holder.qtaText = (TextView) v.findViewById(R.id.qta);
			holder.addQta = (Button) v.findViewById(R.id.addQta);
			holder.subQta = (Button) v.findViewById(R.id.subQta);
				 
			// This handler captures the position the view was first built for, and the binding
			// step below replaces it whenever the row has a product.
			holder.delBtn.setOnClickListener(new View.OnClickListener() {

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

		CartItem cartItem = items.get(position);
 
		Products product = cartItem.getProduct();
		
		// Any failure here is printed and swallowed, for example get(0) throwing on an empty
		// result. The row then falls back to the product already held by the cart item.
		try{
			ArrayList<Products> products = dbHelper.findProduct(product.getBarcode(), user, false);
			product = products.get(0);		
		}catch(Exception e){
			e.printStackTrace();
		}
	
		// product is null only if the cart item holds none or the lookup's first element is null;
		// the recycled view then keeps its previous contents.
		if (product != null) {
			holder.topText.setText(product.getProductCode());
			product.setDescriptionForUser(product.getSplittedFullDescription(selectedLang));
			holder.middleText.setText(product.getDescriptionForUser());
			// The shown price is the "vatValue" entry of the map built from the user price and the
			// config, prefixed by the currency and a space.
			Map vatMap = utility.getProductPriceForUser(product.getPriceForUser(), getContext(), configFileName);
			holder.bottomText.setText(product.getCurrencyForUser() + " " + vatMap.get("vatValue"));

			holder.delBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
				}
			});
			
			// Listeners are set again on every bind, so a recycled row reports its current
			// position and not the one it was created for.
			holder.addQta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
				}
			});
			
			holder.subQta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
				}
			});
				
			holder.qtaText.setText(cartItem.getQta()+"");
			
			// The small-image URL is a template, and each "PRODUCT_CODE" in it is replaced with
			// this product's code. Picasso shows the picture icon while loading and again if the
			// load fails.
			String imgUrl = product.getImgUrlSmall().replace("PRODUCT_CODE", product.getProductCode());
			
			Picasso.with(getContext()).load(imgUrl)
			.placeholder(R.drawable.ic_action_picture)
			.error(R.drawable.ic_action_picture)
			.into(holder.imageView);
				 
		}
		return v;
	}

	/**
	 * Holds the child views found at inflation, so rebinding a recycled row needs no further
	 * lookups.
	 */
	private class ViewHolder {
		TextView topText;
		TextView middleText;
		TextView bottomText;
		TextView middleText2;
		TextView qtaText;
		ImageView imageView;
		ImageView delBtn;
		Button qtaBtn;
		Button addQta;
		Button subQta;
	}

}
