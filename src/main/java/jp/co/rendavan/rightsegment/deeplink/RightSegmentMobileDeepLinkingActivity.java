/*
 * Activity that receives an incoming link and sends its full URI to the deep link endpoint. It
 * then forwards to MobileDeepLinking with the resolved link, or with the original URI on error.
 */
package jp.co.rendavan.rightsegment.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.rendavan.android.HashMapEX;

import org.mobiledeeplinking.android.MobileDeepLinking;

public class RightSegmentMobileDeepLinkingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri scheme = getIntent().getData();
		RightSegmentDeepLink.RightSegmentDeepLinkingListener callback = new RightSegmentDeepLink.RightSegmentDeepLinkingListener() {

			@Override
			public void onDeepLinkingReady(HashMapEX param) {
				Intent intent = new Intent(RightSegmentMobileDeepLinkingActivity.this, MobileDeepLinking.class);
				intent.setData(Uri.parse(param.get("deeplink")));
				// Extras are copied from the incoming intent, so the launcher's parameters carry
				// through.
				intent.putExtras(new HashMapEX(getIntent()).getBundle());
				RightSegmentMobileDeepLinkingActivity.this.startActivity(intent);
			}

			@Override
			public void onDeepLinkingError() {
				Intent intent = new Intent(RightSegmentMobileDeepLinkingActivity.this, MobileDeepLinking.class);
				intent.setData(scheme);
				RightSegmentMobileDeepLinkingActivity.this.startActivity(intent);
			}
			
		};
		// Returns at once; the activity is started later from the sender's background thread.
		RightSegmentDeepLink.getMobileDeepLinking(this, scheme.toString(), callback);
	}
}
