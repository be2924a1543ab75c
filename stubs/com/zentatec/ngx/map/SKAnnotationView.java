// Stand-in for the map SDK com.zentatec.ngx: the view an annotation is drawn with.
package com.zentatec.ngx.map;

import android.view.View;

public class SKAnnotationView {

    View view;

    public void setView(View view) {
        this.view = view;
    }
}
