/*
 * Shows one product's medium image at full size: the product comes from the "product" extra, and
 * Picasso loads its image URL into the layout's image view. Up works as Back.
 */
package com.mellelia.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.mellelia.database.Products;
import com.squareup.picasso.Picasso;

/**
 * The product's picture at full size.
 */
public class ImageDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarColor)));
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.image_detail);

		// The extra is required; without it product is null and the next line fails.
		Products product = (Products) getIntent().getSerializableExtra("product");
		ImageView imageView = (ImageView) findViewById(R.id.productImage);
		// The template's PRODUCT_CODE becomes the product's code; for example, CS300 gives a path
		// ending in /medium/CS300.png.
		String imgUrl = product.getImgUrlMedium().replace("PRODUCT_CODE", product.getProductCode());
		// The same icon is shown while the image loads and if the download fails.
		Picasso.with(getBaseContext()).load(imgUrl).placeholder(R.drawable.ic_action_picture).error(R.drawable.ic_action_picture).into(imageView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
