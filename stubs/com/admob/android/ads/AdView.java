// Stand-in for the ad service's banner: a plain view that loads and shows no ads.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

}
