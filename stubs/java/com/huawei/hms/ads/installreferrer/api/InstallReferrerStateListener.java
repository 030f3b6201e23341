// Stand-in: the type name of Huawei's optional install-referrer listener, which no registry here serves.
// Branch 5.2.0 names it in a class that the JVM verifies as a whole (Android verifies lazily); with the
// client class absent, Branch never fetches from that store.
package com.huawei.hms.ads.installreferrer.api;

/**
 * Empty here; Huawei's listener declares callback methods.
 */
public interface InstallReferrerStateListener {
}
