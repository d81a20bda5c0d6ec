/*
 * Isolates a sheet of paper around a tapped point in a multi-band 8-bit image. prepare crops a
 * window centred on the point and averages the bands into a float image. It then blurs that image
 * and replaces it with Sobel edge magnitude rescaled to 0..255. floodFill grows a 4-connected
 * region of low edge strength from the same point and returns the padded bounding crop of the
 * binary mask. bands must be set before prepare, and prepare must run before floodFill, which
 * reads cropRect, luminance and segmentation from it.
 */
package com.talrerel.sheet.detect;

import boofcv.alg.feature.detect.edge.GradientToEdgeFeatures;
import boofcv.alg.filter.blur.BlurImageOps;
import boofcv.alg.filter.derivative.GradientSobel;
import boofcv.core.image.border.FactoryImageBorderAlgs;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.Planar;

import com.talrerel.core.debug.DebugLog;
import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.sheet.detect.corner.ConfidenceCornerFinder;
import com.talrerel.sheet.detect.corner.CornerFinder;
import com.talrerel.sheet.detect.corner.HoughCornerFinder;
import com.talrerel.sheet.detect.corner.PolygonCornerFinder;
import com.talrerel.ar.errors.DetectionException;
import com.talrerel.geometry.CropRect;
import com.talrerel.geometry.Point3;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A class for finding a piece of paper in a picture.
 * <b>It is not thread safe - only use one instance of this class from a single thread</b>
 */
public final class PaperDetector
{

  /**
   * Bounds of the filled pixels in crop coordinates; floodFill resets and grows them, then pads
   * them by 10 and clamps them to the crop before cutting the returned mask.
   */
  public int minY;
  public int minX;
  private int maxY;
  private int maxX;
  public Point3[] corners;
  /**
   * Binary mask the size of the crop where 255 marks filled pixels; it is reused between calls and
   * reshaped by prepare.
   */
  public GrayU8 segmentation;
  public CropRect cropRect;
  /**
   * After prepare this holds the rescaled edge magnitude of the crop, not brightness;
   * savedLuminance keeps the unblurred band average.
   */
  public GrayF32 luminance;
  public GrayF32 gradX;
  public GrayF32 gradY;
  public GrayU8 image = null;
  private boolean enabled = false;

  /**
   * Polled on every stack pop in floodFill, where true makes the fill return null; the corner
   * finders carry their own flag.
   */
  public boolean cancelled = false;
  public int currentStrategy = 0;
  public CornerFinder[] strategies;
  public Planar<GrayU8> bands = null;
  public ArrayList<Point3> points = null;
  private GrayF32 savedLuminance;


  
  public PaperDetector() {
    reset();
  }

  /**
   * Builds fresh corner finders, which drops any cancelled flag set on the old ones, and a new
   * four-slot corners array; maxX and maxY start at -1 here but at Integer.MIN_VALUE in floodFill.
   */
  public final void reset()
  {
    strategies = new CornerFinder[] {new HoughCornerFinder(), new PolygonCornerFinder(), new ConfidenceCornerFinder()};
    corners = new Point3[4];
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = -1;
    maxY = -1;

    points = new ArrayList<>();

  }

  /**
   * Scales the radius at 5 pixels per 1900 of width, with the floor of 2 applied before the int
   * cast: width 3800 gives 10, and width 1000 gives 2.63, which truncates to 2.
   */
  public static int blurRadius(int originalWidth)
  {
    return (int) Math.max(2, (originalWidth * 5) / 1900f);
  }

  /**
   * Prepare the image
   */
  public final void prepare(int centerX, int centerY)
  {
    if(cropRect == null)
    {
      cropRect = new CropRect();
    }
    // Half-extents are a quarter of the image, so the crop spans at most half of each dimension,
    // clamped at the edges: a 1000x800 image centred at (500,400) gives x=250, y=200 and size
    // 500x400.
    final int MAX_SIZE_X = bands.getWidth()/4;
    final int MAX_SIZE_Y = bands.getHeight()/4;
    int x = Math.max(0, centerX - MAX_SIZE_X );
    int y = Math.max(0, centerY - MAX_SIZE_Y );
    int right = Math.min(bands.getWidth(), centerX+ MAX_SIZE_X);
    int bottom = Math.min(bands.getHeight(), centerY+MAX_SIZE_Y);
    
    cropRect.set(x, y, right-x, bottom-y);
    if(BlanksheetDetector.getInstance().debug)
      System.out.println("#--- Crop rect : " + cropRect.toString());
    float[] data_luminance;

    if(luminance == null)
      luminance = new GrayF32(cropRect.width, cropRect.height);
    else
      luminance.reshape(cropRect.width,cropRect.height);
    data_luminance = luminance.getData();
    for(int yIndex = 0; yIndex < cropRect.height; yIndex++)
    {
      for(int xIndex = 0; xIndex < cropRect.width; xIndex++)
      {
        // Band data is indexed as x + y*width of the full image, so each band must be stored
        // row-contiguous with a stride equal to its width.
        int i = cropRect.x + xIndex + (cropRect.y + yIndex) * bands.getWidth();
        int cropIndex = xIndex + cropRect.width * yIndex;
        data_luminance[cropIndex] = 0;
        for(int bandId = 0; bandId < bands.getNumBands(); bandId++)
        {
          byte[] bandData = bands.getBand(bandId).getData();
          float intensity = bandData[i] & 0xff;
          // Each band value is divided by 3 and summed, which equals the mean for three bands.
          data_luminance[cropIndex] += intensity / 3;
        }
      }
    }

    // The snapshot is taken here because the blur and gradient steps below overwrite luminance in
    // place.
    savedLuminance = luminance.clone();
    if(BlanksheetDetector.getInstance().debug)
    {
    	Object[] lumi = { luminance };
    	trace("LUMI");
    }

   

    int blurRadius;
    // Cloning only supplies an image of the right size; the Sobel call overwrites the contents.
    if(gradX == null)
      gradX = luminance.clone();
    else 
      gradX.reshape(luminance.width,luminance.height);
    if(gradY == null)
      gradY = luminance.clone();
    else 
      gradY.reshape(luminance.width,luminance.height);
    
    blurRadius = blurRadius(bands.getWidth());
    // A negative sigma lets BoofCV derive sigma from the radius, and the blur is written back into
    // luminance.
    BlurImageOps.gaussian(luminance, luminance, -1, blurRadius, null);
        
    GradientSobel.process(luminance, gradX, gradY, FactoryImageBorderAlgs.extend(luminance));
    
    // Overwrites luminance with |gradX| + |gradY|, so from here on it measures edge strength,
    // which floodFill thresholds at 25.
    GradientToEdgeFeatures.intensityAbs(gradX, gradY, luminance);
    
     if(BlanksheetDetector.getInstance().debug)
     {
       	Object[] lumi = { luminance };
	       	PaperDetector.trace("lumi");
     }
    
    	if(BlanksheetDetector.getInstance().debug)
    		System.out.println("#--- Using Gaussian sigma = " + blurRadius);
    

    // find min and max luminance
    float minLuminance = Float.MAX_VALUE;
    float maxLuminance = 0;
    float[] lumiData = luminance.getData();
    for(float v : lumiData)
    {
      maxLuminance = Math.max(maxLuminance, v);
      minLuminance = Math.min(minLuminance, v);
    }
    
    if(segmentation == null)
      segmentation = new GrayU8(luminance.width,luminance.height);
    else 
      segmentation.reshape(luminance.width,luminance.height);    
    byte[] segData = segmentation.getData();
    // Loop length equals the luminance size because segmentation was just reshaped to match; with
    // min 0 and max 400, a value of 40 becomes 25.5.
    for(int i = 0; i < segData.length; i++)
    {
      lumiData[i] = 255 * (lumiData[i] - minLuminance)/(maxLuminance-minLuminance);

    }

  }

  /**
   * Find all regions of the same color around x y, and make a binary mask
   * 
   * @param x
   * @param y
   * @return the cropped mask, or null if nothing usable was found or the search was cancelled
   */
  public final GrayU8 floodFill(int x, int y)
  {
    GrayU8 ret;

    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    maxY = Integer.MIN_VALUE;

    int size = segmentation.getData().length;

    // visited is cloned from segmentation just below, so clearing first gives it an all-zero
    // start.
    for(int i = 0; i < size; i++)
      segmentation.getData()[i] = 0;

    // we use a clone of the segmentation array to avoid creating a new one
    // each
    // time
    // instead all outputs will be the same array.
    // it's up the callee to clone the array they returned if they want to keep
    // it around
    GrayU8 visited = segmentation.clone();

    Stack<Point3> stack = new Stack<Point3>();

    DebugLog.clear();

    // The seed is converted to crop coordinates; a seed outside the crop is dropped by the bounds
    // check, which leaves the fill empty.
    stack.push(new Point3(x - cropRect.x, y - cropRect.y));
    int pixels = 0;
    int visitedPixels = 0;
    int leftx = Integer.MAX_VALUE;
    int lefty = Integer.MAX_VALUE;
    int rightx = Integer.MIN_VALUE;
    int righty = Integer.MIN_VALUE;
    while(stack.isEmpty() == false)
    {
      if(cancelled)
      {
        return null;
      }
      Point3 p = stack.pop();
      int p_x = (int) p.x;
      int p_y = (int) p.y;
      // Pixels are marked visited even when they fail the threshold, so boundary pixels are
      // examined once and still widen the span checked below.
      if((p_x < 0 || p_x >= cropRect.width || p_y < 0 || p_y >= cropRect.height) || visited.unsafe_get(p_x, p_y) == 255)
        continue;
      visited.unsafe_set(p_x, p_y, 255);
      leftx = Math.min(leftx,p_x);
      lefty = Math.min(lefty,p_y);
      rightx = Math.max(rightx,p_x);
      righty = Math.max(righty,p_y);

      
      // In a 500x400 crop, a visited span over 250 wide and over 200 high makes the call return
      // null.
      if((rightx-leftx) > 0.5*cropRect.width && (righty-lefty) > 0.5*cropRect.height)
      {
        return null;
      }
      
      
      visitedPixels++;
      if(visitedPixels > size)
      {
      	if(BlanksheetDetector.getInstance().debug)
      		System.out.println("#--- processSegmentation(): Problem ... too many pixels visited !");
        throw new DetectionException();
      }

      // Only pixels with edge strength below 25 join the region and push their four neighbours;
      // the explicit stack avoids recursion depth limits on large regions.
      if(luminance.unsafe_get(p_x, p_y) < 25 && segmentation.get(p_x, p_y) != 255)
      {
        // add neighbours
        minX = Math.min(p_x, minX);
        minY = Math.min(p_y, minY);
        maxX = Math.max(p_x, maxX);
        maxY = Math.max(p_y, maxY);
        segmentation.unsafe_set(p_x, p_y, 255);

        stack.push(new Point3(p_x + -1, p_y + 0));
        stack.push(new Point3(p_x + 0, p_y + -1));
        stack.push(new Point3(p_x + 1, p_y + 0));
        stack.push(new Point3(p_x + 0, p_y + 1));

        pixels++;
      }
    }

    if(BlanksheetDetector.getInstance().debug)
    {
      DebugLog.log("Paper sheet");
      System.out.println("Image prepared !");
      Object[] gradxy = { gradX, gradY, luminance, segmentation };
      trace("gradx,grady,lumi,segout");
    }

    // No filled pixel means the seed lay on an edge or outside the crop.
    if(pixels == 0)
    {
    	if(BlanksheetDetector.getInstance().debug)
    	{
    		Object[] nopixel = { luminance, segmentation };
    		PaperDetector.trace("no-pixel-found");
    		System.out.println("# No pixel found.");
    	}
      ret = null;
    }
    else
    {
      // With a border of 10, minX 3 becomes 0, and maxX 495 in a 500-wide crop becomes 500.
      int border = 10;
      minX = Math.max(0, minX - border);
      minY = Math.max(0, minY - border);
      maxX = Math.min(cropRect.width, maxX + border);
      maxY = Math.min(cropRect.height, maxY + border);

  		if(BlanksheetDetector.getInstance().debug)
  			System.out.println(String.format("#--- Bounds : %d, %d, %d, %d", minX, minY, maxX, maxY));

  		// subimage takes x0, y0, x1, y1, so the clamped maxima act as exclusive ends.
  		ret = segmentation.subimage(minX, minY, maxX, maxY);
      if(BlanksheetDetector.getInstance().debug)
      { 
      	Object[] cropped = { ret };
      	trace("cropped");
      }
    }

    return ret;

  }

  /**
   * Debug hook that hands the label to the BlanksheetDetector singleton's clearCache.
   */
  public static void trace(String info)
  {
  	BlanksheetDetector detection = BlanksheetDetector.getInstance();
  	detection.clearCache(info);		 
  }

}
