// Stand-in for the map SDK com.zentatec.ngx: told about map versions.
package com.zentatec.ngx.versioning;

public interface SKMapVersioningListener {

    void onNewVersionDetected(int newVersion);

    void onMapVersionSet(int newVersion);

    void onNoNewVersionDetected();

    void onVersionFileDownloadTimeout();
}
