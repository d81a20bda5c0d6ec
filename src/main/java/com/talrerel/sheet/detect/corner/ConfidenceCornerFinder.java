/*
 * Picks four corner candidates from a binary paper mask by how little of the mask surrounds each
 * boundary pixel. A boundary pixel is a set pixel with an unset 4-neighbour. Each one is scored by
 * the share of set pixels in a square window whose radius is a third of the shorter side. The
 * lowest-scoring boundary pixel is then taken four times, erasing its window each time.
 * Cancellation is checked throughout and returns false.
 */
package com.talrerel.sheet.detect.corner;

import boofcv.struct.image.GrayU8;

import com.talrerel.geometry.Point3;

public final class ConfidenceCornerFinder extends CornerFinder
{

  @Override
  public boolean findCorners(GrayU8 paperSegmentation, Point3[] corners)
  {
    // Any array without exactly four slots throws an Error rather than returning false.
    if(corners == null || corners.length != 4)
      throw new Error("FindCornersByConfidence: corners must be an array of size 4");
    // For a 300x240 mask the radius is 80; offsets run from -radius to radius-1, giving a 160x160
    // window.
    int radius = Math.min(paperSegmentation.getHeight(), paperSegmentation.getWidth()) / 3;
    GrayU8 edges;
    GrayU8 out = new GrayU8(paperSegmentation.getWidth(), paperSegmentation.getHeight());
    for(int y = 0; y < out.getHeight(); y++)
    {
      for(int x = 0; x < out.getWidth(); x++)
      {
        out.unsafe_set(x, y, paperSegmentation.get(x, y));
      }
    }

    // edge mask: set pixels that have at least one unset 4-neighbour
    edges = out.clone();


    // The outer rows and columns are skipped, so edges keeps the copied mask values there and any
    // set border pixel counts as boundary.
    for(int y = 1; y < out.getHeight() - 1; y++)
    {
      for(int x = 1; x < out.getWidth() - 1; x++)
      {
        if(cancelled)
        {
          return false;
        }
        if(out.get(x, y) == 255
            && (out.get(x - 1, y) != 255 || out.get(x, y - 1) != 255 || out.get(x + 1, y) != 255 || out.get(x, y + 1) != 255))
        {
          edges.unsafe_set(x, y, 255);
        }
        else
        {
          edges.unsafe_set(x, y, 0);
        }
      }
    }

    GrayU8 edgeRatio = new GrayU8(paperSegmentation.getWidth(), paperSegmentation.getHeight());
    for(int y = 0; y < out.getHeight(); y++)
      for(int x = 0; x < out.getWidth(); x++)
      {
        if(cancelled)
        {
          return false;
        }
        if(edges.unsafe_get(x, y) == 255)
        {
          int ex = 0;
          for(int yy = -radius; yy < radius; yy++)
            for(int xx = -radius; xx < radius; xx++)
            {
              if(x + xx >= 0 && x + xx < edges.getWidth() && y + yy >= 0 && y + yy < edges.getHeight())
              {
                if(out.unsafe_get(x + xx, y + yy) == 255)
                  ex++;
              }
            }
          // With radius 80, a fully set window of 25600 pixels scores 25600*255/25921, about 251.
          // A rectangle corner, with a quarter of its window set, scores about 63 and a mid-side
          // pixel about 126, so corners score lowest.
          edgeRatio.unsafe_set(x, y, (int)(ex * 255 / Math.pow(radius * 2 + 1, 2)));
        }
      }

    GrayU8 confidence = new GrayU8(paperSegmentation.getWidth(), paperSegmentation.getHeight());
    for(int y = 0; y < out.getHeight(); y++)
      for(int x = 0; x < out.getWidth(); x++)
      {
        if(cancelled)
        {
          return false;
        }
        if(edges.unsafe_get(x, y) == 255)
        {
          float conf = 0;
          for(int yy = -radius; yy < radius; yy++)
            for(int xx = -radius; xx < radius; xx++)
            {
              if(x + xx >= 0 && x + xx < edges.getWidth() && y + yy >= 0 && y + yy < edges.getHeight())
              {
                {
                  // Adds the centre pixel's own ratio once per in-bounds offset, so the result is
                  // that ratio weighted by how much of the window lies inside the image.
                  conf += edgeRatio.unsafe_get(x, y) / 255f;
                }
              }
            }

          confidence.unsafe_set(x, y, (int) (conf * 255 / Math.pow(radius * 2 + 1, 2)));
        }
      }

    // Pick the 4 edge points with the lowest confidence
    for(int p = 0; p < 4; p++)
    {
      int selX = 0;
      int selY = 0;
      // 99999 is above any stored 0..255 score, so if it survives no boundary pixel is left.
      float minConfidence = 99999;
      for(int y = 0; y < out.getHeight(); y++)
        for(int x = 0; x < out.getWidth(); x++)
        {
          if(cancelled)
          {
            return false;
          }
          if(edges.unsafe_get(x, y) == 255)
          {
            float conf = confidence.unsafe_get(x, y);
            if(conf < minConfidence)
            {
              selX = x;
              selY = y;
              minConfidence = conf;
            }
          }
        }

      if(minConfidence == 99999)
        return false;

      // Erasing the window around the pick keeps later picks at least a radius away from it.
      for(int i = -radius; i < radius; i++)
      {
        for(int j = -radius; j < radius; j++)
        {
          if(cancelled)
          {
            return false;
          }
          if(selX + i >= 0 && selX + i < edges.getWidth() && selY + j >= 0 && selY + j < edges.getHeight())
          {
            edges.unsafe_set(selX + i, selY + j, 0);
          }
        }
      }


      // Point3 objects already in the array are updated in place; only empty slots get new ones.
      Point3 corner = corners[p];
      if(corner == null)    
      {
        corner = new Point3();
        corners[p] = corner;
      }
      corner.setXY(selX, selY);
    }
    return true;
  }

}
