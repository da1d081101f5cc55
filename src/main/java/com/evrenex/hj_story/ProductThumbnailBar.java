/*
 * Builds a horizontal strip of product thumbnails inside a vertical LinearLayout and reports which
 * product is chosen. setData copies image-pack JSON and the matching SkuDetails into two parallel
 * lists and refreshes the adapter, whose cells read those lists by position. A tap in the list,
 * selectItemAt, selectFirstAvailableProduct and selectRelatedProduct all end in setSelectedIndex.
 * setSelectedIndex hands the row's pack and details to the registered ThumbnailBarSelector. SKUs
 * passed to SetOwnImagepack are kept in ownItems, and their cells show Own instead of a price.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evrenex.hj_story.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductThumbnailBar {
    LinearLayout parentView;
    HorizontialListView listView;

    /**
     * Parallel to skProductDataValueArr: index i of both lists describes the same row, because
     * setData adds to both or to neither.
     */
    ArrayList<JSONObject> dataValueArr = new ArrayList<JSONObject>();
    ArrayList<SkuDetails> skProductDataValueArr = new ArrayList<SkuDetails>();
    /**
     * SKUs marked as owned; this class only ever adds to the set.
     */
    HashSet<String> ownItems = new HashSet<String>();
    JSONObject data; 							//Image data
    Map<String, SkuDetails> productData; 		//Product data
    static boolean mDebug = false;

    public ProductThumbnailBar( Context context , AttributeSet attrSet) {

        parentView = new LinearLayout(context, attrSet);
        parentView.setOrientation(LinearLayout.VERTICAL);

        listView = new HorizontialListView( context, attrSet );
        // mAdapter is a field initializer, so it is already assigned when the constructor body
        // runs.
        listView.setAdapter(mAdapter);   
        // The list is 125 dp tall, converted for this screen; for example 250 px at density 2.0.
        int heightPx = getPixelsFromDp(context, 125);
        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
        listView.setLayoutParams(listViewLayoutParams);
        parentView.addView( listView);
        // The listener passes the row's cell to the two-argument selectItemAt, which forwards only
        // the position to setSelectedIndex.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				selectItemAt(position,
						(ProductImageCell)view);
			}
		});
    }
    
    int getPixelsFromDp(Context context, float dps) {
    	
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    	// Rounds to the nearest pixel: at density 1.5, 125 dp gives 187.5 + 0.5, truncated to 188.
    	return (int)(metrics.density * dps + 0.5f);
    }
    
    private BaseAdapter mAdapter = new BaseAdapter(){
    	
    	@Override
		public int getCount() {
			// Counts every key in data. Keys whose value is not a JSON object, or that have no
			// product details, are skipped in setData, so a position can pass the end of
			// dataValueArr; such cells stay blank.
			return null == data ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new cell is inflated on every call; convertView is not reused.
			ProductImageCell cell = (ProductImageCell)LayoutInflater.from(parent.getContext()).inflate(R.layout.productimagecell, null);

            cell.initView();
            

            if ( position < dataValueArr.size() && position >= 0) {
                JSONObject imagePack = dataValueArr.get(position);
                SkuDetails productDetail = skProductDataValueArr.get(position);
                try {
                    // All four reads come before any setter, so a missing field leaves the cell
                    // with only its font and color.
                    JSONObject fields = imagePack.getJSONObject("fields");
                    String url = fields.getString("thumbnailImageURL");
                    String title = fields.getString("title");
                    String desc = fields.getString("desc");
                    cell.loadImage(url);
                    cell.setDesc(desc);
                    cell.setTitle(title);
                    if (ownItems.contains(productDetail.getSku()))
		                    cell.setPrice("Own");
                    else
                    	cell.setPrice(productDetail.getPrice());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

			return cell;
		}
    };


    /**
     * Only one selector is kept. A later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setThumbnailBarSelector(ThumbnailBarSelector selector) {
        thumbnailBarSelector = selector;

    }


    /**
     * in_data must not be null. Rows follow the key order of in_data. A key with no details in
     * in_productData is skipped in both lists, keeping them aligned.
     */
    public void setData(JSONObject in_data, Map<String, SkuDetails> in_productData) {
        data = in_data;
        productData = in_productData;

        dataValueArr.clear();
        skProductDataValueArr.clear();
        Iterator<?> keys = data.keys();

        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                // A key whose value is not a JSON object throws here; it is logged and left out of
                // both lists.
                JSONObject obj = data.getJSONObject(key);
                SkuDetails productObj = productData.get(key);
                if (productObj == null) continue;

                dataValueArr.add(obj);
                skProductDataValueArr.add(productObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    public void SetOwnImagepack(String sku)
    {
        ownItems.add(sku);
        // Rebuilds the cells, so an owned pack shows "Own" instead of its price.
        mAdapter.notifyDataSetChanged();
    }

    public boolean GetOwnImagepack(String sku)
    {
        return ownItems.contains(sku);
    }

    public interface ThumbnailBarSelector {
        public void setCurrent( JSONObject imagePack, SkuDetails productDetail );
    }

    
    ThumbnailBarSelector thumbnailBarSelector;

    /**
     * Out-of-range indices, such as -1 or anything past the filled rows, are ignored. Nothing is
     * reported if no selector is set.
     */
    public void setSelectedIndex(int index) {
        if ( index < dataValueArr.size() && index >= 0) {

        	JSONObject imagePack = dataValueArr.get(index);
            SkuDetails productDetail = skProductDataValueArr.get(index);

            if (thumbnailBarSelector != null)
                thumbnailBarSelector.setCurrent(imagePack, productDetail);
        }

    }

    /**
     * Returns null; the two-argument selectItemAt that receives it does not read its cell
     * argument.
     */
    ProductImageCell getItemAt(int index) {
		return null;
    }
    
    
    public void selectItemAt( int position ) {
    	if ( mDebug ) Log.d("info", "selectItemAt:"+position);
    	// Moves the list's selection first, then reports the row through the two-argument
    	// overload.
    	listView.setSelection(position);
    	selectItemAt(position,
    			getItemAt(position));
    }
    
    public void selectFirstAvailableProduct() {
		// Does nothing when no row survived the filtering in setData.
		if ( dataValueArr == null || dataValueArr.size() == 0) return;
		selectItemAt(0);
    }

    public void selectRelatedProduct(JSONObject imageDesc) {
        // Stays -1 if fields or imagePack is missing, which skips the search entirely.
        int imageDescPackPk = -1;
        try {
            imageDescPackPk = imageDesc.getJSONObject("fields").getInt("imagePack");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if ( imageDescPackPk >= 0 ) {    // has pack and value.
            for ( int i = 0 ; i < dataValueArr.size() ; i ++) {
                JSONObject object =  dataValueArr.get(i);
                try {
                    // Rows without a pk are logged and skipped. The first match wins: imagePack 7
                    // selects the first row whose pk is 7.
                    int pk = object.getInt( "pk" );
                    if ( imageDescPackPk == pk ) {
                        this.selectItemAt( i );
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }	    			
            }
        }

    }
    
    void selectItemAt (int position, ProductImageCell v) {
       setSelectedIndex(position);
       if ( mDebug ) Log.d("event", "position:"+position);
    }
    
    /**
     * The caller adds this container to its own layout; the list lives inside it.
     */
    View getView() {
        return parentView;
    }
    
    
}
