/*
 * Receiver for loaded languages, with progress shown and hidden around delivery of the list
 * through AddLanguages.
 */
package com.sybeto.InternetPolyglot.model;

import java.util.ArrayList;

public interface LanguagesAcceptor
{
	public void showLoadingLanguagesProgress();
	public void hideLoadingLanguagesProgress();
	public void AddLanguages(ArrayList<Language> langs);
}
