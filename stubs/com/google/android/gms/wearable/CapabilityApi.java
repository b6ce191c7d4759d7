/*
 * Stand-in for play-services-wearable's CapabilityApi: answers, with a successful status, the nodes
 * that declared a capability, and tells the listeners of that capability when a node declares it.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class CapabilityApi {

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public interface GetCapabilityResult {
        Status getStatus();

        CapabilityInfo getCapability();
    }

    private final Map<Context, Map<String, Set<Node>>> nodes = new WeakHashMap<>();
    /** Each listener, with the nodes of the capability it listens to. */
    private final Map<CapabilityListener, Set<Node>> listeners = new WeakHashMap<>();

    private Set<Node> nodesOf(GoogleApiClient client, String capability) {
        return nodes.computeIfAbsent(client.getContext().getApplicationContext(), c -> new HashMap<>())
                .computeIfAbsent(capability, c -> new LinkedHashSet<>());
    }

    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener,
                                                       String capability) {
        listeners.put(listener, nodesOf(client, capability));
        return new PendingResult<>(new Status(0));
    }

    /**
     * This stub ignores nodeFilter and always reports success, so every node that declared the
     * capability comes back; the real API can return only reachable nodes and can report failure.
     */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability,
                                                            int nodeFilter) {
        CapabilityInfo info = new CapabilityInfo(new LinkedHashSet<>(nodesOf(client, capability)));
        return new PendingResult<>(new GetCapabilityResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public CapabilityInfo getCapability() {
                return info;
            }
        });
    }

    /** Declares the capability for this device's node, as the paired phone's app does. */
    public PendingResult<Status> addLocalCapability(GoogleApiClient client, String capability) {
        Set<Node> capable = nodesOf(client, capability);
        capable.add(new Node(Build.MODEL));
        for (Map.Entry<CapabilityListener, Set<Node>> entry : listeners.entrySet()) {
            if (entry.getValue() == capable) {
                entry.getKey().onCapabilityChanged(new CapabilityInfo(new LinkedHashSet<>(capable)));
            }
        }
        return new PendingResult<>(new Status(0));
    }
}
