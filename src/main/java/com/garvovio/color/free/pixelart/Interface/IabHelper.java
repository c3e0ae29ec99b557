/*
 * Billing contract with fixed one-time and subscription product id lists. Purchase results and
 * price refreshes come back through IABListener.
 */
package com.garvovio.color.free.pixelart.Interface;

public interface IabHelper {
    String[] sku_inApp = new String[]{"vip","vipnew"};
    String[] sku_sub = new String[]{"vip_sub","vip_sub_year"};

    interface IABListener{
        void onGetItem(String sku);
        void updatePrices();
    }

    void setListener(IABListener listener);

    void buyInApp(String inApp);

    void buySub(String sub);

    void queryPurchases(boolean toast);

    String getPrice(String sub);
}
