package jp.zalvano.kumatoku.settings;

import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.accounting.util.IabHelper;
import standin.api.Store;

/** Helpers of the settings, shop, coin, profile and mission tests: the server's user, the store's purchases asked. */
public abstract class ScreenTestCase extends AppTestCase {

    /** The server's user (read under the store's lock, so the server's last changes are seen). */
    protected Store.User user(int userId) {
        return api.store().user(userId);
    }

    /** The default (unpaid) store, noting what the app asks it to sell as "sku/type". */
    protected List<String> storeAsked() {
        List<String> asked = new ArrayList<>();
        IabHelper.setBillingService(new InAppBillingService() {
            @Override
            public Intent getBuyIntent(String packageName, String sku, String itemType) {
                asked.add(sku + "/" + itemType);
                return super.getBuyIntent(packageName, sku, itemType);
            }
        });
        return asked;
    }

    @After
    public void defaultStore() {
        IabHelper.setBillingService(null);
    }
}
