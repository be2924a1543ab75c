// Stand-in for the map SDK com.zentatec.ngx: a route answer in server form (the stand-in sends none).
package com.zentatec.ngx.routing;

public class SKRouteJsonAnswer {
}
