/*
 * Preference whose dialog lists devices with radio buttons and stores the chosen device's short
 * string. The summary row shows the title and the stored device. A click in the list only changes
 * the pending selection held in mSelectedDevice. Closing with OK persists it; any other close
 * reloads the persisted value and resets the radio button. onSetInitialValue seeds the selection,
 * onCreateView builds the row, onBindDialogView wires the list to the shared adapter, and
 * onDialogClosed commits or discards the choice before refreshing the row.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsator.library.wybus.activities.DeviceView;
import com.galsator.library.wybus.activities.WyBusDeviceAdapter;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

/**
 * PreferenceDialog which displays and lets the user pick a wybus Device<br>
 * Device are listed in a listview and can't be changed by this preference
 */
public class WyBusDevicePickerPreference extends DialogPreference
{
	/**
	 * Created once and reused by every dialog opening and by the title row, so its radio-button
	 * index must be kept in step with mSelectedDevice.
	 */
	private WyBusDeviceAdapter mAdapter;
	
	private TextView mTitleTextView;
	private DeviceView mTitleDeviceView;
	
	//string used for communication between onBindDialogView and onDialogClosed
	private String mSelectedDevice;
	
	private ListView mListView;
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Nothing is persisted here; the choice only becomes permanent if the dialog closes
			// positively.
			mSelectedDevice = ((WyBusDevice) mAdapter.getItem(position)).getShortString();
			mAdapter.setRadioButtonIndex(position);
		}
	};
	
	public WyBusDevicePickerPreference(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public WyBusDevicePickerPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mAdapter = new WyBusDeviceAdapter(DeviceDatabase.getInstance(context), context, 
				WyBusDeviceAdapter.STYLE_RADIOBUTTON, false, false);
		
		setDialogLayoutResource(R.layout.wyler_device_picker_preference);
		
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		
		setDialogTitle(R.string.preferences_default_device_dialog_title);
		
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.wyler_device_picker_preference_title, parent, false);
		
		mTitleTextView = (TextView) titleView.findViewById(R.id.title);
		mTitleDeviceView = (DeviceView) titleView.findViewById(R.id.deviceView);
		
		// Needs both views found above. onDialogClosed also calls setTitle, which relies on this
		// view having been created first.
		setTitle();
		
		return titleView;
	}
	
	private void setTitle()
	{
		mTitleTextView.setText(getTitle());
		mTitleDeviceView.setWyBusDevice(mAdapter.getItemByShortString(mSelectedDevice));
	}

	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		if (restoreValue)
		{
			// An empty string is the fallback when nothing has been persisted yet.
			mSelectedDevice = getPersistedString("");
		} 
		else
		{
			mSelectedDevice = "";
		}
		
		mAdapter.setRadioButtonIndex(mAdapter.getPositionByShortString(mSelectedDevice));
	}
	
	@Override
	protected void onBindDialogView(View view) 
	{
		mListView = (ListView) view.findViewById(R.id.ListView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// Scrolls the list so the current selection is visible when the dialog opens.
		mListView.setSelection(mAdapter.getPositionByShortString(mSelectedDevice));
		
		super.onBindDialogView(view);	
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		//If the user clicked on positive button, persist the string. 
		if(positiveResult) 
		{
			persistString(mSelectedDevice);
		}
		else
		{
			//if the user cancels the dialog, we must reset the selected device and its radio button
			mSelectedDevice = getPersistedString("");
			// Discards clicks made during this opening, so the next time the dialog opens it shows
			// the stored device.
			mAdapter.setRadioButtonIndex(mAdapter.getPositionByShortString(mSelectedDevice));
		}
		
		// Runs on both outcomes so the row always reflects the committed device.
		setTitle();
	}
}
