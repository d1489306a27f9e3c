/*
 * Builds a row of tab buttons, each inflated from a layout and filled from a TabButtonObject.
 * addTab appends to objList and tabButtonList together, so one index names both a tab's settings
 * and its view. A touch-down on a tab that is not selected calls setSelectedTab, which sets the
 * old tab back to its off look and gives the new one its on look, then tells the listener. lastTab
 * holds the view of the selected tab, and the first tab added is selected at once.
 */
package tw.garnetix.visionlens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabButtonGroup extends LinearLayout implements View.OnTouchListener {

	public interface OnTabChangedListener {
		public void onTabChanged (View v);
	}
	
	private Context mContext;
	private View lastTab = null;
	private OnTabChangedListener mListener = null;
	private ArrayList<TabButtonObject> objList;
	private ArrayList<View> tabButtonList;
	
	public TabButtonGroup(Context context) {
		super(context);
		mContext = context;
		objList = new ArrayList<TabButtonObject>();
		tabButtonList = new ArrayList<View>();
	}
	
	public void addTab (TabButtonObject obj) {
		objList.add(obj);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewBtn = inflater.inflate(R.layout.tab_button, null);
		// A negative id falls back to the 1-based tab count; for example, the third tab added gets
		// id 3.
		if (obj.id >= 0) viewBtn.setId(obj.id);
		else viewBtn.setId(objList.size());
		
		if (obj.text != null) {
			TextView txtName = (TextView) viewBtn.findViewById(R.id.txtName);
			txtName.setText(obj.text);
			txtName.setTextColor(0xFFCCCCCC);
		}
		// New tabs start with the icon for the unselected state; the selected icon is applied by
		// setSelectedTab.
		if (obj.untabIconId > 0) {
			ImageView imgIcon = (ImageView) viewBtn.findViewById(R.id.imgIcon);
			imgIcon.setImageBitmap(Util.getRescourceBitmap(mContext.getResources(), obj.untabIconId));
		}
		
		viewBtn.setOnTouchListener(this);
		tabButtonList.add(viewBtn);
		// The first tab is marked selected without notifying the listener.
		if (objList.size() == 1) {
			setSelectedTab(0);
		}
		
		// Every tab gets an equal share of the group's width
		LayoutParams params = new LinearLayout.LayoutParams(
				0 , 
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		params.weight = 1.f;
		addView(viewBtn, params);
		// With three tabs the weight sum is 3, so each weight of 1 takes a third of the width.
		setWeightSum(objList.size());
	}
	
	/**
	 * index must be a valid position in both lists. lastTab is restyled first, so reselecting the
	 * current tab would leave it styled as on.
	 */
	public void setSelectedTab (int index) {
		View tabbedView = tabButtonList.get(index);
		TabButtonObject obj = objList.get(index);
		
		if (lastTab != null) {
			TabButtonObject objLast = objList.get(findIndexByView(lastTab));
			if (objLast.untabIconId != -1) {
				ImageView imgIcon = (ImageView) lastTab.findViewById(R.id.imgIcon);
				imgIcon.setImageBitmap(Util.getRescourceBitmap(mContext.getResources(), objLast.untabIconId));
			}
			if (objLast.text != null) {
				TextView txtName = (TextView) lastTab.findViewById(R.id.txtName);
				txtName.setTextColor(getResources().getColor(R.color.txt_tab_off));
			}
		}
		if (obj.tabIconId != -1) {
			ImageView imgIcon = (ImageView) tabbedView.findViewById(R.id.imgIcon);
			imgIcon.setImageBitmap(Util.getRescourceBitmap(mContext.getResources(), obj.tabIconId));
		}
		if (obj.text != null) {
			TextView txtName = (TextView) tabbedView.findViewById(R.id.txtName);
			txtName.setTextColor(getResources().getColor(R.color.txt_tab_on));
		}
		
		lastTab = tabbedView;

	}
	
	/**
	 * Compares by reference and returns -1 when the view is not one of the tabs.
	 */
	private int findIndexByView (View view) {
		int index = -1;
		for (int i = 0; i < tabButtonList.size(); i++) {
			if (view == tabButtonList.get(i)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public void setOnTabChangedListener (OnTabChangedListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN changes the selection, and every other event is consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning false on the down event for the current tab means that gesture's later
			// events are not sent to this listener.
			if (v == lastTab) return false;
			setSelectedTab(findIndexByView(v));
			
			if (mListener != null) mListener.onTabChanged(v);
		}
		return true;
	}
}
