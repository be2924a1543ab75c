/*
 * Maps coordinates given in millionths of a degree onto a square Web Mercator tile grid. It walks
 * every tile covering a bounding box after clipping the box to the tile server's area.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import android.graphics.Point;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.net.api.RouteradarApi;

public class ReportTileSystem {

    public interface ReportTileHandler {
        void handleTile(int level, int x, int y);
    }

    /**
     * The level parameter is the number of tiles per axis, such as 1<<zoom. With 4 tiles,
     * longitude 0 gives x = floor(180/360*4) = 2 and latitude 0 gives y = floor((1-0)/2*4) = 2.
     * The y value grows toward the south.
     */
    public static Point latLonToTile(int lonE6, int latE6, int level) {
        double latRad = latE6/1000000.0*Math.PI/180.0;
        return new Point(
                (int) Math.floor((lonE6/1000000.0+180.0)/360.0*level),
                (int) Math.floor((1.0-Math.log(Math.tan(latRad)+1.0/Math.cos(latRad))/Math.PI)/2.0*level)
        );
    }

    public static void forEachTile(int level, BoundingBoxE6 boundingBox, ReportTileHandler tilesHandler) {
        int tileCount = 1 << level;

        // first determine what part of `boundingBox` we want to cover
        BoundingBoxE6 serverBbox = RouteradarApi.getInstance().config.getTileServerBoundingBox();
        final int minServerLon = serverBbox.getWestE6(), minServerLat = serverBbox.getSouthE6(), maxServerLon = serverBbox.getEastE6(), maxServerLat = serverBbox.getNorthE6();
        final int minLon = boundingBox.getWestE6(), minLat = boundingBox.getSouthE6(), maxLon = boundingBox.getEastE6(), maxLat = boundingBox.getNorthE6();

        // A box that only touches the server area on an edge also counts as outside.
        if (minLon >= maxServerLon || minLat >= maxServerLat || maxLon <= minServerLon || maxLat <= minServerLat)
            return; // boundingBox outside server bbox

        final int clippedMinLon = minLon >= minServerLon ? minLon : minServerLon, clippedMaxLon = maxLon <= maxServerLon ? maxLon : maxServerLon;
        final int clippedMinLat = minLat >= minServerLat ? minLat : minServerLat, clippedMaxLat = maxLat <= maxServerLat ? maxLat : maxServerLat;

        Point minTile = latLonToTile(clippedMinLon, clippedMaxLat, tileCount); // mind orientation difference between latLonToTile and BoundingBoxE6!
        Point maxTile = latLonToTile(clippedMaxLon, clippedMinLat, tileCount);

        // Tiles are handled column by column, with x outer and y inner, both corner tiles
        // included.
        for(int x = minTile.x; x <= maxTile.x; x++)
            for(int y = minTile.y; y <= maxTile.y; y++)
                tilesHandler.handleTile(level, x, y);
    }

}
