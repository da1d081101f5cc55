/*
 * Hosts a product thumbnail bar plus two overlay pages, and routes user actions outward. The attrs
 * constructor builds the bar and registers a selector, so each selection reuses one inflated
 * product panel, fills in its price, buttons and image, and fades it in on top. initView must run
 * after the layout's children exist: it moves the bar's view into the scroll container and wires
 * the buttons that show the about and thanks pages or call the ActionRequestDelegate. Purchases go
 * to the PurchaseHandler, which reports back through a CompletionHandler before the panel closes.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrenex.hj_story.util.SkuDetails;
import com.evrenex.hj_story.util.ViewUtility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraView extends FrameLayout {
	private static boolean mDebugLog = AppConfig.debug & false;
	/**
	 * Created only by the attrs constructor and only outside edit mode; initView and the
	 * forwarding methods below depend on it.
	 */
	ProductThumbnailBar imagePackViewDelegate;
	/**
	 * The shared product panel. It is null until the first selection and again after
	 * removeProductInfoView finishes, so the next selection inflates a new one.
	 */
	LinearLayout productInfo;
	ViewGroup pageAbout, pageThanks;
	ActionRequestDelegate actionRequestDelegate;
	PurchaseHandler purchaseHandler;

	public void setActionRequestDelegate(ActionRequestDelegate delegate) {
		this.actionRequestDelegate = delegate;
	}

	public ExtraView(Context context) {
		super(context);
	}

	public void SetOwnImagepack(String sku) {
		imagePackViewDelegate.SetOwnImagepack(sku);
	}

	/**
	 * Fades the panel out and only then detaches it and clears the field, so the panel stays
	 * visible for the whole fade.
	 */
	void removeProductInfoView() {
		ViewUtility.fadeOutView(this.productInfo, new Runnable() {
			@Override
			public void run() {
				((ViewGroup) productInfo.getParent()).removeView(productInfo);
				productInfo = null;
			}
		});
	}

	public ExtraView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Edit mode is the layout preview, where the bar and its listeners are skipped.
		if (!isInEditMode()) {
			imagePackViewDelegate = new ProductThumbnailBar(context, attrs);

			imagePackViewDelegate
					.setThumbnailBarSelector(new ProductThumbnailBar.ThumbnailBarSelector() {
						@Override
						public void setCurrent(final JSONObject desc,
								final SkuDetails details) {
							if (productInfo == null) {
								productInfo = (LinearLayout) LayoutInflater
										.from(context).inflate(
												R.layout.productinfo, null);
							}
							Typeface bold = FontFactory.instance()
									.createFromAsset(context.getAssets(),
											"fonts/SF_Cartoonist_Hand_Bold.ttf");
							// A view can have only one parent, so the reused panel is detached
							// before addView below; otherwise the second selection would throw.
							if (productInfo.getParent() != null) {
								((ViewGroup) productInfo.getParent())
										.removeView(productInfo);
							}
							TextView priceLabel = (TextView) productInfo
									.findViewById(R.id.priceLabel);
							priceLabel.setTypeface(bold);
							priceLabel.setText(details.getPrice());

							addView(productInfo);
							ViewUtility.fadeInView(productInfo);

							final Button buttonCancel = (Button) productInfo
									.findViewById(R.id.button_cancel);
							final Button buttonPurchase = (Button) productInfo
									.findViewById(R.id.button_buy);

							// For an owned SKU the cancel button becomes a thank-you button and
							// buying is hidden; otherwise both choices are shown.
							if (imagePackViewDelegate.GetOwnImagepack(details
									.getSku())) {
								buttonCancel
										.setBackgroundResource(R.drawable.iab_button_thankyou);
								buttonPurchase.setVisibility(GONE);
							} else {
								buttonCancel
										.setBackgroundResource(R.drawable.iab_button_nothanks);
								buttonPurchase.setVisibility(VISIBLE);
							}
							final ImageView productImageView = (ImageView) productInfo
									.findViewById(R.id.productImageView);

							buttonCancel
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											removeProductInfoView();
										}
									});

							buttonPurchase
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Without a handler, the buy button just closes the
											// panel.
											if (purchaseHandler == null) {
												removeProductInfoView();
											} else {
												purchaseHandler
														.onPurchase(
																details,
																new CompletionHandler() {
																	@Override
																	public void onComplete(
																			boolean flag) {
																		// The panel stays open when the purchase reports
																		// false, so the user can still retry or cancel.
																		if (flag) {
																			removeProductInfoView();
																		}
																	}
																});
											}
										}
									});

							try {
								final String url = desc.getJSONObject("fields")
										.getString("imageURL");
								// The panel is reused, so only the image of the latest selection
								// is set.
								productImageView.setTag(url);
								DataStorage.getInstance().readImage(
										new DataStorage.ImageCompletionHandler() {
											@Override
											public void onLoad(Bitmap value) {
												// A load that finishes after a newer selection has
												// retagged the view is ignored.
												if (!url.equals(productImageView.getTag())) {
													return;
												}
												// The size is read before the bitmap is set and then
												// pinned as layout params, so the new image does not
												// change the view's size.
												int w = productImageView
														.getMeasuredWidth();
												int h = productImageView
														.getMeasuredHeight();
												productImageView
														.setImageBitmap(value);
												productImageView
														.setLayoutParams(new RelativeLayout.LayoutParams(
																w, h));
											}
										}, url);
							} catch (JSONException e) {
								// A description without fields.imageURL only leaves the image
								// unset; the rest of the panel is already shown.
								e.printStackTrace();
							}
						}
					});
		}
	}

	public void setImagePackData(JSONObject obj, Map<String, SkuDetails> skuDetails) {
		imagePackViewDelegate.setData(obj, skuDetails);
	}

	public void setPurchaseHandler(PurchaseHandler handler) {
		this.purchaseHandler = handler;
	}

	public void initView() {
		final ExtraView view = this;

		if (!isInEditMode()) {
			// The bar's view is created in the constructor but can only be attached here, once the
			// scroll container exists.
			ViewGroup thumbnailBarContentsScrollView = (ViewGroup) findViewById(R.id.thumbnailBarContentsScrollView);
			thumbnailBarContentsScrollView.addView(imagePackViewDelegate
					.getView());

			final View buttonAbout = findViewById(R.id.buttonAbout);
			final View buttonThanks = findViewById(R.id.buttonThanks);
			final View buttonClearCache = findViewById(R.id.buttonClearCache);

			buttonClearCache.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each delegate call is skipped while no delegate is set.
					if (actionRequestDelegate != null) {
						actionRequestDelegate.clearCaches();
					}
				}
			});

			final View buttonTutorial = findViewById(R.id.buttonTutorial);

			buttonTutorial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionRequestDelegate != null) {
						actionRequestDelegate.showGuide();
					}
				}
			});

			// Inflated once with no parent and attached on demand. Being clickable, it consumes
			// taps so they do not reach the views beneath.
			pageThanks = (ViewGroup) inflate(getContext(), R.layout.thanks,
					null);
			pageThanks.setClickable(true);
			final View imageView1 = pageThanks.findViewById(R.id.imageView1);
			View scrollView1 = pageThanks.findViewById(R.id.scrollView1);

			// One listener on the page, its scroll view and its image closes the page wherever it
			// is tapped.
			View.OnClickListener thanksClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtility.fadeOutView(pageThanks, new Runnable() {

						@Override
						public void run() {
							view.removeView(pageThanks);
						}
					});
				}
			};
			scrollView1.setOnClickListener(thanksClickListener);
			imageView1.setOnClickListener(thanksClickListener);
			pageThanks.setOnClickListener(thanksClickListener);

			buttonThanks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing first does nothing when the page is not attached, and it avoids the
					// duplicate-parent error on a repeated tap.
					view.removeView(pageThanks);
					view.addView(pageThanks);
					ViewUtility.fadeInView(pageThanks);
				}
			});

			View.OnClickListener aboutClickListener;
			pageAbout = (ViewGroup) inflate(getContext(), R.layout.about, null);
			pageAbout.setClickable(true);
			View desc = pageAbout.findViewById(R.id.desc);
			scrollView1 = pageAbout.findViewById(R.id.scrollView1);
			View facebook = pageAbout.findViewById(R.id.facebook);
			View email = pageAbout.findViewById(R.id.email);
			// Gives the about page the same tap-anywhere-to-close behaviour as the thanks page.
			aboutClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtility.fadeOutView(pageAbout, new Runnable() {

						@Override
						public void run() {
							view.removeView(pageAbout);
						}
					});
				}
			};
			scrollView1.setOnClickListener(aboutClickListener);
			desc.setOnClickListener(aboutClickListener);
			pageAbout.setOnClickListener(aboutClickListener);
			// No link is opened here; the delegate decides how to handle the URL and the email
			// request.
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDebugLog) {
						Log.d("event", "clickFacebook");
					}
					if (actionRequestDelegate != null) {
						actionRequestDelegate
								.openURL("http://www.facebook.com/sample.page");
					}
				}
			});

			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDebugLog) {
						Log.d("event", "clickEmail");
					}
					if (actionRequestDelegate != null) {
						actionRequestDelegate.openSendEmail(
								"I have a question about HJ Story...",
								"contact@studio.example");
					}
				}
			});

			buttonAbout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same remove-then-add step as the thanks button, but here the fade
					// starts before the page is attached.
					view.removeView(pageAbout);
					ViewUtility.fadeInView(pageAbout);
					view.addView(pageAbout);
				}
			});
		}
	}

	public void selectFirstAvailableProduct() {
		imagePackViewDelegate.selectFirstAvailableProduct();
	}

	public void selectRelatedProduct(JSONObject desc) {
		imagePackViewDelegate.selectRelatedProduct(desc);
	}

	/**
	 * Actions the view cannot perform itself and hands to its host.
	 */
	public interface ActionRequestDelegate {
		public void openSendEmail(String subject, String strTo);

		public void openURL(String strURL);

		public void clearCaches();

		public void showGuide();
	}

	public interface CompletionHandler {
		public void onComplete(boolean result);
	}

	/**
	 * onPurchase must call the handler with true for the product panel to close.
	 */
	public interface PurchaseHandler {
		public void onPurchase(SkuDetails skuDetails,
				CompletionHandler completionHandler);
	}
}
