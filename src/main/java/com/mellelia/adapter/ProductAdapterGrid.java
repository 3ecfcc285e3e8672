/*
 * Binds a product catalogue into a grid, inflating a single- or multi-column cell based on the
 * column count given at construction. Each cell shows the product code, a description chosen for
 * the configured language, the price with currency, a product image and an availability image. It
 * also shows a starting quantity taken from a temporary list or from the product's package
 * quantity. That quantity is written back onto the product with setTempQta, so the products in the
 * list carry what each cell shows. Add-to-cart, plus and minus clicks pass the position and the
 * clicked view to one listener.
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

public class ProductAdapterGrid extends ArrayAdapter<Products> {
	
	private ArrayList<Products> items;
	
	private String configFileName;
	
	private boolean packageSearch;
	
	/**
	 * Only the value 1 selects the single-column layout; any other value, including 0 or a
	 * negative one, selects the multi-column layout.
	 */
	private int gridColumnNumber;
	
	customButtonListener customListner;
	
	/**
	 * The count comes from the same list that getView reads, so every position passed to getView
	 * indexes into it.
	 */
	@Override
	public int getCount() {
	    return items.size();
	}

	@Override
	public Products getItem(int position) {
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}
	
	public interface customButtonListener {
		public void onButtonClickListner(int position,View view);
	}

    public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

	public ProductAdapterGrid(Context context, int textViewResourceId,
			ArrayList<Products> items, String configFileName, boolean packageSearch, int gridColumnNumber) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.configFileName = configFileName;
		this.packageSearch=packageSearch;
		this.gridColumnNumber=gridColumnNumber;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Utility utility= new Utility();
		final String selectedLang = utility.getConfigSelectedLanguage(getContext(), configFileName);
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The layout is picked only at inflation. The field is set only in the constructor, so
			// a recycled view always already has the matching layout.
			if(gridColumnNumber==1){
				v = vi.inflate(R.layout.grid_item, null);
			}else{
				v = vi.inflate(R.layout.grid_item_multicolumn, null);
			}
			
			
			holder = new ViewHolder();
			holder.topText = (TextView) v.findViewById(R.id.topText);
			holder.middleText = (TextView) v.findViewById(R.id.middleText);
			holder.bottomText = (TextView) v.findViewById(R.id.bottomText);
			holder.qtaText = (TextView) v.findViewById(R.id.qta);
			holder.imageView = (ImageView) v.findViewById(R.id.productImage);
			holder.availabilityImage = (ImageView) v.findViewById(R.id.productAvailabilityImage);
			holder.addToCart = (ImageView) v.findViewById(R.id.addToCart);
			holder.addQta = (Button) v.findViewById(R.id.addQta);
			holder.subQta = (Button) v.findViewById(R.id.subQta);
				 
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Products product = items.get(position);
	
		
	
		if (product != null) {
			holder.topText.setText(product.getProductCode());
			// The description for the selected language is stored on the product itself before it
			// is shown, so later calls to getDescriptionForUser return the same text.
			product.setDescriptionForUser(product.getSplittedFullDescription(selectedLang));
			holder.middleText.setText(product.getDescriptionForUser());

			// The shown price is the map's "vatValue" entry, built from the user price and the
			// config, prefixed by the currency and a space.
			Map vatMap = utility.getProductPriceForUser(product.getPriceForUser(), getContext(), configFileName);
		
			String vattString= getContext().getString(R.string.vatExcluded);

			if(vatMap.get("vatted").equals(true)){
				vattString= getContext().getString(R.string.vatIncluded);
			}
			
			holder.bottomText.setText(product.getCurrencyForUser() + " " + vatMap.get("vatValue"));
		
				// Each "PRODUCT_CODE" in the small-image template becomes this product's code.
				// Picasso shows the picture icon while loading and on error.
				String imgUrl = product.getImgUrlSmall().replace("PRODUCT_CODE", product.getProductCode());
				
				Picasso.with(getContext()).load(imgUrl)
				.placeholder(R.drawable.ic_action_picture)
				.error(R.drawable.ic_action_picture)
				.into(holder.imageView);
				
				// The availability template comes from a static getter, so all products share it,
				// and it gets the same code substitution.
				String imgAvailabilityUrl = Products.getImgAvailability().replace("PRODUCT_CODE", product.getProductCode());
				
				Picasso.with(getContext()).load(imgAvailabilityUrl)
				.placeholder(R.drawable.ic_action_picture)
				.error(R.drawable.ic_action_picture)
				.into(holder.availabilityImage);
				
				// Starts at 0, so after a read failure, which is shown as a toast, the cell falls
				// through to the package-quantity rule below.
				int qtaFromTempList=0;
				try {
					qtaFromTempList = utility.getProductQuantityInTempList(getContext(), configFileName, product.getProductCode());
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				// Reset first so a recycled cell never keeps the quantity of the product it showed
				// before.
				holder.qtaText.setText("0");
				
				// A positive temp-list quantity wins and is kept on the product for "all in
				// cart". Otherwise, with a package quantity other than null or "0", the temp
				// quantity is reset to 0 and, only for products not yet in the cart, set to the
				// package quantity: "6" shows 6 and sets 6, while a product already in the cart
				// shows 0. A non-numeric package quantity makes parseInt throw.
				if(qtaFromTempList>0){
					holder.qtaText.setText(qtaFromTempList+"");
					product.setTempQta(qtaFromTempList);
				}else{
					if(product.getPackageQta()!=null && !product.getPackageQta().equals("0")){
						holder.qtaText.setText("0");
						product.setTempQta(0);
						if(!product.isProductInCart()){
							holder.qtaText.setText(product.getPackageQta());
							product.setTempQta(Integer.parseInt(product.getPackageQta()));
						}
					}	
				}
							
				
				// Set on every bind so each click reports the cell's current position, which the
				// listener can use to find the product and its temp quantity.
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

	private class ViewHolder {
		TextView topText;
		TextView middleText;
		TextView bottomText;
		TextView middleText2;
		TextView qtaText;
		ImageView imageView;
		ImageView availabilityImage;
		ImageView addToCart;
		Button addQta;
		Button subQta;
		
	}

}
