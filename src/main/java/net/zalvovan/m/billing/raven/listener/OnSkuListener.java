/*
 * Callback for the billing server's SKU list; the list is null when the fetch fails.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnSkuListener {
    void onSkuList(IAPResult result, List<IAPSku> skuList);
}
