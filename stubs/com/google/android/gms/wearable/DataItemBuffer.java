/* Stand-in for play-services-wearable's DataItemBuffer: the stored data items. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class DataItemBuffer extends AbstractDataBuffer<DataItem> {
    DataItemBuffer(List<DataItem> items) {
        super(items);
    }
}
