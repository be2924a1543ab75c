// Stand-in for the map SDK com.zentatec.ngx: the layout that holds a map surface. It creates its
// SKMapSurfaceView at once; after every onResume the surface is (re)created and the listener hears
// onSurfaceCreated.
package com.zentatec.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SKMapSurfaceView mapSurfaceView;
    SKMapSurfaceListener mapSurfaceListener;

    private final Runnable surfaceCreated = new Runnable() {
        @Override
        public void run() {
            if (null != mapSurfaceListener) {
                mapSurfaceListener.onSurfaceCreated(SKMapViewHolder.this);
            }
        }
    };

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public void onResume() {
        handler.removeCallbacks(surfaceCreated);
        handler.post(surfaceCreated);
    }

    public void onPause() {
        handler.removeCallbacks(surfaceCreated);
    }
}
