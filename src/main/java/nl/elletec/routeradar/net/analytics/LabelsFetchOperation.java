/*
 * Fetches the labels response through AnalyticsManager's XLAPIEndpoint. When the response arrives
 * it reads the device advertising ID before passing the response on to ValueResponseCallback.
 * LabelRepository creates this operation in getFetchOperation and reads getAdvertisingId in
 * didFinishOperation.
 */
package nl.elletec.routeradar.net.analytics;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import retrofit2.Call;
import retrofit2.Response;

import java.util.LinkedHashMap;

import nl.elletec.routeradar.application.main.MainApplication;

public class LabelsFetchOperation extends ValueResponseCallback<LinkedHashMap<String, Object>> {

    private String advertisingId;

    public LabelsFetchOperation(ModelSource source) {
        super(source, false);
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    @Override
    protected void execute() {
        // Retrofit calls back this object asynchronously with the response.
        AnalyticsManager.getInstance().api.getLabels().enqueue(this);
    }

    @Override
    public void onResponse(Call<LinkedHashMap<String, Object>> call,
                  Response<LinkedHashMap<String, Object>> response) {
        AdvertisingIdClient.Info info = null;
        try {
            // Any failure leaves info null. The ID is kept only when limit ad tracking is off,
            // otherwise it stays null and LabelRepository adds no ID.
            info = AdvertisingIdClient.getAdvertisingIdInfo(MainApplication.context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(info!=null && !info.isLimitAdTrackingEnabled()) {
            advertisingId = info.getId();
        }

        // The ID is set before the response is passed on, so it is already in place for whatever
        // super.onResponse triggers.
        super.onResponse(call, response);
    }
}
