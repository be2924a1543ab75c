// Stand-in for the map SDK com.zentatec.ngx: a custom point of interest (the stand-in has none).
package com.zentatec.ngx.map;

public class SKMapCustomPOI {
}
