/*
 * Binds products into list rows inflated from product_item. Each row shows the code, the
 * description already stored on the product, the price with currency, the product and availability
 * images, and the quantity now in the cart as read through the config file. Unlike the grid
 * adapter, it neither picks a description by language nor sets a quantity on the product. It only
 * reads product data. Add-to-cart, plus and minus clicks pass the row position and the clicked
 * view to the listener set through setCustomButtonListner.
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
import android.widget.Toast;

import com.mellelia.activity.R;
import com.mellelia.database.Products;
import com.mellelia.utils.Utility;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ProductAdapterList extends ArrayAdapter<Products> {

	/**
	 * This is the same list handed to the superclass, and getView reads the row at each position
	 * directly from it.
	 */
	private ArrayList<Products> items;
	
	private String configFileName;
	
	/**
	 * Null until setCustomButtonListner is called, and every click handler checks it first.
	 */
	customButtonListener customListner;
	
	public interface customButtonListener {
		public void onButtonClickListner(int position,View view);
	}

    public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

	public ProductAdapterList(Context context, int textViewResourceId,
			ArrayList<Products> items, String configFileName) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.configFileName=configFileName;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Utility utility= new Utility();
		
		View v = convertView;
		ViewHolder holder;

		// Child views are looked up only when a view is inflated; recycled views return them
		// through their tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			v = vi.inflate(R.layout.product_item, null);
				
			holder = new ViewHolder();
			holder.topText = (TextView) v.findViewById(R.id.topText);
			holder.middleText = (TextView) v.findViewById(R.id.middleText);
			holder.bottomText = (TextView) v.findViewById(R.id.bottomText);
			holder.qtaText = (TextView) v.findViewById(R.id.qta);
			holder.imageView = (ImageView) v.findViewById(R.id.productImage);
			holder.availabilityImage = (ImageView) v.findViewById(R.id.productAvailabilityImage);
			holder.addToCart = (Button) v.findViewById(R.id.addToCart);
			holder.addQta = (Button) v.findViewById(R.id.addQta);
			holder.subQta = (Button) v.findViewById(R.id.subQta);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Products product = items.get(position);
		

		// A null product leaves a recycled row showing its previous contents.
		if (product != null) {
			holder.topText.setText(product.getProductCode());
			// No language-specific description is chosen here, so the row shows whatever text
			// getDescriptionForUser already holds.
			holder.middleText.setText(product.getDescriptionForUser());

			// The shown price is the "vatValue" entry of the map built from the user price and the
			// config, prefixed by the currency and a space.
			Map vatMap = utility.getProductPriceForUser(product.getPriceForUser(), getContext(), configFileName);
		
			String vattString= getContext().getString(R.string.vatExcluded);

			if(vatMap.get("vatted").equals(true)){
				vattString= getContext().getString(R.string.vatIncluded);
			}
			
			holder.bottomText.setText(product.getCurrencyForUser() + " " + vatMap.get("vatValue"));
			
			// Each "PRODUCT_CODE" in the small-image template becomes this product's code, and the
			// picture icon covers both loading and failure.
			String imgUrl = product.getImgUrlSmall().replace("PRODUCT_CODE", product.getProductCode());	
			
			Picasso.with(getContext()).load(imgUrl)
			.placeholder(R.drawable.ic_action_picture)
			.error(R.drawable.ic_action_picture)
			.into(holder.imageView);
			
			// The availability template comes from a static getter shared by all products, and it
			// gets the same code substitution.
			String imgAvailabilityUrl = Products.getImgAvailability().replace("PRODUCT_CODE", product.getProductCode());
			
			Picasso.with(getContext()).load(imgAvailabilityUrl)
			.placeholder(R.drawable.ic_action_picture)
			.error(R.drawable.ic_action_picture)
			.into(holder.availabilityImage);
			
			// Shows the cart quantity string exactly as returned. On a read failure the message
			// appears as a toast and the quantity text stays 0, not a recycled row's quantity.
			holder.qtaText.setText("0");
			try {
				String qtaFromCart = utility.getProductQuantityInCart(getContext(), configFileName, product.getProductCode());
				holder.qtaText.setText(qtaFromCart);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			// All three listeners are set on every bind, so a recycled row reports its current
			// position and the listener tells the actions apart by the view.
			holder.addToCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (customListner != null) {
						customListner.onButtonClickListner(position, v);
					}
					
				}
			});
			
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
				
				 
		}
		
		return v;
	}

	/**
	 * Holds the child views found at inflation, so a recycled row is rebound without further
	 * lookups.
	 */
	private class ViewHolder {
		TextView topText;
		TextView middleText;
		TextView bottomText;
		TextView middleText2;
		TextView qtaText;
		ImageView imageView;
		ImageView availabilityImage;
		Button addToCart;
		Button addQta;
		Button subQta;
		
	}

}
