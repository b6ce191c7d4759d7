/*
 * Stand-in for play-services-wearable's Wearable, whose real client talks only to a watch's Google
 * Play services app: the Wear data layer in this one process, shared by the watch and its paired
 * phone, with one store for each application.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();
}
