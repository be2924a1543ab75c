/*
 * Keeps three label maps, for Adobe, DFP and comScore. When the lazily created instance is first
 * requested they are loaded from separate SharedPreferences files; a finished LabelsFetchOperation
 * replaces them. parseLabels sorts each fetched label into the maps named by its adobe, dfp and
 * comscore keys and adds the advertising ID when one was read. It then keeps the maps as
 * unmodifiable views and writes each back to its preferences file. One laadscherm screen view goes
 * to AnalyticsManager, either at the first operation start when stored Adobe labels exist or
 * otherwise when the first fetch finishes.
 */
package nl.elletec.routeradar.net.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.impl.AbstractContentItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;

public class LabelRepository extends AbstractContentItem {

    /**
     * Each constant names the SharedPreferences file that holds one label map as string entries.
     */
    private final static String KEY_ADOBE = "a0dafc79618c31fa8be4af9d716c34c1";
    private final static String KEY_DFP = "1e05eb08f54f4b50a15395856bce90d1";
    private final static String KEY_COMSCORE = "e5aab0fc31e5eaf284984ee372e4d3b9";

    private static volatile LabelRepository instance;

    /**
     * The maps are loaded from preferences right after construction, so stored labels from an
     * earlier run are available before any fetch completes.
     */
    public static LabelRepository getInstance() {
        if (instance == null) {
            instance = new LabelRepository();
            instance.adobeLabels = loadLabels(KEY_ADOBE);
            instance.dfpLabels = loadLabels(KEY_DFP);
            instance.comscoreLabels = loadLabels(KEY_COMSCORE);
        }
        return instance;
    }

    private Map<String, String> adobeLabels;
    private Map<String, String> dfpLabels;
    private Map<String, String> comscoreLabels;
    /**
     * Keeps the laadscherm screen view to one send per instance, whether it happens at operation
     * start or at finish.
     */
    private boolean firstLoad = true;

    public Map<String, String> getDfpLabels(){
        return dfpLabels;
    }

    @Override
    protected Operation getFetchOperation(boolean force) {
        return new LabelsFetchOperation(this);
    }

    @Override
    public void didStartOperation(Operation op) {
        // With stored Adobe labels the screen view is sent at once; with none stored it waits for
        // didFinishOperation.
        if (firstLoad && !adobeLabels.isEmpty()) {
            firstLoad = false;
            AnalyticsManager.getInstance().trackScreen(PageView.createArticle("laadscherm", null));
        }
        super.didStartOperation(op);
    }

    @Override
    public void didFinishOperation(Operation op) {
        // The result is cast to a map and the operation to LabelsFetchOperation, so only
        // operations made by getFetchOperation can be handled here.
        parseResponse((Map<String, Object>) op.getResult(),
                ((LabelsFetchOperation) op).getAdvertisingId());
        if (firstLoad) {
            firstLoad = false;
            AnalyticsManager.getInstance().trackScreen(PageView.createArticle("laadscherm", null));
        }
        super.didFinishOperation(op);
    }

    protected void parseResponse(Map<String, Object> result, String advertisingId) {
        // A response without a labels entry leaves all three maps and their preferences files
        // unchanged.
        if (result.containsKey("labels")) {
            parseLabels((List<Map<String, Object>>) result.get("labels"), advertisingId);
        }
    }

    protected void parseLabels(List<Map<String, Object>> labels, String advertisingId) {
        Map<String, String> adobe = new LinkedHashMap<>();
        Map<String, String> dfp = new LinkedHashMap<>();
        Map<String, String> comscore = new LinkedHashMap<>();

        // One label can feed one, two or all three maps with the same value; a later label with
        // the same target key replaces the earlier value but keeps its first-insertion position.
        for (Map<String, Object> label : labels) {
            Object rawValue;
            if (label.containsKey("value")) {
                rawValue = label.get("value");
            } else {
                // act like value = ""
                rawValue = "";
            }
            String value;
            // Strings pass through as they are; Double values are formatted by the branch below
            // and anything else uses toString.
            if (rawValue instanceof String) {
                value = (String) rawValue;
            } else if (rawValue instanceof Double) {
                Double number = (Double) rawValue;
                // whole numbers within the int range are written without decimals
                if (number % 1 == 0 && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    // For example 42.0 becomes 42 and 3.5 stays 3.5, while 1e10 is whole but
                    // outside the int range, so Double.toString gives 1.0E10.
                    value = String.format(UiUtils.getDutchLocale(), "%.0f", number);
                } else {
                    value = number.toString();
                }
            } else {
                value = rawValue.toString();
            }
            if (label.containsKey("adobe")) {
                String key = (String) label.get("adobe");
                adobe.put(key, value);
            }
            if (label.containsKey("dfp")) {
                String key = (String) label.get("dfp");
                dfp.put(key, value);
            }
            if (label.containsKey("comscore")) {
                String key = (String) label.get("comscore");
                comscore.put(key, value);
            }
        }

        // The ID goes under a different key in each map and overrides a fetched label of that key;
        // without an ID none is added, and because saving clears each file, an ID stored earlier
        // is dropped.
        if (advertisingId != null) {
            adobe.put("cd.ai", advertisingId);
            comscore.put("rtl_ai", advertisingId);

            dfp.put("ai", advertisingId);
        }

        // Unmodifiable views keep callers of getDfpLabels from changing the repository's maps.
        adobeLabels = Collections.unmodifiableMap(adobe);
        dfpLabels = Collections.unmodifiableMap(dfp);
        comscoreLabels = Collections.unmodifiableMap(comscore);

        // Saving replaces the stored labels; keys missing from the new labels are removed from
        // preferences.
        saveLabels(KEY_ADOBE, adobeLabels);
        saveLabels(KEY_DFP, dfpLabels);
        saveLabels(KEY_COMSCORE, comscoreLabels);
    }

    private static Map<String, String> loadLabels(String key) {
        SharedPreferences prefs = RouteradarApplication.context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = prefs.getAll();
        Map<String, String> labels = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Each stored value is cast to String, which holds for files written by saveLabels
            // because it writes only strings.
            labels.put(entry.getKey(), (String) entry.getValue());
        }
        return Collections.unmodifiableMap(labels);
    }

    private static void saveLabels(String key, Map<String, String> labels) {
        SharedPreferences prefs = RouteradarApplication.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }
}
