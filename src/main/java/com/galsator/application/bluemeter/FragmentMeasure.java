/*
 * Shows live readings from one to three measuring channels in a user-selected display style, with
 * zero-offset handling, zoom and CSV logging. Each incoming value goes through onValueReceived, is
 * stored per axis in a shared Value3D, and is then pushed to the child display fragments currently
 * listed in mCurrentDisplayFragments. onAttach builds every child fragment up front, onCreateView
 * picks a layout by channel count, and onViewCreated binds the containers. onCreateOptionsMenu
 * wires the two spinners, whose selections drive setDisplay and the unit change. In 1D mode each
 * channel has its own fragment, while in 2D mode one fragment shows an X/Y pair of channels.
 */
package com.galsator.application.bluemeter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.galsator.application.bluemeter.measure.DisplayFragment;
import com.galsator.application.bluemeter.measure.DisplayFragment2DLed;
import com.galsator.application.bluemeter.measure.DisplayFragment2DTarget;
import com.galsator.application.bluemeter.measure.DisplayFragmentBubble;
import com.galsator.application.bluemeter.measure.DisplayFragmentCube;
import com.galsator.application.bluemeter.measure.DisplayFragmentHorizon;
import com.galsator.application.bluemeter.measure.DisplayFragmentLed;
import com.galsator.application.bluemeter.measure.DisplayFragmentNeedle;
import com.galsator.application.bluemeter.measure.DisplayFragmentNumber;
import com.galsator.application.bluemeter.measure.ZoomLevel;
import com.galsator.library.wybus.DisplayUnit;
import com.galsator.library.wybus.WyBusValue;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.IOException;
import java.util.Date;

public class FragmentMeasure extends BaseFragment
{
	/**
	 * Indexes into the main activity's device list and into the per-channel arrays below;
	 * DEVICE_COUNT sizes those arrays.
	 */
	private static final int					DEVICE_A						= 0;
	private static final int					DEVICE_B						= 1;
	private static final int					DEVICE_C						= 2;
	private static final int					DEVICE_D						= 3;
	private static final int					DEVICE_COUNT					= 4;
	/**
	 * Stays null until the first CSV line is stored; shareCsv treats null as an empty log, and
	 * onDetach closes the writer and nulls it so the next session creates a new file.
	 */
	private CsvWriter							mCsvWriter						= null;
	/**
	 * Holds one of the ZERO_MODE_* values. setZeroMode assigns it before talking to the device, so
	 * the mode-image toggle reads the requested mode even while a relative zero is still pending.
	 */
	private int									mCurrentZeroMode;
	private static final int					ZERO_MODE_RELATIVE				= 0;
	private static final int					ZERO_MODE_ABSOLUTE				= 1;
	/**
	 * Internal display ids; the display spinner listener maps its drawable item ids to them, and
	 * setDisplay compares against them. The numeric order does not follow the spinner order.
	 */
	private static final int					DISPLAY_TYPE_NUMBER				= 0;
	private static final int					DISPLAY_TYPE_2D_TARGET			= 3;
	private static final int					DISPLAY_TYPE_BUBBLE				= 1;
	private static final int					DISPLAY_TYPE_3D_CUBE			= 4;
	private static final int					DISPLAY_TYPE_NEEDLE				= 2;
	private static final int					DISPLAY_TYPE_LED				= 5;
	private static final int					DISPLAY_TYPE_2D_LED				= 6;
	private static final int					DISPLAY_TYPE_3D_ROTATION		= 7;
	/**
	 * 1D puts one fragment in each channel container; 2D puts one fragment in each channel-pair
	 * container.
	 */
	private static final int					DISPLAY_MODE_1D					= 0;
	private static final int					DISPLAY_MODE_2D					= 1;
	/**
	 * Distinct powers of two, passed as bit flags to PreferencesActivity.checkToolTipMeasure and
	 * setToolTipFlag.
	 */
	private static final int					TOOL_TIP_MASK_BACK_BUTTON		= 1;
	private static final int					TOOL_TIP_MASK_UNITS				= 2;
	private static final int					TOOL_TIP_MASK_GRAPHICS			= 4;
	private static final int					TOOL_TIP_MASK_ABS_REL			= 8;
	private static final int					TOOL_TIP_MASK_SHOWCASE_GENERAL	= 16;
	/**
	 * The display spinner's adapter reports each item's id as a drawable resource id, so the
	 * switch below maps drawables to display types.
	 */
	private final AdapterView.OnItemSelectedListener mSpinnerSelectDisplayOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			logInfo("display item " + id + " selected");
			// An id that matches no case leaves the display unchanged, but its position is still
			// stored below.
			switch ((int) id)
			{
			case R.drawable.action_select_display_text:
				setDisplay(DISPLAY_TYPE_NUMBER);
				break;
			case R.drawable.action_select_display_rotation:
				setDisplay(DISPLAY_TYPE_3D_ROTATION);
				break;
			case R.drawable.action_select_display_bubble:
				setDisplay(DISPLAY_TYPE_BUBBLE);
				break;
			case R.drawable.action_select_display_cube:
				setDisplay(DISPLAY_TYPE_3D_CUBE);
				break;
			case R.drawable.action_select_display_needle:
				setDisplay(DISPLAY_TYPE_NEEDLE);
				break;
			case R.drawable.action_select_display_led:
				// One channel gets the single-axis LED. Any other count gets the cross LED, which
				// pairs channels X/Y in a single fragment.
				if (getMainActivity().getChannelCount() == 1)
				{
					setDisplay(DISPLAY_TYPE_LED);
				}
				else
				{
					setDisplay(DISPLAY_TYPE_2D_LED);
				}
				break;
			case R.drawable.action_select_display_2d_target:
				setDisplay(DISPLAY_TYPE_2D_TARGET);
				break;
			default:
				break;
			}
			// Stored so that onCreateOptionsMenu can restore this selection the next time the menu
			// is built.
			PreferencesActivity.storeLastDisplay(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			logInfo("No display item selected");
		}
	};
	private final AdapterView.OnItemSelectedListener mSpinnerSelectUnitOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Sets the default unit from the selected item and revalidates device A's stored zoom
			// level before the displays redraw.
			DisplayUnit.setDefaultDisplayUnit((DisplayUnit) mSpinnerSelectDisplayUnit.getSelectedItem());
			PreferencesActivity.storeLastUnit(position);
			ZoomLevel.validateZoomLevel(getMainActivity().getDevice(DEVICE_A));
			try
			{
				// Only getDisplayCount slots are filled. In 2D mode the loop reaches a null slot
				// after slot 0, and the catch below ends it. The same catch covers a call made
				// before setDisplay has filled any slot.
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					mCurrentDisplayFragments[i].notifyDisplayUnitChanged();
				}
			}
			catch (NullPointerException e)
			{
				// not yet initialized, ignore
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			logInfo("No unit selected");
		}
	};
	/**
	 * Continuous zoom position in zoom-level units. onViewCreated seeds it from ZoomLevel,
	 * ScaleListener moves it in fractions, and the volume keys overwrite it with a whole level.
	 */
	private float								mScaleFactor;
	/**
	 * One container per channel for 1D displays and one per channel pair for 2D displays.
	 * onViewCreated fills only A, B, C and the first pair container, and ids missing from the
	 * layout stay null.
	 */
	private FrameLayout[]						mDisplayContainerView			= new FrameLayout[DEVICE_COUNT];
	private FrameLayout[]						mDisplayContainer2DView			= new FrameLayout[DEVICE_COUNT / 2];
	private ScaleGestureDetector				mScaleGestureDetector;
	/**
	 * Created once in onAttach and reused across display switches. setDisplay compares these
	 * instances by identity to avoid re-adding a fragment that is already shown.
	 */
	private DisplayFragmentNumber[]				mNumberDisplayFragments			= new DisplayFragmentNumber[DEVICE_COUNT];
	private DisplayFragmentBubble[]				mBubbleDisplayFragments			= new DisplayFragmentBubble[DEVICE_COUNT];
	private DisplayFragmentNeedle[]				mNeedleDisplayFragments			= new DisplayFragmentNeedle[DEVICE_COUNT];
	private DisplayFragmentLed[]				mLedDisplayFragments			= new DisplayFragmentLed[DEVICE_COUNT];
	/**
	 * Two-axis fragments, one per channel pair: index 0 binds devices A/B and index 1 binds C/D.
	 */
	private DisplayFragment2DTarget[]			mTargetDisplayFragments			= new DisplayFragment2DTarget[2];
	private DisplayFragment2DLed[]				mLedCrossDisplayFragments		= new DisplayFragment2DLed[2];
	/**
	 * Created only when there are three channels; with any other count these stay null.
	 */
	private DisplayFragmentCube					mCubeDisplayFragment;
	private DisplayFragmentHorizon				mHorizonDisplayFragment;
	/**
	 * The fragment shown in each container right now, which is the target of onValueReceived and
	 * notifyZoomLevelChanged. In 1D the index is the channel; in 2D only the first channelCount/2
	 * slots are used.
	 */
	private DisplayFragment[]					mCurrentDisplayFragments		= new DisplayFragment[DEVICE_COUNT];
	private int									mCurrentDisplayType;
	/**
	 * Starts at the field default 0, which equals DISPLAY_MODE_1D, so the first setDisplay treats
	 * the screen as 1D.
	 */
	private int									mCurrentDisplayMode;
	/**
	 * Key state of the previous value, used by onValueReceived to detect a press edge.
	 */
	private boolean								mLastKeyPressState				= false;
	private AdapterSelectDisplayGraphic			mSelectDisplayGraphicAdapter;

	private Spinner								mSpinnerSelectDisplayUnit;
	private Spinner								mSpinnerSelectDisplayGraphic;
	/**
	 * Latest X/Y/Z readings with their offsets, shared by value display, CSV rows and relative
	 * zeroing.
	 */
	private Value3D								mValue3D						= new Value3D();
	private ImageView							mAbsRelImage;
	/**
	 * setDisplayZeroMode toggles these so that only the action for switching to the other mode is
	 * visible.
	 */
	private MenuItem							mAbsoluteZero;
	private MenuItem							mRelativeZero;
	private ToolTipRelativeLayout				mToolTipRelativeLayout;
	/**
	 * Each field is non-null while its tooltip is shown and is cleared by
	 * mOnToolTipViewClickedListener.
	 */
	private ToolTipView							mUnitToolTip;
	private ToolTipView							mCloseToolTip;
	private ToolTipView							mGoBackToolTip;
	private ToolTipView							mGraphicsToolTip;
	private ToolTipView							mAbsRelToolTip;

	@Override
	public void onAttach(Context context)
	{
		// Builds all child fragments before any view exists, binding each 1D fragment to device i.
		// The pair fragments always bind A/B and C/D, whatever the channel count.
		super.onAttach(context);
		// init the fragments
		for (int i = 0; i < getMainActivity().getChannelCount(); i++)
		{
			mNumberDisplayFragments[i] = new DisplayFragmentNumber();
			mBubbleDisplayFragments[i] = new DisplayFragmentBubble();
			mNeedleDisplayFragments[i] = new DisplayFragmentNeedle();
			mLedDisplayFragments[i] = new DisplayFragmentLed();
			mNumberDisplayFragments[i].setWyBusDeviceX(getMainActivity().getDevice(i));
			mBubbleDisplayFragments[i].setWyBusDeviceX(getMainActivity().getDevice(i));
			mNeedleDisplayFragments[i].setWyBusDeviceX(getMainActivity().getDevice(i));
			mLedDisplayFragments[i].setWyBusDeviceX(getMainActivity().getDevice(i));

		}
		mTargetDisplayFragments[0] = new DisplayFragment2DTarget();
		mTargetDisplayFragments[1] = new DisplayFragment2DTarget();
		mTargetDisplayFragments[0].setWyBusDeviceX(getMainActivity().getDevice(DEVICE_A));
		mTargetDisplayFragments[0].setWyBusDeviceY(getMainActivity().getDevice(DEVICE_B));
		mTargetDisplayFragments[1].setWyBusDeviceX(getMainActivity().getDevice(DEVICE_C));
		mTargetDisplayFragments[1].setWyBusDeviceY(getMainActivity().getDevice(DEVICE_D));
		mLedCrossDisplayFragments[0] = new DisplayFragment2DLed();
		mLedCrossDisplayFragments[1] = new DisplayFragment2DLed();
		mLedCrossDisplayFragments[0].setWyBusDeviceX(getMainActivity().getDevice(DEVICE_A));
		mLedCrossDisplayFragments[0].setWyBusDeviceY(getMainActivity().getDevice(DEVICE_B));
		mLedCrossDisplayFragments[1].setWyBusDeviceX(getMainActivity().getDevice(DEVICE_C));
		mLedCrossDisplayFragments[1].setWyBusDeviceY(getMainActivity().getDevice(DEVICE_D));
		if (getMainActivity().getChannelCount() == 3)
		{
			mCubeDisplayFragment = new DisplayFragmentCube();
			mHorizonDisplayFragment = new DisplayFragmentHorizon();
		}
		mSelectDisplayGraphicAdapter = new AdapterSelectDisplayGraphic(getMainActivity());

	}

	/**
	 * Called to do initial creation of the fragment. {@link #onCreateView} will be called after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called, and the spinners and zero-mode items
		// are never wired.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = null;
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// For these flavours, the subtitle shows device A's serial number.
		if (App.isFlavourBlueLevel2D() || App.isFlavourBlueClino() || App.isFlavourBlueLevel())
		{
			actionBar.setSubtitle(getString(R.string.fragment_subtitle_connected, getMainActivity().getDevice(DEVICE_A)
					.getSerialNumber()));
		}
		// The layout follows the channel count. Any other count leaves v null, so the fragment has
		// no view.
		switch (getMainActivity().getChannelCount())
		{
		case 1:
			v = inflater.inflate(R.layout.fragment_measure_x, container, false);
			break;
		case 2:
			// The hideable variant contains the axis visibility icons that onViewCreated wires to
			// toggleChannelVisibility.
			if (PreferencesActivity.getAxesCanBeHidden())
			{
				v = inflater.inflate(R.layout.fragment_measure_xy_hideable, container, false);
			}
			else
			{
				v = inflater.inflate(R.layout.fragment_measure_xy, container, false);
			}
			break;
		case 3:
			v = inflater.inflate(R.layout.fragment_measure_xyz, container, false);
			break;
		default:
			// THIS SHOULDN'T HAPPEN
			break;
		}
		return v;
	}

	/**
	 * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has returned, but before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely
	 * created. The fragment's view hierarchy is not however attached to its parent at this point.
	 *
	 * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// enable pinch to zoom
		mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

		// Starts from device A's stored level so that a pinch continues from the current zoom.
		mScaleFactor = ZoomLevel.getZoomLevel(getMainActivity().getDevice(DEVICE_A));
		view.setOnTouchListener(mOnTouchListener);

		// Lookups for containers absent from the chosen layout return null. That is harmless
		// because the loops in setDisplay stop at the channel count.
		mDisplayContainerView[DEVICE_A] = (FrameLayout) view.findViewById(R.id.DisplayFragmentContainerA);
		mDisplayContainerView[DEVICE_B] = (FrameLayout) view.findViewById(R.id.DisplayFragmentContainerB);
		mDisplayContainerView[DEVICE_C] = (FrameLayout) view.findViewById(R.id.DisplayFragmentContainerC);
		logInfo("mDisplayContainerView now valid");
		mDisplayContainer2DView[0] = (FrameLayout) view.findViewById(R.id.DisplayFragment2DContainerA);
		ImageView xAxisVisibility = (ImageView) view.findViewById(R.id.imageVisibilityX);
		ImageView yAxisVisibility = (ImageView) view.findViewById(R.id.imageVisibilityY);

		// The visibility icons exist only in the hideable two-axis layout, hence the null checks.
		if (xAxisVisibility != null)
		{
			xAxisVisibility.setOnClickListener(mOnClickListener);
		}
		if (yAxisVisibility != null)
		{
			yAxisVisibility.setOnClickListener(mOnClickListener);
		}
		mAbsRelImage = (ImageView) view.findViewById(R.id.imageMeasuringMode);
		// The tooltip layout belongs to the activity, not to this fragment's view. onStop clears
		// it.
		mToolTipRelativeLayout = (ToolTipRelativeLayout) getActivity().findViewById(R.id.activity_main_tooltipRelativeLayout);
		view.requestLayout();
		view.invalidate();
		// Every view creation starts in absolute mode: the device gets absolute offsets and
		// Value3D's offset is cleared. The null checks in setDisplayZeroMode cover menu items that
		// are not yet inflated.
		setZeroMode(ZERO_MODE_ABSOLUTE);

		View imageMeasuringMode = view.findViewById(R.id.imageMeasuringMode);
		if (imageMeasuringMode != null)
		{
			imageMeasuringMode.setOnClickListener(mOnClickListener);
		}
		View fab = view.findViewById(R.id.fab_relativeZero);
		if (fab != null)
		{
			fab.setOnClickListener(mOnClickListener);
		}
		fab = view.findViewById(R.id.fab_csv);
		if (fab != null)
		{
			// A resource flag shows or hides the CSV button. A click stores a line, and a long
			// press shares the file.
			fab.setVisibility(getResources().getBoolean(R.bool.default_csv_enabled) ? View.VISIBLE : View.GONE);
			fab.setOnClickListener(mOnClickListener);
			fab.setOnLongClickListener(mOnLongClickListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.options_menu_measure, menu);
		// Both spinners sit inside menu action views and share the inner id actionItemSpinner.
		// Each is looked up within its own action view.
		mSpinnerSelectDisplayGraphic = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.spinner_select_display_graphic)).findViewById(R.id.actionItemSpinner);
		mSpinnerSelectDisplayGraphic.setAdapter(mSelectDisplayGraphicAdapter);

		// The listener is attached before the saved position is restored below, so the restored
		// selection is handled like a user choice and reaches setDisplay.
		mSpinnerSelectDisplayGraphic.setOnItemSelectedListener(mSpinnerSelectDisplayOnItemSelectedListener);

		mSpinnerSelectDisplayUnit = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.spinner_select_display_unit)).findViewById(
				R.id.actionItemSpinner);
		mSpinnerSelectDisplayUnit.setAdapter(new AdapterSelectDisplayUnit(getMainActivity()));

		mSpinnerSelectDisplayUnit.setOnItemSelectedListener(mSpinnerSelectUnitOnItemSelectedListener);
		mAbsoluteZero = menu.findItem(R.id.action_absolute_zero);
		mRelativeZero = menu.findItem(R.id.action_relative_zero);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Saved positions are checked against the adapter count, so a stale preference that is
			// out of range is ignored.
			if (mSpinnerSelectDisplayUnit != null && PreferencesActivity.getLastUnit() < mSpinnerSelectDisplayUnit.getCount())
			{
				mSpinnerSelectDisplayUnit.setSelection(PreferencesActivity.getLastUnit(), true);
			}
			if (mSpinnerSelectDisplayGraphic != null && PreferencesActivity.getLastDisplay() < mSpinnerSelectDisplayGraphic.getCount())
			{
				mSpinnerSelectDisplayGraphic.setSelection(PreferencesActivity.getLastDisplay(), true);
			}
		}
		// setup tooltips, if needed
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				setupToolTips();
			}
		}, 100);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
		// The keep-screen-on flag is added only when the preference asks for it, but onStop clears
		// it unconditionally.
		if (PreferencesActivity.stayAwake())
		{
			getMainActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Removes every tooltip from the activity's shared layout when the fragment stops.
		mToolTipRelativeLayout.removeAllViewsInLayout();
	}

	@Override
	public void onDetach()
	{

		// Stops the activity's sampler, then closes the CSV file. The null writer makes the next
		// stored line start a new file.
		getMainActivity().stopSampler();
		super.onDetach();
		if (mCsvWriter != null)
		{
			mCsvWriter.close();
			mCsvWriter = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Home first dismisses the go-back tooltip through the shared listener, which records
			// its flag, then returns to the root fragment.
			mOnToolTipViewClickedListener.onToolTipViewClicked(mGoBackToolTip);
			getMainActivity().returnToRootFragment();
			break;
		case R.id.action_relative_zero:
			setZeroMode(ZERO_MODE_RELATIVE);
			break;
		case R.id.action_absolute_zero:
			setZeroMode(ZERO_MODE_ABSOLUTE);
			break;
		case R.id.action_send_csv:
			shareCsv();
			break;
		default:
			// Returning false lets the activity or other fragments handle items this fragment does
			// not know.
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * @param device          index of the device to show/hide
	 * @param imageVisibility the view to change the image of
	 */
	private void toggleChannelVisibility(int device, ImageView imageVisibility)
	{
		// INVISIBLE keeps the container's space in the layout, so the other axis does not move
		// when one is hidden. The icon shows the new state.
		if (mDisplayContainerView[device].getVisibility() == View.VISIBLE)
		{
			mDisplayContainerView[device].setVisibility(View.INVISIBLE);
			imageVisibility.setImageResource(R.drawable.axis_hidden);
		}
		else
		{
			mDisplayContainerView[device].setVisibility(View.VISIBLE);
			imageVisibility.setImageResource(R.drawable.axis_visible);
		}
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.imageMeasuringMode:
				// The mode image toggles between the two modes on each tap.
				if (mCurrentZeroMode == ZERO_MODE_ABSOLUTE)
				{
					setZeroMode(ZERO_MODE_RELATIVE);
				}
				else
				{
					setZeroMode(ZERO_MODE_ABSOLUTE);
				}
				break;
			case R.id.fab_csv:
				storeValueToCsv();
				break;
			case R.id.imageVisibilityX:
				toggleChannelVisibility(DEVICE_A, (ImageView) v);
				break;
			case R.id.imageVisibilityY:
				toggleChannelVisibility(DEVICE_B, (ImageView) v);
				break;
			case R.id.fab_relativeZero:
				// Sets the rotation reference used by the 3D rotation display; this button is only
				// visible in that display.
				mValue3D.setRotationRelativeZero();
				break;
			default:
				break;
			}
		}
	};

	private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			switch (v.getId())
			{
			case R.id.fab_csv:
				shareCsv();
				break;
			default:
				break;
			}
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	private void createCsvFile()
	{
		try
		{
			// One column per channel, titled with each device's short string and separated by ';'.
			String[] columnTitles = new String[getMainActivity().getChannelCount()];
			for (int i = 0; i < getMainActivity().getChannelCount(); i++)
			{
				columnTitles[i] = getMainActivity().getDevice(i).getShortString();
			}
			mCsvWriter = new CsvWriter(getContext(), ';', getMainActivity().getChannelCount(), columnTitles);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			showToast(R.string.csv_file_error_toast);
		}
	}

	private void storeValueToCsv()
	{
		// The file is created lazily on the first stored line. If creation failed the writer stays
		// null and the line is dropped after createCsvFile's error toast.
		if (mCsvWriter == null)
		{
			createCsvFile();
		}
		// file could not be created
		if (mCsvWriter == null)
		{
			return;
		}
		// Each row holds the current time and mValue3D's value array. The writer returns the
		// running line count shown in the toast.
		int lineCount = mCsvWriter.writeLine(new Date(), mValue3D.getValueArray());
		showToast(String.format("Line %d written to csv", lineCount));
	}

	private void shareCsv()
	{
		// A null writer means no line has been stored this session, so there is nothing to share.
		if (mCsvWriter == null)
		{
			showToast(R.string.csv_file_empty_toast);
		}
		else
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			// The file is sent as a file Uri with type text/csv through the system chooser.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mCsvWriter.getFile()));
			shareIntent.setType("text/csv");
			startActivity(Intent.createChooser(shareIntent, "Share CSV"));
		}
	}

	/**
	 * Switches between absolute and relative zero. On devices that support it, relative zero runs
	 * in two steps: the device is first put into a state with zero offsets, and one second later
	 * mRelativeZeroSecondStep takes the current readings as the new offsets. Devices without
	 * support get a local offset in Value3D. Only device A is asked about support.
	 */
	private void setZeroMode(int zeroMode)
	{
		switch (zeroMode)
		{
		case ZERO_MODE_RELATIVE:
			mCurrentZeroMode = ZERO_MODE_RELATIVE;
			//  does the device support the relative zero command ?
			if (getMainActivity().getDevice(DEVICE_A).supportsRelativeZero())
			{
				logInfo("action_relative_zero");
				if (App.isFlavourBlueCube())
				{
					// The BlueCube flavour reads raw values in absolute mode during the wait.
					// Other flavours use relative mode with all offsets at zero, which also yields
					// raw values.
					getMainActivity().setAbsoluteZeroOffsetMode();
				}
				else
				{
					getMainActivity().setRelativeZeroOffsetMode();
					// Four zeros, one for each of the DEVICE_COUNT device slots.
					getMainActivity().setRelativeZeroOffsets(new double[]{0, 0, 0, 0});
				}
				// The one-second delay lets fresh values reach mValue3D before the second step
				// copies them as offsets. The display switches to relative mode only in that
				// second step.
				new Handler().postDelayed(mRelativeZeroSecondStep, 1000);
				// Disable controls with progress spinner
				if (mRelativeZeroProgressDialog == null)
				{
					mRelativeZeroProgressDialog = ProgressDialog.show(getMainActivity(),
							getText(R.string.progress_relative_zero_title),
							getText(R.string.progress_relative_zero_text));
				}
			}
			else
			{
				setDisplayZeroMode(ZERO_MODE_RELATIVE);
				// Without device support, the current raw values become the offset in Value3D.
				mValue3D.useRawValuesAsOffset();
			}
			break;
		case ZERO_MODE_ABSOLUTE:
			mCurrentZeroMode = ZERO_MODE_ABSOLUTE;
			getMainActivity().setAbsoluteZeroOffsetMode();
			setDisplayZeroMode(ZERO_MODE_ABSOLUTE);
			// Clearing the local offset undoes a relative zero that was made without device
			// support.
			mValue3D.setOffsetToZero();
			break;
		}
	}

	/**
	 * Shows the action for the opposite mode and sets the mode image to the current mode. The
	 * checks tolerate menu items or the image not yet existing.
	 */
	private void setDisplayZeroMode(int zeroMode)
	{
		switch (zeroMode)
		{
		case ZERO_MODE_RELATIVE:
			if (mRelativeZero != null)
			{
				mRelativeZero.setVisible(false);
			}
			if (mAbsoluteZero != null)
			{
				mAbsoluteZero.setVisible(true);
			}
			if (mAbsRelImage != null)
			{
				mAbsRelImage.setImageResource(R.drawable.mode_relative);
			}
			break;
		case ZERO_MODE_ABSOLUTE:
			if (mRelativeZero != null)
			{
				mRelativeZero.setVisible(true);
			}
			if (mAbsoluteZero != null)
			{
				mAbsoluteZero.setVisible(false);
			}
			if (mAbsRelImage != null)
			{
				mAbsRelImage.setImageResource(R.drawable.mode_absolute);
			}
			break;
		}
		// The abs/rel tooltip appears only while its preference bit is pending, its anchor and
		// layout exist, and it is not already shown.
		if (PreferencesActivity.checkToolTipMeasure(TOOL_TIP_MASK_ABS_REL) && mAbsRelImage != null && mToolTipRelativeLayout != null && mAbsRelToolTip == null)
		{
			mAbsRelToolTip = mToolTipRelativeLayout.showToolTipForView(getToolTip(R.string.tooltip_measure_abs_rel), mAbsRelImage);
			mAbsRelToolTip.setOnToolTipViewClickedListener(mOnToolTipViewClickedListener);
		}
	}

	/**
	 * Non-null while a relative zero is waiting for its second step.
	 */
	private ProgressDialog mRelativeZeroProgressDialog = null;
	private Runnable       mRelativeZeroSecondStep     = new Runnable()
	{
		public void run()
		{
			// Sends the readings gathered during the wait as offsets, then enables relative mode
			// so that the device reports values relative to this position.
			getMainActivity().setRelativeZeroOffsets(mValue3D.getValueArray());
			getMainActivity().setRelativeZeroOffsetMode();
			// The display switches to relative only on the run that dismisses the dialog.
			if (mRelativeZeroProgressDialog != null)
			{
				mRelativeZeroProgressDialog.dismiss();
				mRelativeZeroProgressDialog = null;
				setDisplayZeroMode(ZERO_MODE_RELATIVE);
			}
		}
	};

	public void onVolumeKeyUp()
	{
		// ZoomLevel returns the new whole level for device A, which replaces the pinch position so
		// that later pinches continue from here. Volume up zooms out and volume down zooms in.
		mScaleFactor = ZoomLevel.zoomOut(getMainActivity().getDevice(DEVICE_A));
		notifyZoomLevelChanged();
	}

	public void onVolumeKeyDown()
	{
		mScaleFactor = ZoomLevel.zoomIn(getMainActivity().getDevice(DEVICE_A));

		notifyZoomLevelChanged();
	}

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Let the ScaleGestureDetector inspect all events.
			mScaleGestureDetector.onTouchEvent(event);

			// Consuming every touch keeps the later events of a gesture coming to this view, which
			// the scale detector needs.
			return true;
		}
	};

	/**
	 * Notifies only the getDisplayCount slots in use: the channel count in 1D mode and one in 2D
	 * mode.
	 */
	public void notifyZoomLevelChanged()
	{
		for (int i = 0; i < getDisplayCount(); i++)
		{
			mCurrentDisplayFragments[i].notifyZoomLevelChanged();
		}
	}

	public void onValueReceived(WyBusValue wyBusValue)
	{

		logVerbose("Value received " + wyBusValue.getWyBusDevice().getShortString() + ": " + wyBusValue.getValue());
		// A CSV line is written only on a press edge. For key states false, true, true, false,
		// true, lines are written at the second and fifth values, because holding the key writes
		// just once.
		boolean writeCsvLine = wyBusValue.getKeyPressed() && !mLastKeyPressState;
		mLastKeyPressState = wyBusValue.getKeyPressed();
		try
		{
			// The device's sub-address picks the axis to update; values from other sub-addresses
			// are not stored.
			switch (wyBusValue.getWyBusDevice().getSubAddress())
			{
			case WyBusDevice.AXIS_X:
				mValue3D.setX(wyBusValue.getValue());
				break;
			case WyBusDevice.AXIS_Y:
				mValue3D.setY(wyBusValue.getValue());
				break;
			case WyBusDevice.AXIS_Z:
				mValue3D.setZ(wyBusValue.getValue());
				break;
			default:
				break;
			}
		}
		catch (NullPointerException e)
		{
			//  not initialized, ignore
		}
		// Written after the axis update, so the row already contains this value.
		if (writeCsvLine)
		{
			storeValueToCsv();
		}
		try
		{
			switch (mCurrentDisplayMode)
			{
			case DISPLAY_MODE_1D:
				// 1 dimension -> values are distributed to X, Y, Z ; one after the other, depending on channel count
				if (mCurrentDisplayType == DISPLAY_TYPE_3D_ROTATION)
				{
					mCurrentDisplayFragments[0].setValueX(mValue3D.getXRotation() );
					mCurrentDisplayFragments[1].setValueX(mValue3D.getYRotation() );
					mCurrentDisplayFragments[2].setValueX(mValue3D.getZRotation() );
				}
				else
				{
					// The cases fall through on purpose. Three channels set Z, Y and X; two set Y
					// and X; one sets only X, so slot i always gets axis i.
					switch (getMainActivity().getChannelCount())
					{
					case 3:
						mCurrentDisplayFragments[2].setValueX(mValue3D.getZ());
					case 2:
						mCurrentDisplayFragments[1].setValueX(mValue3D.getY());
					case 1:
						mCurrentDisplayFragments[0].setValueX(mValue3D.getX());
						break;
					default:
						break;
					}
				}
				break;
			case DISPLAY_MODE_2D:
				// 2 dimensions -> X and Y go to the first display
				mCurrentDisplayFragments[0].setValueX(mValue3D.getX());
				mCurrentDisplayFragments[0].setValueY(mValue3D.getY());
				break;
			default:
				break;
			}
			// In the BlueCube flavour, the cube and horizon fragments receive every value whether
			// or not they are on screen.
			if (App.isFlavourBlueCube())
			{
				mCubeDisplayFragment.setValueX(mValue3D.getX());
				mCubeDisplayFragment.setValueY(mValue3D.getY());
				mCubeDisplayFragment.setValueZ(mValue3D.getZ());
				mHorizonDisplayFragment.setValues(mValue3D.getValueArray());
			}
		}
		catch (NullPointerException npe)
		{
			// display not fully initialized
		}
	}

	private int getDisplayCount()
	{
		// An unknown mode yields 0, so loops over the displays do nothing.
		switch (mCurrentDisplayMode)
		{
		case DISPLAY_MODE_1D:
			return getMainActivity().getChannelCount();
		case DISPLAY_MODE_2D:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Runs as one animated transaction. The first phase removes the old fragments and clears all
	 * slots only when the mode changes between 1D and 2D. The second phase puts the chosen type's
	 * fragments into their containers. The transaction is committed even if the second phase
	 * throws.
	 */
	private void setDisplay(int displayType)
	{
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		switch (displayType)
		{
		// remove old fragments
		// #########################################
		case DISPLAY_TYPE_NUMBER:
		case DISPLAY_TYPE_BUBBLE:
		case DISPLAY_TYPE_NEEDLE:
		case DISPLAY_TYPE_LED:
		case DISPLAY_TYPE_3D_ROTATION:
			if (mCurrentDisplayMode == DISPLAY_MODE_2D)
			{
				logInfo("switching from 2d to 1d");
				// When leaving 2D, only the first channelCount/2 slots hold fragments, so only
				// those are removed; then every slot is cleared.
				for (int i = 0; i < getMainActivity().getChannelCount() / 2; i++)
				{
					if (mCurrentDisplayFragments[i] != null)
					{
						fragmentTransaction.remove(mCurrentDisplayFragments[i]);
					}
				}
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					mCurrentDisplayFragments[i] = null;
				}
				mCurrentDisplayMode = DISPLAY_MODE_1D;
			}
			break;
		case DISPLAY_TYPE_2D_TARGET:
		case DISPLAY_TYPE_3D_CUBE:
		case DISPLAY_TYPE_2D_LED:
			logInfo("switching from 1d to 2d");
			if (mCurrentDisplayMode == DISPLAY_MODE_1D)
			{
				// When entering 2D, every per-channel fragment is removed and every slot is
				// cleared.
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					if (mCurrentDisplayFragments[i] != null)
					{
						fragmentTransaction.remove(mCurrentDisplayFragments[i]);
					}
				}
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					mCurrentDisplayFragments[i] = null;
				}
				mCurrentDisplayMode = DISPLAY_MODE_2D;
			}
			break;
		}
		try
		{
			switch (displayType)
			{
			// Add new fragments
			// #####################################
			case DISPLAY_TYPE_NUMBER:
			case DISPLAY_TYPE_3D_ROTATION:
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					// The identity check skips containers already showing this instance. NUMBER
					// and 3D_ROTATION share the number fragments, so switching between them only
					// changes the type and the visibility of the relative-zero button.
					if (mCurrentDisplayFragments[i] != mNumberDisplayFragments[i])
					{
						mCurrentDisplayFragments[i] = mNumberDisplayFragments[i];
						fragmentTransaction.replace(mDisplayContainerView[i].getId(), mCurrentDisplayFragments[i]);
					}
				}
				break;
			case DISPLAY_TYPE_BUBBLE:
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					if (mCurrentDisplayFragments[i] != mBubbleDisplayFragments[i])
					{
						mCurrentDisplayFragments[i] = mBubbleDisplayFragments[i];
						fragmentTransaction.replace(mDisplayContainerView[i].getId(), mCurrentDisplayFragments[i]);
					}
				}
				break;
			case DISPLAY_TYPE_NEEDLE:
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					if (mCurrentDisplayFragments[i] != mNeedleDisplayFragments[i])
					{
						mCurrentDisplayFragments[i] = mNeedleDisplayFragments[i];
						fragmentTransaction.replace(mDisplayContainerView[i].getId(), mCurrentDisplayFragments[i]);
					}
				}
				break;
			case DISPLAY_TYPE_3D_CUBE:
				// The cube type places the horizon fragment in the pair container. With three
				// channels, 3/2 gives one iteration.
				for (int i = 0; i < getMainActivity().getChannelCount() / 2; i++)
				{
					mCurrentDisplayFragments[i] = mHorizonDisplayFragment;
					fragmentTransaction.replace(mDisplayContainer2DView[i].getId(), mCurrentDisplayFragments[i]);
				}
				break;
			case DISPLAY_TYPE_LED:
				for (int i = 0; i < getMainActivity().getChannelCount(); i++)
				{
					if (mCurrentDisplayFragments[i] != mLedDisplayFragments[i])
					{
						mCurrentDisplayFragments[i] = mLedDisplayFragments[i];
						fragmentTransaction.replace(mDisplayContainerView[i].getId(), mCurrentDisplayFragments[i]);
					}
				}
				break;
			case DISPLAY_TYPE_2D_TARGET:
				// With two channels, 2/2 gives one pair container, which is filled by the A/B
				// fragment.
				for (int i = 0; i < getMainActivity().getChannelCount() / 2; i++)
				{
					mCurrentDisplayFragments[i] = mTargetDisplayFragments[i];
					fragmentTransaction.replace(mDisplayContainer2DView[i].getId(), mCurrentDisplayFragments[i]);
				}
				break;
			case DISPLAY_TYPE_2D_LED:
				for (int i = 0; i < getMainActivity().getChannelCount() / 2; i++)
				{
					mCurrentDisplayFragments[i] = mLedCrossDisplayFragments[i];
					fragmentTransaction.replace(mDisplayContainer2DView[i].getId(), mCurrentDisplayFragments[i]);
				}
				break;
			}
			// The rotation-reference button shows only in the 3D rotation display; other types
			// hide it while keeping its space.
			if (getView().findViewById(R.id.fab_relativeZero) != null)
			{
				getView().findViewById(R.id.fab_relativeZero).setVisibility(displayType == DISPLAY_TYPE_3D_ROTATION ? View.VISIBLE : View.INVISIBLE);
			}
			// The type is recorded only when the second phase completes without a null pointer.
			mCurrentDisplayType = displayType;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		fragmentTransaction.commit();
	}

	/**
	 * Converts pinch gestures into zoom-level changes for device A.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{

			logInfo("scale factor: " + detector.getScaleFactor());
			// Spreading the fingers lowers the level index. For example, a detector factor of 1.1
			// subtracts 0.4, and a factor of 0.9 adds 0.4.
			mScaleFactor -= 4 * (detector.getScaleFactor() - 1);
			// keep the scale factor within the available zoom levels
			mScaleFactor = Math.max(-.3f, Math.min(mScaleFactor,
					ZoomLevel.getZoomLevelCount() - 0.7f));
			// The hysteresis of 1.2 avoids flipping levels. For example, with stored level 2 and a
			// position of 0.7, the difference is 1.3, so the level is set to round(0.7) = 1; a
			// position of 0.9 would leave it at 2.
			if (Math.abs(ZoomLevel.getZoomLevel(getMainActivity().getDevice(
					DEVICE_A)) - mScaleFactor) > 1.2f)
			{
				ZoomLevel
						.setZoomLevel(getMainActivity().getDevice(DEVICE_A),
								Math.round(mScaleFactor));
			}
			notifyZoomLevelChanged();
			return true;
		}
	}

	private static void logVerbose(String message)
	{
		// Both log helpers tag messages with the class's simple name.
		Log.v(FragmentMeasure.class.getSimpleName(), message);
	}

	private static void logInfo(String message)
	{
		Log.i(FragmentMeasure.class.getSimpleName(), message);
	}

	private void showToast(@StringRes int stringRes)
	{
		// Resolves the string resource and delegates to the String overload.
		showToast(getString(stringRes));
	}

	private void showToast(String message)
	{
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Anchors the unit and graphics tooltips to their spinners when their preference bits are
	 * still pending. This relies on the spinners from onCreateOptionsMenu and the layout from
	 * onViewCreated.
	 */
	private void setupToolTips()
	{
		if (PreferencesActivity.checkToolTipMeasure(TOOL_TIP_MASK_UNITS))
		{
			mUnitToolTip = mToolTipRelativeLayout.showToolTipForView(getToolTip(R.string.tooltip_measure_units), mSpinnerSelectDisplayUnit);
			mUnitToolTip.setOnToolTipViewClickedListener(mOnToolTipViewClickedListener);
		}
		if (PreferencesActivity.checkToolTipMeasure(TOOL_TIP_MASK_GRAPHICS))
		{
			mGraphicsToolTip = mToolTipRelativeLayout.showToolTipForView(getToolTip(R.string.tooltip_measure_graphics), mSpinnerSelectDisplayGraphic);
			mGraphicsToolTip.setOnToolTipViewClickedListener(mOnToolTipViewClickedListener);
		}
		logInfo("ToolTips created");
	}

	private final ToolTipView.OnToolTipViewClickedListener mOnToolTipViewClickedListener = new ToolTipView.OnToolTipViewClickedListener()
	{
		@Override
		public void onToolTipViewClicked(ToolTipView toolTipView)
		{
			// With a null argument nothing is removed, and the first branch whose field is also
			// null runs.
			if (toolTipView != null)
			{
				toolTipView.remove();
			}
			if (toolTipView == mUnitToolTip)
			{
				// Records the dismissal so the tooltip is not shown again and clears the field.
				// Dismissing the unit tooltip also removes the close tooltip.
				PreferencesActivity.setToolTipFlag(TOOL_TIP_MASK_UNITS);
				mUnitToolTip = null;
				if (mCloseToolTip != null)
				{
					mCloseToolTip.remove();
					mCloseToolTip = null;
				}

			}
			else if (toolTipView == mGraphicsToolTip)
			{
				PreferencesActivity.setToolTipFlag(TOOL_TIP_MASK_GRAPHICS);
				mGraphicsToolTip = null;
			}
			else if (toolTipView == mGoBackToolTip)
			{
				PreferencesActivity.setToolTipFlag(TOOL_TIP_MASK_BACK_BUTTON);
				mGoBackToolTip = null;
			}
			else if (toolTipView == mAbsRelToolTip)
			{
				PreferencesActivity.setToolTipFlag(TOOL_TIP_MASK_ABS_REL);
				mAbsRelToolTip = null;
			}
			else if (toolTipView == mCloseToolTip)
			{

				// The close tooltip records no preference flag; only its field is cleared.
				mCloseToolTip = null;

			}
		}
	};

	private ToolTip getToolTip(int textId)
	{
		// All tooltips share this style: dark blue background, black text, a shadow, and an
		// animation from the top.
		return new ToolTip()
				.withText(textId)
				.withColor(getResources().getColor(android.R.color.holo_blue_dark))
				.withTextColor(Color.BLACK)
				.withShadow()
				.withAnimationType(ToolTip.AnimationType.FROM_TOP);
	}

}
