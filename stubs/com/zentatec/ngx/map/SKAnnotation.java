// Stand-in for the map SDK com.zentatec.ngx: a marker on the map, kept by the surface under its id.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

public class SKAnnotation {

    int uniqueID;
    SKCoordinate location;
    int minimumZoomLevel;
    SKAnnotationView annotationView;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    /**
     * Below this zoom level the annotation is hidden (and cannot be selected).
     */
    public void setMininumZoomLevel(int minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
