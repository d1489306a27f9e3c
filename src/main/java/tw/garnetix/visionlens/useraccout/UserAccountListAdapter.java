/*
 * Backs a list view with a list of string-keyed maps, one map per row, showing the "productName"
 * and "CardID" values as title and subtitle plus an icon. The adapter keeps the caller's list
 * itself rather than a copy, so changes made through addItem or elsewhere appear once the view is
 * refreshed; removeItem refreshes on its own.
 */
package tw.garnetix.visionlens.useraccout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.garnetix.visionlens.R;

public class UserAccountListAdapter extends BaseAdapter {
	
	private ArrayList<HashMap<String, Object>> custListData = null;
	private Context context; 

	public UserAccountListAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.custListData = items;
    }


	@Override
	public int getCount() {
		// A null list counts as zero rows, but getItem and getView index the list directly and
		// assume it is set.
		return custListData != null ? custListData.size() : 0;
	}

	@Override
	public HashMap<String,Object> getItem(int position) {
		return custListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_list_cell, null);
		}
		
		HashMap<String,Object> custData = custListData.get(position);

		TextView txtTitle = (TextView)convertView.findViewById(R.id.textTitle);
		txtTitle.setText((String) custData.get("productName"));
	
		TextView textSubTitle = (TextView)convertView.findViewById(R.id.textSubTitle);
		textSubTitle.setText((String) custData.get("CardID"));

		((ImageView)convertView.findViewById(R.id.imgCustomIcon)).setImageResource(R.drawable.customediticon);
		if (custData.containsKey("iconImage")) {
			Object imgObj = custData.get("iconImage");
			// The "iconImage" value must be a Bitmap; any other type fails the cast below.
			if (imgObj!=null) {
				ImageView imgCustIcon = (ImageView)convertView.findViewById(R.id.imgCustomIcon);
				imgCustIcon.setImageBitmap((Bitmap)imgObj);
        	}
		}
		return convertView;
	}


	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list after adding.
	 */
	public void addItem(HashMap<String,Object> obj) {
		custListData.add(obj);
	}


	public void removeItem(int pos) {
		custListData.remove(pos);
		this.notifyDataSetChanged();
	}
}
