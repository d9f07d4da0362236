/*
 * Lists the languages from the model profile and marks the one in use. Picking another language
 * saves it, broadcasts the change, switches the app locale and rebuilds the screen in place.
 * BaseActivity drives the setup: OnCreate sets the layout and keeps the saved state, Init wires
 * the list's click listener to this class, and Loding builds the adapter.
 */
package com.draronex.xsettings.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.Constants;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.model.LanguageModel;

import java.util.List;
import java.util.Locale;

/**
 * Activity 语言选择.
 */
public class LanguageActivity extends BaseActivity  implements AdapterView.OnItemClickListener  {

	ListView lv_list_lg = null;
	CommonAdapter<LanguageModel> adapter = null;
	/**
	 * Kept so that onItemClick can rerun onCreate with the same state.
	 */
	Bundle savedInstanceState = null;

	DocumentHelper helper=null;
	@Override
	protected void OnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_language);
		helper=new DocumentHelper(this);
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also set after a language change, since rerunning onCreate does not call onResume.
		setTitle(getString(R.string.lab_text_language));
	}

	@Override
	protected void Init() {
		lv_list_lg = findViewById(R.id.lv_list_lg);
		lv_list_lg.setOnItemClickListener(this);
	}

	@Override
	protected void Loding() {
		// If the list is null, a toast is shown and the list view gets no adapter.
		List<LanguageModel> list = Constants.getModelProfile().getLanguageModelList();
		if(Constants.getModelProfile() == null || list ==null ){
			Toast.makeText(this, getString(R.string.lab_text_error_ti), Toast.LENGTH_SHORT).show();
			return;
		}
		adapter = new CommonAdapter<LanguageModel>(this, R.layout.layout_lang_item,	list) {
			@Override
			protected void convert(ViewHolder viewHolder, LanguageModel item, int position) {
				// When the profile has no language, the current locale's language code is used.
				// For Chinese that gives "zh", which matches neither "zh-TW" nor "zh-CN".
				String language = Constants.getModelProfile().language;
				if (TextUtils.isEmpty(language)) {
					language = LanguageActivity.this.getResources().getConfiguration().locale.getLanguage();
				}
				viewHolder.setText(R.id.lab_lang, item.string);
				// Hidden on every bind, then shown only for the row whose key equals the language,
				// ignoring case.
				viewHolder.getView(R.id.img_lang_is_check).setVisibility(View.INVISIBLE);
				if (!TextUtils.isEmpty(language)) {
					if (item.key.equalsIgnoreCase(language)) {
						viewHolder.getView(R.id.img_lang_is_check)
								.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		lv_list_lg.setAdapter(adapter);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LanguageModel lm = adapter.getItem(position);
		// Nothing happens when the tapped key already equals the profile language exactly. This
		// check is case-sensitive, unlike the check-mark test.
		if (lm != null && !lm.key.equals(Constants.getModelProfile().language)) {
			// Stored upper-cased, while the broadcast and the profile get the key as listed.
			helper.save("language",lm.key.toUpperCase(Locale.ENGLISH));
			adapter.notifyDataSetChanged();
			Intent intent = new Intent("com.draronex.xsettings.action.language_change");
			intent.putExtra("language", lm.key);
			sendBroadcast(intent);
			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			// Same mapping as in BaseActivity.onCreate. It is applied here at once so that the
			// strings loaded below already use the new language.
			switch (lm.key) {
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
	                configuration.locale = new Locale(lm.key.toUpperCase(Locale.ENGLISH));
	                break;
	        }
			/**
			 * 根据最新设置的新的语言信息来更新window的配置
			 */
			resources.updateConfiguration(configuration, displayMetrics);
			// Must be set before onCreate, which reads the profile language again and applies it.
			Constants.getModelProfile().language=lm.key;
			// Reruns the whole setup in place: it registers with ActivityCollector again, inflates
			// the layout again and rebuilds the adapter. Every view then shows the new language
			// without restarting the activity.
			onCreate(savedInstanceState);
			setTitle(getString(R.string.lab_text_language));

		}
	}

}
