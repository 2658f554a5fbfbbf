/*
  Data model for map nodes, edges, and associated collections
*/

public class MapData
{
    short xMin;
    short yMin;
    short xMax;
    short yMax;
    short flags;
    int nodeCount;
    short version;
    /**
     * Stored as shorts, so every value stays within -32768 to 32767.
     */
    short[] lats;
    short[] lons;
    short[] segStart;
    short[] segEnd;
    short[] nameOffsets;
    short[] wayIds;
    short[] wayFlags;
    short[] edgeFrom;
    short[] edgeTo;
    short[] edgeLen;
}
