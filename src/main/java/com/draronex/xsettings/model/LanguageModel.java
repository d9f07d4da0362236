package com.draronex.xsettings.model;

/** A language the settings offer: its key (as "zh-CN") and its name as shown. */
public class LanguageModel {

	public String key;
	public String string;
}
