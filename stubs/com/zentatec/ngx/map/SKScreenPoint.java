// Stand-in for the map SDK com.zentatec.ngx: a point on the map view, in pixels.
package com.zentatec.ngx.map;

public class SKScreenPoint {

    final float x;
    final float y;

    SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
