/*
 * Base for the settings screens. onCreate registers the activity with ActivityCollector and
 * applies the language stored in the model profile to the app resources. It then runs the subclass
 * hooks in a fixed order: OnCreate, a click listener on the back view, Init and Loding. It also
 * offers helpers that write the screen-off timeout or the system date or time, read a text asset
 * as UTF-8, and look up string resources.
 */
package com.draronex.xsettings.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.common.ActivityCollector;
import com.draronex.xsettings.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity 基类，统一处理：
 *  - 初始化显示处理
 */
public abstract class BaseActivity extends Activity {
	
	/**
	 * Set to this activity in onCreate; subclasses use it as their Context.
	 */
	protected Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the profile's language is read below, so a subclass can adjust the profile
		// here.
		initCustomProfile();
		// 添加当前显示的Activity
		context = this;
		// Registered so that the F12 handler in onKeyDown can finish it together with the other
		// activities.
		ActivityCollector.addActivity(this);

		/**
		 * 语言
		 */
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Matched case-sensitively against the profile's code. "zh-TW" and "zh-CN" pick
		// region-specific Chinese locales, and a few codes map to a country variant: fr to
		// Canadian French, de to Germany, it to Italy.
		switch (Constants.getModelProfile().language) {
			case "zh-TW":
				configuration.locale = Locale.TRADITIONAL_CHINESE;
				break;
			case "zh-CN":
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case "ja":
				configuration.locale = Locale.JAPANESE;
				break;
			case "ko":
				configuration.locale = Locale.KOREAN;
				break;
			case "en":
				configuration.locale = Locale.ENGLISH;
				break;
			case "fr":
				configuration.locale = Locale.CANADA_FRENCH;
				break;
			case "de":
				configuration.locale = Locale.GERMANY;
				break;
			case "it":
				configuration.locale = Locale.ITALY;
				break;
			default:
				// Any other code is upper-cased and used as the language of a new Locale with no
				// country.
				configuration.locale = new Locale(Constants.getModelProfile().language.toUpperCase(Locale.ENGLISH));
				break;
		}
		/**
		 * 根据最新设置的新的语言信息来更新window的配置
		 */
		resources.updateConfiguration(configuration, displayMetrics);

		// The subclass sets its layout here, and that layout must contain view_img_left for the
		// lookup below.
		OnCreate(savedInstanceState);
		//返回按钮默认搞定
		View view= findViewById(R.id.view_img_left);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// onFinish is an empty hook by default; it runs before finish so a subclass can
				// act on a back tap.
				onFinish();
				finish();
			}
		});
		// Init runs before Loding, and both run after the layout exists, so Loding can use the
		// views Init looked up.
		Init();
		Loding();
	}

	protected void onFinish(){

	}

	protected void initCustomProfile(){

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// F12 closes every collected activity. The event still goes on to the default handling.
		if (KeyEvent.KEYCODE_F12 == keyCode)
		{
			ActivityCollector.finishAll();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 进入休眠时间
	 * @param sleepTime :  设置休眠时间 单位：毫秒
	 */
	public void setDormant(int sleepTime){
		// Writing SCREEN_OFF_TIMEOUT needs the WRITE_SETTINGS permission. Any failure is
		// swallowed, and the timeout stays as it was.
		try{
			// A value of 0 is stored as -1 instead.
			if (sleepTime == 0) sleepTime = -1;
			  // 设置系统进入休眠的时间
			  Settings.System.putInt(getContentResolver(),
			   Settings.System.SCREEN_OFF_TIMEOUT, sleepTime);
			  // 通知设置已经改变
			  Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
			  // Tells observers of that setting's URI that its value changed.
			  getContentResolver().notifyChange(uri, null);
		} catch (Exception e){
			
		}
	}
	
	/**
	 * 设置本地系统日期
	 */
	public void setSysDate(int year, int month, int day) {
		// 时间修改
		Calendar cal = Calendar.getInstance();
		// Only year, month and day change; the current time of day is kept. month is zero-based (0
		// is January), and Calendar is lenient, so month 1 with day 30 rolls over into early
		// March.
		cal.set(Calendar.YEAR, year);
		// 设置月份
		cal.set(Calendar.MONTH, month);
		// 设置日期
		cal.set(Calendar.DAY_OF_MONTH, day);
		long when = cal.getTimeInMillis();
		// setTime is skipped when the time in seconds is not below Integer.MAX_VALUE.
		// AlarmManager.setTime also needs system-level permission to take effect.
		if (when / 1000 < Integer.MAX_VALUE) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).setTime(when);
		}
	}

	/**
	 * 设置本地系统时间
	 */
	public void setSysTime(int hour, int minute) {
		// 时间修改
		Calendar cal = Calendar.getInstance();
		// Today's date is kept. hour uses the 24-hour clock, and out-of-range values roll over:
		// hour 25 gives 01:00 on the next day.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		// 设置分钟
		cal.set(Calendar.MINUTE, minute);
		// 秒和毫秒清零
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long when = cal.getTimeInMillis();
		// Same seconds limit as in setSysDate.
		if (when / 1000 < Integer.MAX_VALUE) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).setTime(when);
		}
	}

	protected abstract void Loding();

	protected void setTitle(String title){
		((TextView)findViewById(R.id.lab_text_title)).setText(title);
	}

	protected abstract void Init();

	protected abstract void OnCreate(Bundle savedInstanceState);

	public String GetString(int iIndex)
	{
		return getResources().getString(iIndex);
	}

	public String ReadAssets(String strFileName)
	{
		// Stays empty if the asset cannot be opened.
		String strRet="";

		InputStream sr;
		try
		{
			sr = getAssets().open(strFileName);
			strRet=getString(sr);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return strRet;
	}

	/**
	 * Reads the stream as UTF-8 line by line and puts "\n" after each line. So "a\r\nb" comes back
	 * as "a\nb\n", and an empty stream comes back as "". A read error returns the lines read so
	 * far, and the reader and the stream are closed before returning.
	 */
	public  String getString(InputStream inputStream) {
		InputStreamReader inputStreamReader = null;
		try {
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
				inputStreamReader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
