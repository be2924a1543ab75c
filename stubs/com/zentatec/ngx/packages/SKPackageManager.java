// Stand-in for the map SDK com.zentatec.ngx: the map packages. The list is fixed below; a package
// is a file "<code>.skm" that is downloaded from getPackageURL and handed to addOfflinePackage,
// which moves it into the folder "Maps" of the map resources. The packages found there are the
// installed ones. The download base URL is the system property "ngx.packages.url" (the server
// stand-in sets it).
package com.zentatec.ngx.packages;

import com.zentatec.ngx.SKMaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SKPackageManager {

    private static final String[] PACKAGE_CODES = {"NL", "BE", "LU"};

    private static final SKPackageManager instance = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return instance;
    }

    /**
     * All packages that can be downloaded.
     */
    public SKPackage[] getPackages() {
        SKPackage[] packages = new SKPackage[PACKAGE_CODES.length];
        for (int i = 0; i < PACKAGE_CODES.length; i++) {
            packages[i] = new SKPackage(PACKAGE_CODES[i]);
        }
        return packages;
    }

    public SKPackage[] getInstalledPackages() {
        List<SKPackage> installed = new ArrayList<SKPackage>();
        File folder = getPackagesFolder();
        for (String code : PACKAGE_CODES) {
            if (null != folder && new File(folder, code + ".skm").isFile()) {
                installed.add(new SKPackage(code));
            }
        }
        return installed.toArray(new SKPackage[installed.size()]);
    }

    public String getPackageURL(String code) {
        String baseUrl = System.getProperty("ngx.packages.url", "http://127.0.0.1/packages/");
        return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + code + ".skm";
    }

    /**
     * Installs the downloaded file of a package; false for an unknown code, before initialisation
     * or when the file cannot be moved.
     */
    public boolean addOfflinePackage(String filePath, String code) {
        File folder = getPackagesFolder();
        if (null == folder || !Arrays.asList(PACKAGE_CODES).contains(code) || !(folder.isDirectory() || folder.mkdirs())) {
            return false;
        }
        File target = new File(folder, code + ".skm");
        return (!target.exists() || target.delete()) && new File(filePath).renameTo(target);
    }

    private static File getPackagesFolder() {
        if (null == SKMaps.getInstance().getMapInitSettings() || null == SKMaps.getInstance().getMapInitSettings().getMapResourcesPath()) {
            return null;
        }
        return new File(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath(), "Maps");
    }
}
