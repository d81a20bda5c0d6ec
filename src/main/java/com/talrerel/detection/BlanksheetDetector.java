package com.talrerel.detection;

import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.misc.PixelMath;
import boofcv.struct.image.GrayU8;
import com.talrerel.ar.detection.blanksheet.cache.CacheMap;
import com.talrerel.calibration.pose.PoseEstimation;
import com.talrerel.sheet.detect.PaperDetector;
import com.talrerel.sheet.detect.corner.CornerFinder;
import com.talrerel.calibration.geometry.CornerFlipper;
import com.talrerel.calibration.geometry.PointNormalizer;
import com.talrerel.calibration.geometry.QuadrilateralOrdering;
import com.talrerel.ar.detection.blanksheet.state.DetectorState;
import com.talrerel.ar.errors.DetectionException;
import com.talrerel.geometry.Point3;
import com.talrerel.image.ImageSource;

import java.util.Stack;

public class BlanksheetDetector {
    
	public static BlanksheetDetector instance;
	
	public boolean debug = true;
	public final CacheMap cache = new CacheMap();
	public final DetectorState state = new DetectorState();
	public final PaperDetector detector = new PaperDetector();
	public final PoseEstimation poseEstimator = new PoseEstimation();
	public boolean poseComputed;
	public Point3 pageSize;
	

    private BlanksheetDetector() {
        init();
    }
    
    /**
     * Makes sure the shared detector exists.
     */
    public static void ensureInitialized() {
        getInstance();
    }

    public static BlanksheetDetector getInstance() {
        synchronized (BlanksheetDetector.class) {
            if (instance == null) {
                synchronized (BlanksheetDetector.class) {
                    instance = new BlanksheetDetector();
                }
            }
        }
        return instance;
    }

    public Point3 [] worldCorners;

    private void init() {

    	if (this.debug) {
    		System.out.println("#--- [ BlanksheetAR : init() ]");
    	}

    	this.cache.clear();

    	this.detector.reset();
    	
        this.state.reset();
    			
        this.worldCorners = new Point3[4];
        for (int i = 0; i < this.worldCorners.length; ++i) {
            this.worldCorners[i] = new Point3(0.0f, 0.0f);
        }
            
        this.corners = new Point3[4];
        for (int i = 0; i < this.corners.length; ++i) {
            this.corners[i] = new Point3(0.0f, 0.0f);
        }
        
    	this.ready = false;
    	this.setPageSize(210, 297);
        this.state.enabled = false;
        this.debug = true;
    }

    public final void setPageSize(float height, float width) {
        if (this.worldCorners == null) {
            throw new NullPointerException("BlanksheetARSystem _cornersW is null : should not happen !");
        }
        this.worldCorners[0].set(-width / 2, 0, -height / 2);
        this.worldCorners[1].set(width / 2, 0, -height / 2);
        this.worldCorners[2].set(width / 2, 0, height / 2);
        this.worldCorners[3].set(-width / 2, 0, height / 2);
        this.pageSize = new Point3(width, height);
    }
    
    // Walks the entries cached under the key without acting on them.
    public final void clearCache(final String key) {
        CacheMap map = this.cache;
        if (map.entries.containsKey(key)) {
            for (Object entry : map.entries.get(key)) {
            }
        }
    }
    
    public Point3 [] corners;

    public boolean ambiguous = false;
    public boolean ready;

	public ImageSource blankImage = null;

    public final Point3[] detectCorners(int width, int height) {
        PaperDetector detector = this.detector;
        Point3[] corners2 = this.corners;
        if (corners2 == null) {
            throw new Error("corners must be an array of size 4");
        }
        if (corners2.length != 4) {
            throw new Error("corners must be an array of size 4");
        }
        detector.cancelled = false;
        detector.prepare(width, height);
        detector.image = detector.floodFill(width, height);
        if (detector.image == null) {
            if (BlanksheetDetector.getInstance().debug) {
                System.out.println(String.format("(%03d,%03d)", width, height));
            }
            throw new DetectionException();
        }
        if (BlanksheetDetector.getInstance().debug) {
            PaperDetector.trace("seg1");
        }
        // Seed: first black pixel of the last row that contains one
        int bottom = 0;
        int top = 0;
        int seedX = 0;
        int seedY = 0;
        int y = bottom;
        while (y < detector.image.height) {
            int x = 0;
            while (x < detector.image.width) {
                if (detector.image.unsafe_get(x, y) == '\u0000') {
                    seedX = x;
                    seedY = y;
                    break;
                }
                ++x;
            }
            ++y;
        }
        GrayU8 sheet = detector.image.clone();
        PixelMath.multiply(sheet, 0.0d, sheet);
        GrayU8 visited = detector.image.clone();
        Stack<Point3> stack = new Stack<Point3>();
        stack.add(new Point3(seedX, seedY));
        int count = 0;
        int maxSize = detector.image.width * detector.image.height;
        int right = Integer.MIN_VALUE;
        bottom = Integer.MIN_VALUE;
        top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        while (!stack.isEmpty()) {
            if (detector.cancelled) {
                throw new DetectionException();
            }
            Point3 p = stack.pop();
            int x = (int)p.x;
            int y2 = (int)p.y;
            if (x < 0 || y2 < 0 || x >= detector.image.width || y2 >= detector.image.height) continue;
            if (visited.unsafe_get(x, y2) == 255) continue;
            visited.unsafe_set(x, y2, 255);
            left = Math.min(left, x);
            top = Math.min(top, y2);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y2);
            // A region spanning more than half the crop in both directions is not a valid blob
            if ((double)(right - left) > 0.5 * detector.cropRect.width && (double)(bottom - top) > 0.5 * detector.cropRect.height) {
                throw new DetectionException();
            }
            if (detector.image.unsafe_get(x, y2) == '\u0000') {
                sheet.unsafe_set(x, y2, 255);
                stack.add(new Point3(x - 1, y2 + 0));
                stack.add(new Point3(x + 0, y2 - 1));
                stack.add(new Point3(x + 1, y2 + 0));
                stack.add(new Point3(x + 0, y2 + 1));
            }
            if (++count <= maxSize) continue;
            if (BlanksheetDetector.getInstance().debug) {
                System.out.println("#--- detectCorners(): Problem ... too many pixels visited !");
                PaperDetector.trace("visited");
            }
            throw new DetectionException();
        }
        detector.image = BinaryImageOps.invert(sheet, null);
        PixelMath.multiply(detector.image, 255.0d, detector.image);
        if (BlanksheetDetector.getInstance().debug) {
            PaperDetector.trace("seg2");
        }
        for (int i = 0; i < detector.strategies.length; ++i) {
            detector.strategies[i].cancelled = false;
        }
        count = 0;
        boolean found = false;
        for (CornerFinder strategy : detector.strategies) {
            detector.currentStrategy = count++;
            if (!strategy.findCorners(detector.image, corners2)) continue;
            found = true;
            break;
        }
        if (!found) {
            throw new DetectionException();
        }
        for (int i = 0; i < corners2.length; ++i) {
            Point3 corner = corners2[i];
            corner.setXY(detector.cropRect.x + detector.minX + corner.x, detector.cropRect.y + detector.minY + corner.y);
        }
        QuadrilateralOrdering.sortCorners(corners2);
        int imageWidth = detector.bands.getWidth();
        detector.bands.getHeight();
        PointNormalizer.centerAndScale(corners2, PaperDetector.blurRadius(imageWidth));
        // Rotate the corners so that the shortest edge ends at the first corner
        int l = 0;
        float lmin = Float.MAX_VALUE;
        int cornerCount = corners2.length;
        for (int i = 0; i < cornerCount; ++i) {
            Point3 p1 = corners2[i];
            int j = (i + 1) % cornerCount;
            Point3 p2 = corners2[j];
            float l_ = p1.distanceTo(p2);
            if (l_ < lmin) {
                lmin = l_;
                l = j;
            }
        }
        Point3[] backup = new Point3[corners2.length];
        for (int i = 0; i < backup.length; ++i) {
            backup[i] = corners2[i];
        }
        corners2[0] = backup[l];
        corners2[1] = backup[(l + 1) % backup.length];
        corners2[2] = backup[(l + 2) % backup.length];
        corners2[3] = backup[(l + 3) % backup.length];
        if (BlanksheetDetector.getInstance().debug) {
            System.out.println("#--- Detect page [ corners ] ");
            for (Point3 corner : corners2) {
                System.out.println("  - " + corner.toString());
            }
        }
        Point3 np = new Point3(this.state.center.x, this.state.center.y).normalize();
        Point3 dh = new Point3(this.corners[3]).subtract(this.corners[0]).normalize();
        if (np.dot(dh) < 0.0f) {
            if (this.debug) {
                System.out.println("#--- Switching z axis direction");
            }
            CornerFlipper.flip(this.corners);
        }
        this.ambiguous = CornerShape.isSquare(this.corners);
        if (this.debug) {
            System.out.println("#--- Detected corners");
            for (Point3 p : this.corners) {
                System.out.println("#--- | " + p.toString());
            }
        }
        this.ambiguous = CornerShape.isSquare(this.corners);
        if (this.debug) {
            if (this.ambiguous) {
                System.out.println("#--- Perspective seems ambiguous !");
            }
            for (int i = 0; i < this.corners.length; ++i) {
                Point3 p1 = this.corners[i];
                Point3 p2 = this.corners[(i + 1) % this.corners.length];
                System.out.println("#--- D[" + i + "] " + p1.distanceTo(p2));
            }
            System.out.println("#--- ");
        }
        return this.corners;
    }
}
