// Stand-in for the map SDK com.zentatec.ngx: a map package, named by its code (e.g. "NL").
package com.zentatec.ngx.packages;

public class SKPackage {

    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
