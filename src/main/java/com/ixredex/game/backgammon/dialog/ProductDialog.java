/*
 * Promotes one purchasable Product in a popup with its title, description and picture, and starts
 * the purchase when the buy button is tapped. The constructor fills the views from the product and
 * picks the image by enum case. onClick dismisses the dialog first and then, for the buy button,
 * calls product.buy with the activity given at construction.
 */
package com.ixredex.game.backgammon.dialog;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixredex.TypefaceInflater;
import com.ixredex.game.backgammon.Activity;
import com.ixredex.game.backgammon.Product;
import com.ixredex.game.backgammon.R;

public class ProductDialog extends android.app.Dialog implements View.OnClickListener
{
	private Product product;
	private Activity activity;
	private Button button;
	private Button exit;
	private TextView title;
	private TextView description;
	private ImageView image;
	
	public ProductDialog(final Activity activity, final Product product)
	{
		super(activity);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		new TypefaceInflater(this).setTypeface("Play-Bold.ttf");
	
		this.activity = activity;
		setContentView(R.layout.product_popup);
		this.product = product;
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		title = (TextView) findViewById(R.id.product_popup_title);
		description = (TextView) findViewById(R.id.product_popup_description);
		image = (ImageView) findViewById(R.id.product_popup_image);
		
		button = (Button) findViewById(R.id.product_popup_button);
		exit = (Button) findViewById(R.id.product_popup_exit);
		
		button.setOnClickListener(this);
		// Passing the activity as the touch listener relies on the game's Activity type
		// implementing View.OnTouchListener.
		button.setOnTouchListener(activity);
		exit.setOnClickListener(this);
		exit.setOnTouchListener(activity);
		
		title.setText(product.title());
		description.setText(product.description());
		
		// Products not listed fall to default and keep the layout's own image; TUTOR also uses its
		// picture as the popup background.
		switch (product)
		{
		case AD_REMOVAL:
			image.setImageResource(R.drawable.additional_no_promotion_popup);
			break;
		case EXPERT:
			image.setImageResource(R.drawable.additional_expert_level_popup);
			break;
		case FULL_VERSION:
			image.setImageResource(R.drawable.additional_premium_popup);
			break;
		case TUTOR:
			image.setImageResource(R.drawable.additional_tutor_popup);
			findViewById(R.id.product_popup_bg).setBackgroundResource(R.drawable.additional_tutor_popup);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) 
	{
		if(view == button)
		{
			// Dismissing before buy means the popup is already closing when the purchase flow
			// takes over the activity.
			dismiss();
			product.buy(activity);
		}
		
		if(view == exit)
		{
			dismiss();
		}
	}
	
	
}
