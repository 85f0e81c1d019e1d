/*
 * Stand-in for SelectTimeDialog of the "com.lee.wheel" wheel-picker widget library, which no
 * package registry serves. Only the members this project calls are here: it shows the platform's
 * date picker (DatePickerDialog) with the given title and initial date, and hands the chosen date
 * to the listener with a 1-based month. The project only uses the date-only mode (setMode(true)),
 * which is the only mode this stand-in has.
 */
package com.lee.wheel.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class SelectTimeDialog {

    public interface SelectTimeListener {
        /**
         * @param month 1-based (January = 1)
         */
        void onSelectTime(int year, int month, int day);
    }

    private final Context mContext;
    private final SelectTimeListener mListener;
    private final String mTitle;
    private int mYear;
    private int mMonth;
    private int mDay;

    public SelectTimeDialog(Context context, SelectTimeListener listener, String title) {
        mContext = context;
        mListener = listener;
        mTitle = title;
        Calendar now = Calendar.getInstance();
        mYear = now.get(Calendar.YEAR);
        mMonth = now.get(Calendar.MONTH) + 1;
        mDay = now.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param dateOnly true picks a date only. The project passes true; this stand-in has no
     *                 date-and-time mode, so the value changes nothing.
     */
    public void setMode(boolean dateOnly) {
    }

    /**
     * @param month 1-based
     */
    public void setTime(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public void showSelectTime() {
        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mYear = year;
                mMonth = month + 1;
                mDay = dayOfMonth;
                if (mListener != null) {
                    mListener.onSelectTime(mYear, mMonth, mDay);
                }
            }
        }, mYear, mMonth - 1, mDay);
        if (mTitle != null) {
            dialog.setTitle(mTitle);
        }
        dialog.show();
    }
}
