/*
 * Fetches the advertising ID as an AsyncTask. doInBackground does the blocking Google Play
 * services lookup and packs the ID and limit flag into an AdEntity. onPostExecute then hands that
 * entity to the callback on the main thread. No real input is used, so execute() is called with no
 * Uri arguments.
 */
package jp.co.rendavan.android.ad.idfa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

@SuppressLint("NewApi")
public class AndroidAdvertisingID extends AsyncTask<Uri, Void, AdEntity> {
	private Context mContext;
    private AndroidAdvertisingInfoCallback mCallBack;

    public AndroidAdvertisingID(Context context, AndroidAdvertisingInfoCallback callBack) {
        super();
        this.mContext = context;
        this.mCallBack = callBack;
    }

    @Override
    protected AdEntity doInBackground(Uri... params) {
        AdEntity advertisingInfoEntity = new AdEntity();

        // Every exception, checked or unchecked, gives an empty ID with opt-out set to true, so
        // the callback always receives a non-null entity.
        try {
        	AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        	advertisingInfoEntity.setAndroidAdvertisingId(info.getId());
        	advertisingInfoEntity.setOptOut(info.isLimitAdTrackingEnabled());
        } catch ( IOException | GooglePlayServicesNotAvailableException | IllegalStateException | GooglePlayServicesRepairableException e ) {
        	advertisingInfoEntity.setAndroidAdvertisingId("");
        	advertisingInfoEntity.setOptOut(true);
        } catch ( Exception e ) {
        	advertisingInfoEntity.setAndroidAdvertisingId("");
        	advertisingInfoEntity.setOptOut(true);
        }

        return advertisingInfoEntity;
    }

    @Override
    protected void onPostExecute(AdEntity result) {
        // The callback is called directly, so the constructor must be given a non-null one.
        mCallBack.onSuccessAndroidAdvertisingInfo(result);
    }
}
