package com.draronex.xsettings.model;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.draronex.xsettings.common.DocumentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The settings' model profile: the language saved through {@link DocumentHelper} (empty when none
 * is), as the listed key that equals it ignoring case, and the languages of the asset
 * {@value #LANGUAGES_FILE} that the app ships.
 */
public class ModelProfile {

	public static final String LANGUAGES_FILE = "languages.json";

	public String language;
	private List<LanguageModel> languageModelList;

	public ModelProfile(Context context) {
		language = DocumentHelper.preferences(context).getString("language", "");
		try (InputStream in = context.getAssets().open(LANGUAGES_FILE)) {
			languageModelList = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), LanguageModel.class);
		} catch (IOException e) {
			languageModelList = null;
			return;
		}
		// The language screen stores the key upper-cased; the profile gives the listed key.
		for (LanguageModel model : languageModelList) {
			if (model.key.equalsIgnoreCase(language)) {
				language = model.key;
			}
		}
	}

	/** The languages offered, or null when the app ships no list. */
	public List<LanguageModel> getLanguageModelList() {
		return languageModelList;
	}
}
