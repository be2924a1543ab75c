// Stand-in for the map SDK com.zentatec.ngx: a cluster of points of interest (the stand-in has none).
package com.zentatec.ngx.map;

public class SKPOICluster {
}
