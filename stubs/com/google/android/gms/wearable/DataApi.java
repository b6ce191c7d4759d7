/*
 * Stand-in for play-services-wearable's DataApi: keeps the data items put, by path, and hands each
 * put as a TYPE_CHANGED event to the listeners of the connected clients.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * In play-services-wearable DataApi is an interface, and its putDataItem, addListener and
 * removeListener return a PendingResult; here they return nothing.
 */
public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final Map<Context, Map<String, DataItem>> items = new WeakHashMap<>();
    private final Map<DataListener, GoogleApiClient> listeners = new LinkedHashMap<>();

    private Map<String, DataItem> itemsOf(GoogleApiClient client) {
        return items.computeIfAbsent(client.getContext().getApplicationContext(), c -> new LinkedHashMap<>());
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.put(listener, client);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener, client);
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        return new PendingResult<>(new DataItemBuffer(new ArrayList<>(itemsOf(client).values())));
    }

    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.getDataMap());
        Map<String, DataItem> store = itemsOf(client);
        store.put(request.getUri().getPath(), item);
        Handler handler = new Handler(Looper.getMainLooper());
        for (Map.Entry<DataListener, GoogleApiClient> entry : listeners.entrySet()) {
            GoogleApiClient listenerClient = entry.getValue();
            if (itemsOf(listenerClient) == store) {
                // Every put is posted to the listeners even when the data is unchanged, whereas
                // the real data layer sends no event then.
                handler.post(() -> {
                    if (listenerClient.isConnected() && listeners.get(entry.getKey()) == listenerClient) {
                        entry.getKey().onDataChanged(new DataEventBuffer(Collections.singletonList(
                                new DataEvent(DataEvent.TYPE_CHANGED, item))));
                    }
                });
            }
        }
    }
}
