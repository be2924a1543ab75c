// Stand-in for the map SDK com.zentatec.ngx: how an annotation appears on the map.
package com.zentatec.ngx.map;

public class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();

    private SKAnimationSettings() {
    }
}
