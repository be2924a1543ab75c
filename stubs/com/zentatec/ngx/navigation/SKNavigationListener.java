// Stand-in for the map SDK com.zentatec.ngx: told about a running navigation.
package com.zentatec.ngx.navigation;

public interface SKNavigationListener {

    void onDestinationReached();

    void onSignalNewAdviceWithAudioFiles(String[] audioFiles, boolean specialSoundFile);

    void onSignalNewAdviceWithInstruction(String instruction);

    void onSpeedExceededWithAudioFiles(String[] audioFiles, boolean specialSoundFile);

    void onSpeedExceededWithInstruction(String instruction, boolean specialSoundFile);

    void onUpdateNavigationState(SKNavigationState navigationState);

    void onVisualAdviceChanged(boolean firstVisualAdviceChange, boolean isVisualAdviceShown, SKNavigationState navigationState);

    void onTunnelEvent(boolean tunnelInfo);

    void onViaPointReached(int pointNumber);

    void onReRoutingStarted();

    void onFreeDriveUpdated(String currentCountryCode, String currentStreetName, String currentRegionIsoCode, SKNavigationState.SKStreetType streetType, double speed, double speedLimit);
}
