/*
 * Draws a measuring overlay around a piece of furniture or a plain bounding box: box edges, three
 * dimension labels and a flip button. refreshLayout drives each update. collectVisibleFaces builds
 * an oriented box, finds the faces turned to the camera and picks one visible edge per axis.
 * updateLayout then places the labels at those edges, positions the flip button and fills either
 * the face layer or the edge layer. The flip button's state, copied into flipMode, chooses which
 * strings the labels show and which line layer is drawn. Textures and the font created in the
 * constructor are released in disposeNode.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox.Face;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.helpers.Text2D;
import com.talrerel.osmose.visualization.gdxengine.geometry.Density;
import com.talrerel.osmose.visualization.gdxengine.geometry.FontParams;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.LineSet;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.UndoRedoWidget;

import java.util.ArrayList;

public class DimensionOverlay extends CompositeNode
{
	/**
	 * Grey used for the label text and for every line of both line layers.
	 */
	private final static Color LABEL_COLOR = new Color (.549f, .549f, .549f, 1f);
	/**
	 * Furniture being measured; when non-null it takes priority over bounds in both
	 * collectVisibleFaces and updateLayout.
	 */
	public Furniture2 model;
	public boolean hideLabels;
	/**
	 * The *Text strings are shown in FLIPPED mode and the *Value strings in PLAIN mode; both are
	 * concatenated as given, so a null prints as "null".
	 */
	public String lengthText;
	public String heightText;
	public String depthText;
	public String lengthValue;
	public String heightValue;
	public String depthValue;
	/**
	 * Box measured only while model is null.
	 */
	public BoundingBox bounds;
	/**
	 * Extra measure boxes shown when the layout falls back to bounds, and hidden again by hideAll.
	 */
	public TexturedBox frontMeasure, sideMeasure;
	/**
	 * Unit handed to updateLabels on every layout; it picks the letter prefixes and suffix.
	 */
	public Model3D.DimensionUnit unit = Model3D.DimensionUnit.METRIC;
	
	private final CameraController context;
	
	private final int fontSize;
	private Texture frontIcon, backIcon;
	public Texture grilleTexture;
	
	/**
	 * origin2 is the origin passed to OrientedBoundingBox.expand in both flip modes.
	 */
	public Vector3 origin2, offset2;
	
	/**
	 * edgeLayer is filled in FLIPPED mode and faceLayer in PLAIN mode; updateLayout shows one and
	 * hides the other.
	 */
	private LineBoxItem edgeLayer;
	private LineBoxNode faceLayer;
	
	private BitmapFont labelFont;
	private Text2D lengthLabel, heightLabel, depthLabel;
	
	public UndoRedoWidget flipButton;
	/**
	 * Copy of flipButton.state, expected to be LabelMode.PLAIN or FLIPPED; any other value makes
	 * the mode switches do nothing.
	 */
	public int flipMode;
	
	/**
	 * Alpha applied to the three labels at the start of each layout.
	 */
	public float labelAlpha;
	
	/**
	 * The node starts hidden, not moving and unregistered; children are added as edge layer, face
	 * layer, the three labels, then the button.
	 */
	public DimensionOverlay (CameraController context)
	{
		super ();
		this.context = context;
		moving = false;
		setRegistered (false);
		visible = false;
		
		// Density selects font size and icon folder, e.g. TVDPI and HDPI share 32 px with hdpi
		// icons, LDPI uses 13 px with mdpi icons, and an unlisted density gets 22 px with xxhdpi
		// icons.
		switch (VisualizationListener.screenDensity)
		{
		case Density.LDPI:
			fontSize = 13;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-mdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-mdpi/flipToBack.png"));
			break;
		case Density.MDPI:
			fontSize = 22;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-mdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-mdpi/flipToBack.png"));
			break;
		case Density.TVDPI:
		case Density.HDPI:
			fontSize = 32;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-hdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-hdpi/flipToBack.png"));
			break;
		case Density.XHDPI:
			fontSize = 42;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xhdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xhdpi/flipToBack.png"));
			break;
		case Density.XXXHDPI:
		case Density.XXHDPI:
			fontSize = 52;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xxhdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xxhdpi/flipToBack.png"));
			break;
		default:
			fontSize = 22;
			frontIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xxhdpi/flipToFront.png"));
			backIcon = new Texture (Gdx.files.internal ("3d/icons/drawable-xxhdpi/flipToBack.png"));
			break;
		}
		
		grilleTexture = new Texture ("3d/textures/grille.png");
		
		origin2 = new Vector3 ();
		offset2 = new Vector3 ();
		
		edgeLayer = new LineBoxItem ();
		addChild (edgeLayer);
		faceLayer = new LineBoxNode ();
		addChild (faceLayer);
		
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator (Gdx.files.internal ("fonts/Montserrat-Regular.ttf"));
		labelFont = generator.generateFont (FontParams.createFontParameter (fontSize, LABEL_COLOR, 2f, Color.BLACK));
		// The generator is only needed to build the font. labelFont itself stays alive until
		// disposeNode.
		generator.dispose ();
		
		lengthLabel = new Text2D ("", labelFont);
		addChild (lengthLabel);
		heightLabel = new Text2D ("", labelFont);
		addChild (heightLabel);
		depthLabel = new Text2D ("", labelFont);
		addChild (depthLabel);
		
		flipButton = new UndoRedoWidget (frontIcon, backIcon);
		addChild (flipButton);
		// flipMode must be set before any layout, since both updateLabels and collectVisibleFaces
		// switch on it.
		flipMode = flipButton.state;
		refreshFlip ();
		
		labelAlpha = 1;
	}
	
	/**
	 * Picks the source strings by flipMode, then prefix and suffix by unit; e.g. PLAIN with METRIC
	 * and lengthValue "120" sets the length label to "L: 120 cm".
	 */
	public final void updateLabels (Model3D.DimensionUnit unit)
	{
		switch (flipMode)
		{
		case LabelMode.PLAIN:
			switch (unit)
			{
			case METRIC:
				lengthLabel.setText ("L: " + lengthValue + " cm");
				heightLabel.setText ("H: " + heightValue + " cm");
				depthLabel.setText ("P: " + depthValue + " cm");
				break;
			case IMPERIAL:
				lengthLabel.setText ("W: " + lengthValue + " in");
				heightLabel.setText ("H: " + heightValue + " in");
				depthLabel.setText ("D: " + depthValue + " in");
				break;
			case REBEL:
				lengthLabel.setText ("Year: " + lengthValue + " LY");
				heightLabel.setText ("Year: " + heightValue + " LY");
				depthLabel.setText ("Year: " + depthValue + " LY");
				break;
			}
			break;
			
		case LabelMode.FLIPPED:
			switch (unit)
			{
			case METRIC:
				lengthLabel.setText ("L: " + lengthText + " cm");
				heightLabel.setText ("H: " + heightText + " cm");
				depthLabel.setText ("P: " + depthText + " cm");
				break;
			case IMPERIAL:
				lengthLabel.setText ("W: " + lengthText + " in");
				heightLabel.setText ("H: " + heightText + " in");
				depthLabel.setText ("D: " + depthText + " in");
				break;
			case REBEL:
				lengthLabel.setText ("Year: " + lengthText + " LY");
				heightLabel.setText ("Year: " + heightText + " LY");
				depthLabel.setText ("Year: " + depthText + " LY");
				break;
			}
			break;
		}
	}
	
	/**
	 * Projects the segment's midpoint and hangs a label-sized rectangle below it;
	 * label.screenPosition only gives the size, since setPosition replaces the corner. bestVector
	 * points from the screen center to the midpoint.
	 */
	private static Vector2 computeLabelPosition (LineSegment segment, Vector2 screenCenter, PerspectiveCamera camera, Text2D label)
	{
		Vector3 vector = new Vector3 ();
		vector.set (segment.start.cpy ().add (segment.end).scl (.5f));
		camera.project (vector);
		Rectangle labelRect = new Rectangle (label.screenPosition.x - label.width / 2f, label.screenPosition.y - label.height / 2f,
			label.width, label.height);
		Vector2 offset = new Vector2 (vector.x, vector.y);
		labelRect.setPosition (offset.x, offset.y - labelRect.height);
		Vector2 bestVector = offset.cpy ().sub (screenCenter);
		
		// Endpoints are projected from copies so the segment keeps its world coordinates.
		vector.set (camera.project (segment.start.cpy ()));
		Vector2 start = new Vector2 (vector.x, vector.y);
		vector.set (camera.project (segment.end.cpy ()));
		Vector2 end = new Vector2 (vector.x, vector.y);
		Vector2 bestScreenPoint = GeometryUtils.closestRectanglePoint (start, end, labelRect, bestVector);
		Vector2 result;
		float rectFactor = 1.1f;
		// If the rectangle point chosen by closestRectanglePoint is nearer the center than the
		// midpoint, the label is shifted by 1.1 times the gap from that point to the segment.
		// Otherwise it moves 40 px outward: midpoint (500,300) with center (400,300) gives
		// (540,300).
		if (offset.dst (screenCenter) > bestScreenPoint.dst (screenCenter))
			result = offset.add (GeometryUtils.closestPointOnSegment (start, end, bestScreenPoint).cpy ()
				.sub (bestScreenPoint).scl (rectFactor));
		else
			result = offset.add (bestVector.setLength (40f));
		return result;
	}
	
	/**
	 * Order matters: labels are hidden and faded, the box center is projected, the button is
	 * placed, texts are set, labels are positioned at excluded edges 0, 1 and 2 (length, height,
	 * depth), and the line layer is built.
	 */
	private void updateLayout (ArrayList<LineSegment> excludedEdges, ArrayList<LineSegment> edges, PerspectiveCamera camera)
	{
		resetLabels ();
		lengthLabel.setAlpha (labelAlpha);
		heightLabel.setAlpha (labelAlpha);
		depthLabel.setAlpha (labelAlpha);
		
		OrientedBoundingBox box;
		// Model wins over bounds; only the bounds branch shows the measure boxes, and with neither
		// an empty OrientedBoundingBox is used.
		if (model != null)
			box = model.getBounds ();
		else if (bounds != null)
		{
			box = new OrientedBoundingBox (bounds);
			if (frontMeasure != null)
				frontMeasure.show ();
			if (sideMeasure != null)
				sideMeasure.show ();
		}
		else
			box = new OrientedBoundingBox ();
		Vector3 vector = box.getCenter (new Vector3 ());
		camera.project (vector);
		Vector2 screenCenter = new Vector2 (vector.x, vector.y);
		
		// The button is only placed when model.worldPosition has no zero component, differs from
		// the resting face and has no component below it.
		boolean onFace = model != null && !GeometryUtils.hasZeroComponent (model.worldPosition) && !model.worldPosition.equals (model.getRestingFace ()) &&
			!GeometryUtils.hasComponentLessThan (model.worldPosition, model.getRestingFace ());
		if (onFace)
		{
			// Component-wise maximum over both endpoints of every non-null segment in both lists,
			// i.e. the upper corner of the space the edges span.
			vector = new Vector3 (Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
			for (LineSegment c : excludedEdges)
				if (c != null)
				{
					vector.x = c.start.x > vector.x ? c.start.x : vector.x;
					vector.y = c.start.y > vector.y ? c.start.y : vector.y;
					vector.z = c.start.z > vector.z ? c.start.z : vector.z;
					vector.x = c.end.x > vector.x ? c.end.x : vector.x;
					vector.y = c.end.y > vector.y ? c.end.y : vector.y;
					vector.z = c.end.z > vector.z ? c.end.z : vector.z;
				}
			for (LineSegment c : edges)
				if (c != null)
				{
					vector.x = c.start.x > vector.x ? c.start.x : vector.x;
					vector.y = c.start.y > vector.y ? c.start.y : vector.y;
					vector.z = c.start.z > vector.z ? c.start.z : vector.z;
					vector.x = c.end.x > vector.x ? c.end.x : vector.x;
					vector.y = c.end.y > vector.y ? c.end.y : vector.y;
					vector.z = c.end.z > vector.z ? c.end.z : vector.z;
				}
			camera.project (vector);
			Vector2 widgetPosition = new Vector2 (vector.x, vector.y);
			// Pushes the point 20% farther from the box center: a corner at (600,400) with center
			// (500,300) ends at (620,420).
			widgetPosition.add (widgetPosition.cpy ().sub (screenCenter).scl (.2f));
			// Falls back to the minimum corner when the button would leave the screen
			if (widgetPosition.x + flipButton.baseX >= Gdx.graphics.getWidth () ||
				widgetPosition.y + flipButton.baseY >= Gdx.graphics.getHeight ())
			{
				// Same minimum-corner search and 20% push; the fallback position is not checked
				// against the screen again.
				vector = new Vector3 (Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
				for (LineSegment c : excludedEdges)
					if (c != null)
					{
						vector.x = c.start.x < vector.x ? c.start.x : vector.x;
						vector.y = c.start.y < vector.y ? c.start.y : vector.y;
						vector.z = c.start.z < vector.z ? c.start.z : vector.z;
						vector.x = c.end.x < vector.x ? c.end.x : vector.x;
						vector.y = c.end.y < vector.y ? c.end.y : vector.y;
						vector.z = c.end.z < vector.z ? c.end.z : vector.z;
					}
				for (LineSegment c : edges)
					if (c != null)
					{
						vector.x = c.start.x < vector.x ? c.start.x : vector.x;
						vector.y = c.start.y < vector.y ? c.start.y : vector.y;
						vector.z = c.start.z < vector.z ? c.start.z : vector.z;
						vector.x = c.end.x < vector.x ? c.end.x : vector.x;
						vector.y = c.end.y < vector.y ? c.end.y : vector.y;
						vector.z = c.end.z < vector.z ? c.end.z : vector.z;
					}
				camera.project (vector);
				widgetPosition.set (vector.x, vector.y);
				widgetPosition.add (widgetPosition.cpy ().sub (screenCenter).scl (.2f));
			}
			if (flipButton != null)
			{
				flipButton.setHoverPosition (widgetPosition);
				flipButton.pause ();
			}
		}
		
		// Texts are set before placement because computeLabelPosition reads each label's width and
		// height.
		updateLabels (unit);
		
		// collectVisibleFaces always fills three slots, so these reads are in range; a null slot
		// means no visible edge was chosen for that axis and its label stays hidden.
		LineSegment lengthEdge = excludedEdges.get (0);
		LineSegment heightEdge = excludedEdges.get (1);
		LineSegment depthEdge = excludedEdges.get (2);
		// With hideLabels set, all three labels stay hidden from resetLabels.
		if (!hideLabels)
		{
			if (lengthEdge != null)
			{
				lengthLabel.releaseLines ();
				// The edge is copied, then moved by this node's transform, before it is projected
				// for placement.
				lengthLabel.setPosition (computeLabelPosition (lengthEdge.copy ().transform (getTransform ()), screenCenter,
					camera, lengthLabel));
			}
			else
				lengthLabel.hide ();
			if (heightEdge != null)
			{
				heightLabel.releaseLines ();
				heightLabel.setPosition (computeLabelPosition (heightEdge.copy ().transform (getTransform ()), screenCenter,
					camera, heightLabel));
			}
			else
				heightLabel.hide ();
			if (depthEdge != null)
			{
				depthLabel.releaseLines ();
				depthLabel.setPosition (computeLabelPosition (depthEdge.copy ().transform (getTransform ()), screenCenter,
					camera, depthLabel));
			}
			else
				depthLabel.hide ();
		}
		
		if (edgeLayer != null && faceLayer != null)
			switch (flipMode)
			{
			case LabelMode.PLAIN:
				edgeLayer.hide ();
				faceLayer.show ();
				// Boxes are added only while the face layer's list is empty, so the lines from the
				// first PLAIN layout are kept for later calls.
				boolean updateFaceLayer = !faceLayer.lines.boxes.isEmpty ();
				if (!updateFaceLayer)
				{
					Color excludedColor = LABEL_COLOR;
					Color edgeColor = LABEL_COLOR;
					faceLayer.lines.addBoxes (excludedEdges, excludedColor);
					faceLayer.lines.addBoxes (edges, edgeColor);
				}
				break;
			case LabelMode.FLIPPED:
				faceLayer.hide ();
				edgeLayer.show ();
				// The edge layer is built only while both outline and edges are null: labelled
				// edges go into outline with nulls skipped, all other edges into edges, both grey
				// and 3 px thick.
				boolean updateEdgeLayer = edgeLayer.outline != null || edgeLayer.edges != null;
				if (!updateEdgeLayer)
				{
					Color excludedColor = LABEL_COLOR;
					Color edgeColor = LABEL_COLOR;
					edgeLayer.refresh ();
					edgeLayer.outline = new LineSet ();
					edgeLayer.addChild (edgeLayer.outline);
					edgeLayer.outline.setTarget (edgeLayer);
					edgeLayer.outline.setColor (excludedColor);
					edgeLayer.outline.thickness = 3f;
					for (LineSegment c : excludedEdges)
						if (c != null)
							edgeLayer.outline.addLine (c.copy ());
					edgeLayer.outline.build ();
					edgeLayer.edges = new LineSet ();
					edgeLayer.addChild (edgeLayer.edges);
					edgeLayer.edges.setTarget (edgeLayer);
					edgeLayer.edges.setColor (edgeColor);
					edgeLayer.edges.thickness = 3f;
					for (LineSegment c : edges)
						edgeLayer.edges.addLine (c.copy ());
					edgeLayer.edges.build ();
				}
				break;
			}
		
		// Re-reading the button state at the end means a press applies from the next layout on,
		// while this layout used the old mode.
		flipMode = flipButton.state;
	}
	
	/** Takes the flip mode from the flip button. */
	private void refreshFlip ()
	{
		flipMode = flipButton.state;
	}
	
	/** Hides the three labels; the layout shows again those that have an edge. */
	private void resetLabels ()
	{
		lengthLabel.hide ();
		heightLabel.hide ();
		depthLabel.hide ();
	}
	
	/** Whether the overlay is to be shown for the selection. */
	public boolean active;
	
	/** Takes a measure box out of this overlay and disposes it. */
	public final void hideLabels (TexturedBox measure)
	{
		measure.hide ();
		removeChild (measure);
	}
	
	/** Forgets the measured model and hides every part. */
	public final void reset ()
	{
		model = null;
		hideAll ();
	}
	
	/**
	 * Re-reads the flip state, hides the button, hides and refreshes both line layers, and hides
	 * the labels and any measure boxes.
	 */
	public final void hideAll ()
	{
		refreshFlip ();
		flipButton.hide ();
		
		edgeLayer.hide ();
		edgeLayer.refresh ();
		
		faceLayer.hide ();
		faceLayer.refresh ();
		
		lengthLabel.hide ();
		heightLabel.hide ();
		depthLabel.hide ();
		
		if (frontMeasure != null)
			frontMeasure.hide ();
		if (sideMeasure != null)
			sideMeasure.hide ();
	}
	
	@Override
	public final void attach (CameraRig scene)
	{
		super.attach (scene);
		
		// Re-attaching either rebuilds the overlay or clears every part, depending on shown.
		if (shown)
			refreshLayout ();
		else
			hideAll ();
	}
	
	/**
	 * Fills excluded with exactly three slots (length, height, depth) and others with the
	 * remaining box edges. With a model, its bounds are duplicated and expanded; in PLAIN mode
	 * anchorPosition and offsetDelta are scaled by the unit factor first, e.g. anchor (1,2,3) in
	 * METRIC becomes (10,20,30). FLIPPED expands with zero vectors.
	 */
	private void collectVisibleFaces (Furniture2 f, BoundingBox box, ArrayList<LineSegment> excluded,
		ArrayList<LineSegment> others)
	{
		OrientedBoundingBox bbox;
		if (f != null)
		{
			bbox = f.getBounds ().duplicate ();
			switch (flipMode)
			{
			case LabelMode.PLAIN:
				float factor = 1f;
				switch (f.dimensionUnit)
				{
				case METRIC:
					factor = 10f;
					break;
				case IMPERIAL:
					factor = 25.399986f;
					break;
				case REBEL:
					factor = Float.POSITIVE_INFINITY;
					break;
				}
				bbox.expand (origin2, f.anchorPosition.cpy ().scl (factor), f.offsetDelta.cpy ().scl (factor));
				break;
			case LabelMode.FLIPPED:
				bbox.expand (origin2, new Vector3 (), new Vector3 ());
				break;
			}
		}
		else if (box != null)
			bbox = new OrientedBoundingBox (box);
		else
			bbox = new OrientedBoundingBox ();
		
		PerspectiveCamera camera = context.camera;
		Vector3 cameraDirection = camera.direction.cpy ();
		Vector3 cameraPosition = camera.position.cpy ();
		
		// Faces turned towards the camera
		Face[] faces = Face.values ();
		ArrayList<Face> visibleFaces = new ArrayList<Face> ();
		for (Face c : faces)
			if (c != Face.FACE_ERROR)
			{
				// A face counts as visible when its normal's dot product with the view direction
				// is below -0.1; normal (0,0,1) with direction (0,0,-1) gives -1 and is kept,
				// while faces seen almost edge-on are dropped.
				if (bbox.getFacePlane (c).getNormal ().dot (cameraDirection) < -.1f)
					visibleFaces.add (c);
			}
		
		ArrayList<LineSegment> visibleEdges = new ArrayList<LineSegment> ();
		for (LineSegment c : bbox.edges)
		{
			boolean visibleEdge = false;
			if (c != null)
			{
				ArrayList<Face> faceS = bbox.findAllFaces (c.start);
				ArrayList<Face> faceE = bbox.findAllFaces (c.end);
				Vector3 screenS = camera.project (c.start.cpy ());
				Vector3 screenE = camera.project (c.end.cpy ());
				// An edge is visible only if both projected endpoints lie inside screenBounds and
				// each endpoint touches at least one visible face.
				visibleEdge = GeometryUtils.screenBounds.contains (screenS.x, screenS.y) && GeometryUtils.screenBounds.contains (screenE.x, screenE.y) &&
					OrientedBoundingBox.containsAny (visibleFaces, faceS) &&
					OrientedBoundingBox.containsAny (visibleFaces, faceE);
			}
			if (visibleEdge)
				visibleEdges.add (c);
		}
		
		// others starts with every box edge and excluded with three null slots that the face
		// switch may fill.
		others.addAll (bbox.edges);
		excluded.add ((LineSegment) null);
		excluded.add ((LineSegment) null);
		excluded.add ((LineSegment) null);
		
		// First visible edge of each group of four (one group per axis)
		ArrayList<LineSegment> bestEdges = new ArrayList<LineSegment> ();
		bestEdges.add ((LineSegment) null);
		bestEdges.add ((LineSegment) null);
		bestEdges.add ((LineSegment) null);
		// Edges 0–3, 4–7 and 8–11 feed slots 0, 1 and 2; this needs bbox.edges to hold at least
		// twelve entries. Each slot becomes the fallback handed to selectEdge.
		for (int i = 0; i < 4; ++i)
			if (visibleEdges.contains (bbox.edges.get (i)))
			{
				bestEdges.set (0, bbox.edges.get (i));
				break;
			}
		for (int i = 4; i < 8; ++i)
			if (visibleEdges.contains (bbox.edges.get (i)))
			{
				bestEdges.set (1, bbox.edges.get (i));
				break;
			}
		for (int i = 8; i < 12; ++i)
			if (visibleEdges.contains (bbox.edges.get (i)))
			{
				bestEdges.set (2, bbox.edges.get (i));
				break;
			}
		// Each visible face replaces two slots with selectEdge's choice between two of its edges.
		// bestEdges is updated each time, so a later face sees the earlier choice. A slot touched
		// by no visible face stays null even if bestEdges holds an edge for it.
		for (Face c : visibleFaces)
			switch (c)
			{
			case FACE_X_POS:
				LineSegment segmentB = bestEdges.get (1);
				excluded.set (1,
					OrientedBoundingBox.selectEdge (bbox.edgePPPtoPNP, bbox.edgePPNtoPNN, segmentB, cameraPosition, visibleEdges));
				bestEdges.set (1, excluded.get (1));
				LineSegment segmentD = bestEdges.get (2);
				excluded.set (2,
					OrientedBoundingBox.selectEdge (bbox.edgePPPtoPPN, bbox.edgePNNtoPNP, segmentD, cameraPosition, visibleEdges));
				bestEdges.set (2, excluded.get (2));
				break;
			case FACE_Y_POS:
				LineSegment segmentE = bestEdges.get (2);
				excluded.set (2,
					OrientedBoundingBox.selectEdge (bbox.edgeNPNtoNPP, bbox.edgePPPtoPPN, segmentE, cameraPosition, visibleEdges));
				bestEdges.set (2, excluded.get (2));
				LineSegment segmentH = bestEdges.get (0);
				excluded.set (0,
					OrientedBoundingBox.selectEdge (bbox.edgeNPPtoPPP, bbox.edgeNPNtoPPN, segmentH, cameraPosition, visibleEdges));
				bestEdges.set (0, excluded.get (0));
				break;
			case FACE_Z_POS:
				LineSegment segmentA = bestEdges.get (1);
				excluded.set (1,
					OrientedBoundingBox.selectEdge (bbox.edgePPPtoPNP, bbox.edgeNPPtoNNP, segmentA, cameraPosition, visibleEdges));
				bestEdges.set (1, excluded.get (1));
				LineSegment segmentG = bestEdges.get (0);
				excluded.set (0,
					OrientedBoundingBox.selectEdge (bbox.edgeNPPtoPPP, bbox.edgeNNPtoPNP, segmentG, cameraPosition, visibleEdges));
				bestEdges.set (0, excluded.get (0));
				break;
			case FACE_X_NEG:
				LineSegment segmentC = bestEdges.get (1);
				excluded.set (1,
					OrientedBoundingBox.selectEdge (bbox.edgeNPPtoNNP, bbox.edgeNPNtoNNN, segmentC, cameraPosition, visibleEdges));
				bestEdges.set (1, excluded.get (1));
				LineSegment segmentF = bestEdges.get (2);
				excluded.set (2,
					OrientedBoundingBox.selectEdge (bbox.edgeNPNtoNPP, bbox.edgeNNNtoNNP, segmentF, cameraPosition, visibleEdges));
				bestEdges.set (2, excluded.get (2));
				break;
			case FACE_Y_NEG:
				LineSegment segmentF2 = bestEdges.get (2);
				excluded.set (2,
					OrientedBoundingBox.selectEdge (bbox.edgeNNNtoNNP, bbox.edgePNNtoPNP, segmentF2, cameraPosition, visibleEdges));
				bestEdges.set (2, excluded.get (2));
				LineSegment segmentI = bestEdges.get (0);
				excluded.set (0,
					OrientedBoundingBox.selectEdge (bbox.edgePNNtoNNN, bbox.edgeNNPtoPNP, segmentI, cameraPosition, visibleEdges));
				bestEdges.set (0, excluded.get (0));
				break;
			case FACE_Z_NEG:
				LineSegment segmentB2 = bestEdges.get (1);
				excluded.set (1,
					OrientedBoundingBox.selectEdge (bbox.edgePPNtoPNN, bbox.edgeNPNtoNNN, segmentB2, cameraPosition, visibleEdges));
				bestEdges.set (1, excluded.get (1));
				LineSegment segmentH2 = bestEdges.get (0);
				excluded.set (0,
					OrientedBoundingBox.selectEdge (bbox.edgePNNtoNNN, bbox.edgeNPNtoPPN, segmentH2, cameraPosition, visibleEdges));
				bestEdges.set (0, excluded.get (0));
				break;
			}
		// Leaves others with the edges that carry no label; these are drawn as plain lines.
		others.removeAll (excluded);
	}
	
	/**
	 * Fresh lists are made on each call, and the same context camera decides both visibility and
	 * label placement.
	 */
	public final void refreshLayout ()
	{
		ArrayList<LineSegment> excludedEdges = new ArrayList<LineSegment> ();
		ArrayList<LineSegment> remainingEdges = new ArrayList<LineSegment> ();
		collectVisibleFaces (model, bounds, excludedEdges, remainingEdges);
		updateLayout (excludedEdges, remainingEdges, context.camera);
	}
	
	@Override
	public final void disposeNode ()
	{
		// Every reference is cleared and the icons, grille texture and font are disposed; after
		// this the overlay cannot be laid out again.
		super.disposeNode ();
		depthText = null;
		depthValue = null;
		depthLabel = null;
		lengthValue = null;
		lengthLabel = null;
		lengthText = null;
		heightText = null;
		heightValue = null;
		heightLabel = null;
		flipButton = null;
		faceLayer = null;
		edgeLayer = null;
		model = null;
		bounds = null;
		if (frontIcon != null)
		{
			frontIcon.dispose ();
			frontIcon = null;
		}
		if (backIcon != null)
		{
			backIcon.dispose ();
			backIcon = null;
		}
		if (grilleTexture != null)
		{
			grilleTexture.dispose ();
			grilleTexture = null;
		}
		labelFont.dispose ();
	}
	
	/**
	 * Integer constants for the two flip modes; values returns a copy so callers cannot change
	 * MODES.
	 */
	public final static class LabelMode
	{
		private LabelMode ()
		{}
		
		public static final int PLAIN = 1, FLIPPED = 2;
		
		private static final int[] MODES = new int[] { PLAIN, FLIPPED };
		
		public static int[] values ()
		{
			return MODES.clone ();
		}
		
		public static int fromOrdinal (int index)
		{
			// Maps 1 to FLIPPED and 2 to PLAIN; any other index gives 0, which matches no mode in
			// the switches above.
			switch (index)
			{
			case 1:
				return FLIPPED;
			case 2:
				return PLAIN;
			}
			return 0;
		}
	}
}
