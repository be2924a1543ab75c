// Stand-in for the map SDK com.zentatec.ngx: a point of interest of the map (the stand-in has none).
package com.zentatec.ngx.map;

public class SKMapPOI {
}
