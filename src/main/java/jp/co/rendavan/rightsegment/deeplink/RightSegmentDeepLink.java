/*
 * Resolves a deep link through the remote endpoint and then opens the MobileDeepLinking activity.
 * getMobileDeepLinking initializes the SDK resources, copies the stored RightSegment parameters,
 * adds the deeplink value and passes them to the asynchronous sender. rightSegmentDeepLink is a
 * shortcut that sends an empty deeplink, with a listener that starts the activity on either
 * outcome.
 */
package jp.co.rendavan.rightsegment.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.rendavan.RendaVanSDK;
import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Resource;
import jp.co.rendavan.rightsegment.RightSegment;

import org.mobiledeeplinking.android.MobileDeepLinking;

public class RightSegmentDeepLink extends RightSegmentDeepLinkAsyncSupport {
	/**
	 * Both methods are called on the sender's background thread, not on the UI thread.
	 */
	public static interface RightSegmentDeepLinkingListener {
		public void onDeepLinkingError();
		public void onDeepLinkingReady(HashMapEX param);
	}

	public static void getMobileDeepLinking (Context context, String deeplink, RightSegmentDeepLinkingListener callback) {
		Resource.initialize(context);
		RendaVanSDK.initialize(context);
		HashMapEX param = new HashMapEX(RightSegment.getAll());
        param.put("deeplink", deeplink);
        sendAsync(param, RIGHT_SEGMENT_DEEP_LINK_URL, callback);
	}
	
	public static void rightSegmentDeepLink (final Context context) {
		RightSegmentDeepLinkingListener callback = new RightSegmentDeepLinkingListener() {

			@Override
			public void onDeepLinkingReady(HashMapEX param) {
				Intent intent = new Intent(context, MobileDeepLinking.class);
				intent.setData(Uri.parse(param.get("deeplink")));
				intent.putExtras(new HashMapEX(intent).getBundle());
				context.startActivity(intent);
			}

			@Override
			public void onDeepLinkingError() {
				Intent intent = new Intent(context, MobileDeepLinking.class);
				// On error the activity is still started, but with no data.
				context.startActivity(intent);				
			}
			
		};		
		getMobileDeepLinking(context, "", callback);
	}

}
