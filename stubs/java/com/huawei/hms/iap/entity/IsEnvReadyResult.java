// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
