// Stand-in for the map SDK com.zentatec.ngx: a line on the map, kept by the surface under its id.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {

    int identifier;
    List<SKCoordinate> nodes;
    float[] color;
    float[] outlineColor;
    int outlineSize;

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }
}
