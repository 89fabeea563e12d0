/*
 * Builds the recognizer dialog's view tree by inflating a compiled XML layout read from the app's
 * assets into this RelativeLayout, which RecognizerDialog then uses as its content; if the read
 * fails the layout stays empty.
 */
package com.quavador.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * 引擎的UI，从资源文件airecognizer_dialog.xml加载
 */
public final class RecognizerLayout extends RelativeLayout {

	private Context context;

	public RecognizerLayout(Context paramContext) {
		super(paramContext, (AttributeSet) null, 0);
		context = paramContext;
		try {
			XmlResourceParser localXmlResourceParser = context.getAssets()
					.openXmlResourceParser(
							"assets/airecognizer_dialog.xml");
			LayoutInflater localLayoutInflater = LayoutInflater
					.from(context);
			// Passing this as the root attaches the inflated views as children, so the dialog's
			// tag lookups can find them.
			localLayoutInflater.inflate(localXmlResourceParser, this);
			localXmlResourceParser.close();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
	}
}
