// Stand-in for the map SDK com.zentatec.ngx: told when the library is initialised.
package com.zentatec.ngx;

public interface SKMapsInitializationListener {

    void onLibraryInitialized(boolean success);
}
