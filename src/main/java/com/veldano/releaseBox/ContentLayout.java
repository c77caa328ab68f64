/*
 * Builds one form row from a JSON item and writes the user's answer into a map that the caller
 * supplies, keyed by the item's jsParamName. The JSON constructors read the optional keys, then
 * onCreate inflates either a slider row or a tappable row with a label and a value view. Tapping a
 * tappable row dispatches on alertType to a text dialog, a date dialog, a date-and-time dialog or
 * a single-choice list. Each confirmed choice updates both the value view and the shared map. The
 * last confirmed date, time and list position are kept in fields, so reopening a dialog starts
 * from them.
 */
package com.veldano.releaseBox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentLayout extends LinearLayout implements OnClickListener{
	
	/**
	 * When true, onCreate skips the divider line above the row; only the four-argument JSON
	 * constructor sets it.
	 */
	private boolean isFirst = false;
	/**
	 * Key under which every answer from this row is put into resultContents.
	 */
	private String jsParamName;
	private String cellText;
	/**
	 * Required rows get a recolored label and are pre-seeded with an empty string in
	 * resultContents when built.
	 */
	private boolean cellRequired = false;
	private String alertTitle;
	/**
	 * Regular expression that the whole entered text must match before the text dialog accepts it;
	 * null accepts anything.
	 */
	private String alertRule;
	private String alertRuleTips;
	/**
	 * Selects the dialog opened by onClick: "textField", "date", "dateTime" or "bookType".
	 */
	private String alertType;
	private String alertPlaceholder;
	/**
	 * Only "number" and "decimal" change the edit field's input type; any other value keeps the
	 * layout's default.
	 */
	private String alertKeyboardType;
	/**
	 * "slider" builds a seek-bar row; null or any other value builds a tappable row.
	 */
	private String cellType;

	/**
	 * Set only for tappable rows; slider rows have no click listener, so the dialogs that write
	 * here never run for them.
	 */
	private TextView showView;
	/**
	 * Map owned by the caller and shared across rows; this class only puts values into it.
	 */
	private Map<String,String> resultContents;
	
	private AlertDialog aDialog; //自定义输入框
	private ProgressSeekBar pb1;
	private Context context;

	/**
	 * Reset to the current time each time a date dialog opens and used only for defaults.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Last confirmed picker values; mYear and mDay stay 0 until a date dialog is confirmed, which
	 * means nothing has been picked yet.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMin;

	/**
	 * The four view-style constructors read no JSON and never call onCreate, so the row they
	 * create stays empty.
	 */
	public ContentLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@SuppressLint("NewApi")
	public ContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr,0);
		this.context = context;
	}

	@SuppressLint("NewApi")
	public ContentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	/**
	 * Each key is read only when present and not JSON null. A JSONException, such as a non-boolean
	 * cellRequired, stops reading the remaining keys, but construction goes on with the values
	 * already read. context and resultContents are assigned before onCreate because onCreate uses
	 * both.
	 */
	public ContentLayout(Context context,JSONObject itemJson,Map<String,String> contents) {
		super(context);
		
		try {
			if(!itemJson.isNull("jsParamName")){
				jsParamName = itemJson.getString("jsParamName");
			}
			if(!itemJson.isNull("cellText")){
				cellText = itemJson.getString("cellText");
			}
			if(!itemJson.isNull("cellRequired")){
				cellRequired = itemJson.getBoolean("cellRequired");
			}
			if(!itemJson.isNull("alertTitle")){
				alertTitle = itemJson.getString("alertTitle");
			}
			if(!itemJson.isNull("alertRule")){
				alertRule = itemJson.getString("alertRule");
			}
			if(!itemJson.isNull("alertRuleTips")){
				alertRuleTips = itemJson.getString("alertRuleTips");
			}
			if(!itemJson.isNull("alertType")){
				alertType = itemJson.getString("alertType");
			}
			if(!itemJson.isNull("alertPlaceholder")){
				alertPlaceholder = itemJson.getString("alertPlaceholder");
			}
			if(!itemJson.isNull("alertKeyboardType")){
				alertKeyboardType = itemJson.getString("alertKeyboardType");
			}
			if(!itemJson.isNull("cellType")){
				cellType = itemJson.getString("cellType");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.context = context;
		this.resultContents = contents;
		onCreate();
	}
	/**
	 * Same parsing as the three-argument constructor; isFirst must be set before onCreate, which
	 * reads it to decide on the divider.
	 */
	public ContentLayout(Context context,JSONObject itemJson,Map<String,String> contents,boolean isFirst) {
		super(context);
		
		try {
			if(!itemJson.isNull("jsParamName")){
				jsParamName = itemJson.getString("jsParamName");
			}
			if(!itemJson.isNull("cellText")){
				cellText = itemJson.getString("cellText");
			}
			if(!itemJson.isNull("cellRequired")){
				cellRequired = itemJson.getBoolean("cellRequired");
			}
			if(!itemJson.isNull("alertTitle")){
				alertTitle = itemJson.getString("alertTitle");
			}
			if(!itemJson.isNull("alertRule")){
				alertRule = itemJson.getString("alertRule");
			}
			if(!itemJson.isNull("alertRuleTips")){
				alertRuleTips = itemJson.getString("alertRuleTips");
			}
			if(!itemJson.isNull("alertType")){
				alertType = itemJson.getString("alertType");
			}
			if(!itemJson.isNull("alertPlaceholder")){
				alertPlaceholder = itemJson.getString("alertPlaceholder");
			}
			if(!itemJson.isNull("alertKeyboardType")){
				alertKeyboardType = itemJson.getString("alertKeyboardType");
			}
			if(!itemJson.isNull("cellType")){
				cellType = itemJson.getString("cellType");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.context = context;
		this.isFirst = isFirst;
		this.resultContents = contents;
		onCreate();
	}
	
	@SuppressWarnings("unused")
	private void onCreate() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(cellType != null && cellType.equals("slider")){
			LinearLayout seekbarLayout = (LinearLayout) inflater.inflate(UZResourcesIDFinder.getResLayoutID("seekbar_content"), this,false);
			TextView tv = (TextView) seekbarLayout.findViewById(UZResourcesIDFinder.getResIdID("btnName"));
			tv.setText(cellText);
			if (cellRequired) {
				tv.setTextColor(Color.parseColor("#f0aa54"));
				// 默认设置内容为空
				resultContents.put(jsParamName, "");
			}
			pb1 = (ProgressSeekBar) seekbarLayout.findViewById(UZResourcesIDFinder.getResIdID("bar1"));

			pb1.setTextSize(20);
            pb1.setTextColor(Color.WHITE);
            pb1.setMyPadding(10, 10, 10, 10);
            pb1.setImagePadding(0, 1);
            pb1.setTextPadding(0, 0);
			// The listener stores every progress value, so a slider row has an answer as soon as
			// the bar moves.
			pb1.setOnSeekBarChangeListener(new onSeekBarChangeListener());
			this.addView(seekbarLayout);	
		}else{
			
			// Inflated with attachToRoot false and then added explicitly below, after the optional
			// divider.
			LinearLayout contentLayout = (LinearLayout) inflater.inflate(UZResourcesIDFinder.getResLayoutID("button_content"), this,false);
			// The whole row is clickable, not just the value text.
			contentLayout.setOnClickListener(this);
			TextView tv = (TextView) contentLayout.findViewById(UZResourcesIDFinder.getResIdID("btnName"));
			tv.setText(cellText);
			if (cellRequired) {
				tv.setTextColor(Color.parseColor("#f0aa54"));
				// 默认设置内容为空
				resultContents.put(jsParamName, "");
			}
			showView = (TextView) contentLayout.findViewById(UZResourcesIDFinder.getResIdID("btnContent"));

			// Divider 2 px high spanning the width with 20 px side margins; the vertical
			// orientation stacks it above the row.
			LinearLayout borderLayout = new LinearLayout(context);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
			lp.setMargins(20, 0, 20, 0);
			borderLayout.setLayoutParams(lp);
			borderLayout.setBackgroundColor(Color.parseColor("#e1e1e1"));
			this.setOrientation(VERTICAL);
			if(!isFirst){
				this.addView(borderLayout);
			}
			this.addView(contentLayout);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Tapping a row whose alertType is missing or not one of these four values does nothing.
		if(alertType == null){
			return;
		}else if(alertType.equals("textField")){
			textOnclick();
		}else if(alertType.equals("date")){
			dateOnclick();
		}else if(alertType.equals("bookType")){
			singleChoiceItemsOnclick();
		}else if(alertType.equals("dateTime")){
			dateTimeOnclick();
		}	
	}
	
	/**
	 * 		点击事件-文本框
	 */
	public void textOnclick() {
		AlertDialog.Builder customDia = new AlertDialog.Builder(context);
		final View viewDia = LayoutInflater.from(context).inflate(UZResourcesIDFinder.getResLayoutID("custom_dialog"), null);
		TextView alertTitle_View = (TextView)viewDia.findViewById(UZResourcesIDFinder.getResIdID("alertTitle"));
		alertTitle_View.setText(alertTitle);

		final EditText alertEdit_View = (EditText)viewDia.findViewById(UZResourcesIDFinder.getResIdID("alertEdit"));
		alertEdit_View.setHint(alertPlaceholder);
		alertEdit_View.setText(showView.getText());
		
		if(alertKeyboardType != null){
			if(alertKeyboardType.equals("number")){
				alertEdit_View.setInputType(InputType.TYPE_CLASS_NUMBER);
			}else if(alertKeyboardType.equals("decimal")){
				alertEdit_View.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			}
		}
		// The tip view is found by tag; its text is set here, and onClick makes it visible only
		// when validation fails.
		final TextView alertRuleTips_View = (TextView)viewDia.findViewWithTag("errMsg");
		alertRuleTips_View.setText(alertRuleTips);

		customDia.setView(viewDia);
		// Kept in a field so that the two button listeners below can dismiss it.
		aDialog = customDia.create();

		aDialog.show();
		// Applied after show() so the keyboard opens with the dialog.
		aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		Button canBtn = (Button) viewDia.findViewWithTag("aDialog_cancel");
		canBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏键盘
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the cancel button's window token before the dialog
				// closes.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				aDialog.dismiss();
			}
		});

		Button sureBtn = (Button) viewDia.findViewById(UZResourcesIDFinder.getResIdID("alertSure"));
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with the rule \d{1,3}, "123" is accepted and stored, while "12a" or
				// "1234" only reveals the tip.
				TextView alertEdit_View = (TextView)viewDia.findViewById(UZResourcesIDFinder.getResIdID("alertEdit"));

				// matches() requires the whole text to fit alertRule; without a rule any text is
				// accepted. On failure the dialog stays open, the tip is shown and nothing is stored.
				if(alertRule == null || String.valueOf(alertEdit_View.getText()).matches(alertRule)){
					showView.setText(alertEdit_View.getText());
					aDialog.dismiss();
					showView.setFocusable(true);
					showView.setFocusableInTouchMode(true);
					resultContents.put(jsParamName, alertEdit_View.getText().toString());
				}else{
					alertRuleTips_View.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 		点击事件-日期
	 */
	@SuppressLint("NewApi")
	public void dateOnclick() {
		View layoutDate = LayoutInflater.from(context).inflate(UZResourcesIDFinder.getResLayoutID("date_dialog"), null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final DatePicker datePicker = (DatePicker) layoutDate.findViewById(UZResourcesIDFinder.getResIdID("date_picker"));
		datePicker.setCalendarViewShown(false);
		
		calendar.setTimeInMillis(System.currentTimeMillis());

		// 月份从0开始，0（一月）也是有效的已选值
		if(mYear != 0 && mDay != 0){
			datePicker.init(mYear, mMonth, mDay, null);
		}else{	
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		}
		
		builder.setView(layoutDate);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				// DatePicker months are 0-based, hence the +1; month index 2 and day 5 give
				// "-03-05".
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
						datePicker.getDayOfMonth()));
				showView.setText(sb);

				resultContents.put(jsParamName, sb.toString());

				// Remembered so that the next opening of this row's date dialog restores the
				// confirmed date.
				mYear = datePicker.getYear();
				mMonth = datePicker.getMonth();
				mDay = datePicker.getDayOfMonth();

				dialog.cancel();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 		点击事件-日期和时间 
	 */
	public void dateTimeOnclick() {
		View layoutDate = LayoutInflater.from(context).inflate(UZResourcesIDFinder.getResLayoutID("time_dialog"), null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final DatePicker datePicker = (DatePicker) layoutDate.findViewById(UZResourcesIDFinder.getResIdID("date_picker"));
		datePicker.setCalendarViewShown(false);
		
		// 显示日期选择器内部的第三个子视图
		ViewGroup p = ((ViewGroup) datePicker.getChildAt(0));
		ViewGroup p2 = (ViewGroup) p.getChildAt(0);		
		View child3 = p2.getChildAt(2);
		child3.setVisibility(VISIBLE);

		calendar.setTimeInMillis(System.currentTimeMillis());
		// 月份从0开始，0（一月）也是有效的已选值
		if(mYear != 0 && mDay != 0){
			datePicker.init(mYear, mMonth, mDay, null);
		}else{
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		}

		final TimePicker timePicker = (TimePicker) layoutDate.findViewById(UZResourcesIDFinder.getResIdID("time_picker"));
		timePicker.setIs24HourView(true);
		// The confirmed time is restored with the confirmed date; otherwise the current time is shown.
		if(mYear != 0 && mDay != 0){
			timePicker.setCurrentHour(mHour);
			timePicker.setCurrentMinute(mMin);
		}else{
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
		// Date spinners get wrap-content width and time spinners a fixed 60 px width, both with 10
		// px side margins.
		resizePikcer(datePicker);
		resizePikcer2(timePicker);

		builder.setView(layoutDate);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
						datePicker.getDayOfMonth()));
				// Example: hour 9 and minute 5 append " 09:05" after the date.
				sb.append(" " + String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
				showView.setText(sb);

				resultContents.put(jsParamName, sb.toString());

				mYear = datePicker.getYear();
				mMonth = datePicker.getMonth();
				mDay = datePicker.getDayOfMonth();
				// The time is saved together with the date, because restoring it depends on mYear
				// and mDay being set.
				mHour = timePicker.getCurrentHour();
				mMin = timePicker.getCurrentMinute();

				dialog.cancel();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Applies resizeNumberPicker to the spinners found inside the date picker.
	 */
	private void resizePikcer(FrameLayout tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			resizeNumberPicker(np);
		}
	}

	/**
	 * Applies resizeNumberPicker2 to the spinners found inside the time picker.
	 */
	private void resizePikcer2(FrameLayout tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			resizeNumberPicker2(np);
		}
	}

	/**
	 *      得到viewGroup里面的numberpicker组件
	 */
	@SuppressWarnings("unused")
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		View child = null;
		if (null != viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				} else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}

			}

		}
		return npList;
	}

	/*
	 * 调整numberpicker大小
	 */
	private void resizeNumberPicker(NumberPicker np) {
		// Margins are in pixels; replacing the params gives each spinner equal spacing inside its
		// row.
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);
		np.setLayoutParams(params);
	}

	private void resizeNumberPicker2(NumberPicker np) {
		// The width of 60 is in pixels, so its visible size depends on screen density.
		LayoutParams params = new LinearLayout.LayoutParams(60, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);
		np.setLayoutParams(params);
	}

	/**
	 * Puts the progress into the map as a decimal string on every change, whether from the user or
	 * set in code.
	 */
	private class onSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			pb1.setIshide(true);
			resultContents.put(jsParamName, String.valueOf(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	/**
	 * Passed as the checked item, so the list reopens with the last choice highlighted.
	 */
	private int selectBookPosition = 0; // 记录已选书籍类型的索引，默认第一项

	/*
	 * 	点击事件-选择书籍类型
	 */
	public void singleChoiceItemsOnclick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(alertTitle);
		final CharSequence listData[] = {"小说", "期刊", "文学艺术", "生活", "人文社科", "经管", "科技", "励志", "工具书", "童书","其他"};
		builder.setSingleChoiceItems(listData, selectBookPosition, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				selectBookPosition = position;
				showView.setText(listData[position]);
				resultContents.put(jsParamName, String.valueOf(position+1));
				dialog.dismiss();
			}
		});

		// Cancelling leaves the previous selection, the shown text and the map untouched.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}
}
