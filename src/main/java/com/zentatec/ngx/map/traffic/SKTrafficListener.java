/*
 * Single callback that receives an SKTrafficUpdateData when traffic is updated.
 */
package com.zentatec.ngx.map.traffic;

public interface SKTrafficListener {
    void onTrafficUpdated(SKTrafficUpdateData updateData);
}
