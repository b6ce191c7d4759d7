/* Stand-in for play-services-wearable's DataEventBuffer: the events of one change. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class DataEventBuffer extends AbstractDataBuffer<DataEvent> {
    DataEventBuffer(List<DataEvent> events) {
        super(events);
    }
}
