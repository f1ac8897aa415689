/*
 * Stand-in for the native game library libklausclient under Robolectric: it keeps the text that
 * KlausActivity hands to the game through nativeOnText.
 */
package com.calrerex.mobile.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KlausActivity.class)
public class KlausClientStub extends NativeActivityStub {
	static final List<String> texts = new CopyOnWriteArrayList<>();

	@Implementation
	protected static void nativeOnText(String text) {
		texts.add(text);
	}
}
