/*
  One block of the map: its extent, its item counts, and the positions of its points and the
  bounding boxes of its streets and areas
*/

public class MapData
{
    short xMin;
    short yMin;
    short xMax;
    short yMax;
    short pointCount;
    int streetCount;
    short areaCount;
    /**
     * Stored as shorts, so every value stays within -32768 to 32767.
     */
    short[] pointX;
    short[] pointY;
    short[] streetMinX;
    short[] streetMinY;
    short[] streetMaxX;
    short[] streetMaxY;
    short[] areaMinX;
    short[] areaMinY;
    short[] areaMaxX;
    short[] areaMaxY;
}
