/*
 * A dialog with four wheels picks a moment and reports it to the host activity: day, 12-hour clock
 * hour, quarter-hour minute and AM/PM. onCreateView fills the day wheel with every date from a
 * week ago to about three months ahead, keeping the matching Calendar objects in days, and then
 * applies the held time. setTime turns a Calendar into wheel positions and getTime turns wheel
 * positions back into a Calendar, so both need days and the wheels to exist. Save passes getTime
 * to the activity, which must implement TimePinListener.
 */
package com.brivodor.cast.Fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivodor.cast.Interfaces.TimePinListener;
import com.brivodor.cast.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DateTimePickerDialogFragment extends DialogFragment {
	private static final String TAG = "DateTimePickerDialogFragment";
	/**
	 * Holds a time given to setTime before the view exists; it defaults to the moment the fragment
	 * was built.
	 */
	private Calendar initialTime = new GregorianCalendar();
	private WheelView day;
	private WheelView hour;
	private WheelView minute;
	private WheelView ampm;
	private Button saveButton;
	private Button cancelButton;
	
	public static final String dateFormat = "EEE MMM d"; 
	/**
	 * Midnight of each day on the day wheel, in the same order, so a wheel index is also an index
	 * here.
	 */
	private List<Calendar> days;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.datePinTitle));
		 View v = inflater.inflate(R.layout.fragment_date_time_picker_dialog, container, false);
		 
		 day = (WheelView) v.findViewById(R.id.day);
		 Calendar rangeStart = new GregorianCalendar();
		 rangeStart.add(Calendar.WEEK_OF_YEAR, -1);
		 rangeStart.set(Calendar.HOUR_OF_DAY, 0);
		 rangeStart.set(Calendar.MINUTE, 0);
		 rangeStart.set(Calendar.SECOND, 0);
		 rangeStart.set(Calendar.MILLISECOND, 0);
		 Calendar rangeEnd = (Calendar) rangeStart.clone();
		 rangeEnd.add(Calendar.MONTH, 3);
		 // Day 31 is set on a lenient Calendar, so in a month with fewer days the end rolls a few
		 // days into the next month.
		 rangeEnd.set(Calendar.DAY_OF_MONTH, 31);
		 populateDayWheel(rangeStart, rangeEnd);
		 
		 hour = (WheelView) v.findViewById(R.id.hour);
		 // Index 0 is "12" because Calendar.HOUR reports 0 for twelve o'clock, so the wheel index
		 // equals Calendar.HOUR; for example, 3 PM gives HOUR 3 and index 3 shows "03".
		 hour.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), new String[] {"12", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11"}));
		 hour.setCyclic(true);
		 minute = (WheelView) v.findViewById(R.id.minute);
		 // Only quarter hours are offered: setTime divides minutes by 15 and getTime multiplies by
		 // 15, so 40 minutes shows "30" and comes back as 30.
		 minute.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), new String[] {"00", "15", "30", "45"}));
		 minute.setCyclic(true);
		 ampm = (WheelView) v.findViewById(R.id.ampm);
		 ampm.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), new String[] {"AM", "PM"}));
		 
		 cancelButton = (Button) v.findViewById(R.id.cancelButton);
		 cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DateTimePickerDialogFragment.this.dismiss();
			}
		});
		 
		 saveButton = (Button) v.findViewById(R.id.saveButton);
		 saveButton.setOnClickListener(new View.OnClickListener() {
		 @Override
		 	public void onClick(View v) {
			 SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy HH:mm a");
			 Log.d(TAG, "cal: " + getTime().toString());
			 Log.d(TAG, "date: " + sdf.format(getTime().getTime()));
			  ((TimePinListener) getActivity()).pinDate(getTime());
			  DateTimePickerDialogFragment.this.dismiss();
		 	}
		 });
		 
		 // This runs last, after every wheel is built, because setTime checks day to know whether
		 // the view exists.
		 setTime(initialTime);
		 return v;
	}
	
	/**
	 * Steps a counter from midnight of start one day at a time while it's not after end, adding a
	 * clone to days and its "EEE MMM d" label to the list. Each label index therefore matches a
	 * days index, and the clone matters because counter keeps changing. If start is after end,
	 * both lists stay empty.
	 */
	protected void populateDayWheel(Calendar start, Calendar end) {
		days = new ArrayList<Calendar>();
		List<String> dayStrings = new ArrayList<String>();
		Calendar counter = (Calendar) start.clone();
		counter.set(Calendar.HOUR_OF_DAY, 0);
		counter.set(Calendar.MINUTE, 0);
		counter.set(Calendar.SECOND, 0);
		counter.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		while (!counter.after(end)) {
			days.add((Calendar) counter.clone());
			dayStrings.add(sdf.format(counter.getTime()));
			counter.add(Calendar.DAY_OF_MONTH, 1);
		}
		day.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), dayStrings.toArray(new String[days.size()])));
	}
	
	public int findDayIndexForTime(Calendar cal) {
		for(int i = 0; i < days.size(); ++i) {
			// The last day has no next entry, so each day's end is worked out.
			Calendar next = (Calendar) days.get(i).clone();
			next.add(Calendar.DAY_OF_MONTH, 1);
			// The day's midnight counts as inside and the next midnight as outside, so 23:59
			// belongs to its own day and midnight to the next.
			if (!cal.before(days.get(i)) && cal.before(next)) {
				return i;
			}
		}
		// -1 means the time falls before the first listed day or after the last.
		return -1;
	}
	
	public void setTime(Calendar cal) {
		// Before onCreateView the wheels are null, so the time is only stored here and applied
		// later from onCreateView.
		if(day == null) {
			initialTime = cal;
		} else {
			int dayIndex = findDayIndexForTime(cal);
			if (dayIndex == -1) {
				// A time outside the range falls back to now. Now lies inside the range because
				// the range starts a week back, so this recursion ends after one step.
				setTime(new GregorianCalendar());
			} else {
				day.setCurrentItem(dayIndex, false);
				hour.setCurrentItem(cal.get(Calendar.HOUR), false);
				minute.setCurrentItem(cal.get(Calendar.MINUTE) / 15, false);
				ampm.setCurrentItem(cal.get(Calendar.AM_PM), false);
			}
		}
	}
	
	public Calendar getTime() {
		// A clone is used, so changing the result leaves days unchanged.
		Calendar cal = (Calendar) days.get(day.getCurrentItem()).clone();
		// HOUR is the 12-hour field; for example, hour index 3 with ampm index 1 gives 15:00.
		cal.set(Calendar.HOUR, hour.getCurrentItem());
		cal.set(Calendar.MINUTE, minute.getCurrentItem() * 15);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, ampm.getCurrentItem() == 0 ? Calendar.AM : Calendar.PM);
		return cal;
	}
}
