/*
 * Shows either the top 10 list or the recently list as rows with a like count and a banner image.
 * setListType chooses which one. The setters store references to the caller's lists, and
 * setListType copies the current reference, so it must run after the matching setter for a new
 * list to show.
 */
package tw.garnetix.visionlens.world3d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.garnetix.visionlens.R;

public class World3dListAdapter extends BaseAdapter {
	
	/**
	 * The list currently shown; null until setListType picks one.
	 */
	ArrayList<World3dCellObject> world3dList;
	ArrayList<World3dCellObject> top10List = null;
	ArrayList<World3dCellObject> recentlyList = null;
	private Context mContext;
	/**
	 * Banner height in pixels, -1 until measured. It is computed once, from the first laid-out row
	 * that has an image, and then used for every row.
	 */
	private int bannerHeight = -1;

	public World3dListAdapter(Context context) {
		mContext = context;
    }

	@Override
	public int getCount() {
		return world3dList!=null?world3dList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return world3dList!=null?world3dList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.world3d_list_cell, null);
		}
		
		World3dCellObject obj = world3dList.get(position);

		TextView txtCount = (TextView)convertView.findViewById(R.id.txtCount);
		txtCount.setText(String.valueOf(obj.adLooksGood));
		
		ImageView imgBanner = (ImageView)convertView.findViewById(R.id.imgBanner);
		
		ViewGroup.LayoutParams wParam = imgBanner.getLayoutParams();
		if (obj.image!=null && bannerHeight==-1 && imgBanner.getWidth()!=0) {
			// The height is 37.5% of the width, so 800 px wide gives 300 px.
			bannerHeight = (int)(imgBanner.getWidth() * 0.375f);
		}
		if (bannerHeight>0) {
			wParam.height = bannerHeight;
		}
		
		if (obj.image !=null) {
			imgBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgBanner.setImageBitmap(obj.image);
		}
		else {
			imgBanner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgBanner.setImageResource(R.drawable.ad_downloading);
		}
		
		return convertView;
	}
	
	public void setTop10List(ArrayList<World3dCellObject> list) {
		top10List = list;
	}
	
	public void setRecentlyList(ArrayList<World3dCellObject> list) {
		recentlyList = list;
	}
	
	/**
	 * An unknown type id leaves the shown list unchanged.
	 */
	public void setListType(int type) {
		switch (type) {
		case R.id.tab_top10:
			world3dList = top10List;
			break;
		case R.id.tab_recently:
			world3dList = recentlyList;
			break;
		}
	}


}
