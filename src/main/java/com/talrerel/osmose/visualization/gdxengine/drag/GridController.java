package com.talrerel.osmose.visualization.gdxengine.drag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.helpers.FloorGrid;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;

/**
 * Wraps multi-finger dragging feature in order to move or rotate a group of
 * models. The main functions are touchDown, touchDragged and touchUp.
 */
public abstract class GridController extends CompositeNode implements Disposable {
    protected final ItemManager scene;
    protected final Camera camera;
    /** L'offset de calcul du z à appliquer au floorSnapCorner */
    protected Vector3 floorOffset;
    /** Le groupe qui contient l'objet OPENGL des axes et des surfaces de snap */
    private FloorGrid gridState;

    /**
     * Constructor.
     *
     * @param s  the container to deal with.
     * @param cv the view to deal with.
     */
    public GridController(
            final ItemManager s,
            final Camera cv
    ) {
        super();
        this.scene = s;
        this.camera = cv;
        // floorOffset is refilled from the selection's average position on every non-null
        // setTarget, and the same object is given to the grid.
        this.floorOffset = new Vector3();
    }

    /**
     * Modifie le collider de déplacement avec l'aimantation à False.
     */
    public final void setTarget(final OrientedBoundingBox item) {
        this.setTarget(item, false);
    }

    /**
     * Modifie le collider de déplacement.
     */
    public final void setTarget(
            final OrientedBoundingBox target,
            final boolean magnetism
    ) {

        // On n'a pas de collider
        // On n'affiche rien, on n'a pas d'éléments sélectionnés
        if (target == null) {
            // A null target removes all children and forgets the grid; nothing happens if there is
            // no grid.
            if (this.gridState != null) {
                // on enlève le floorSnapCorner comme composé de cet élément
                while (this.children.size > 0) {
                    AbstractNode child = this.children.get(0);
                    // Stops at a null entry instead of passing it to removeChild.
                    if (child == null)
                        break;
                    removeChild(child);
                }
                this.gridState = null;
            }
            return;
        }

        // On a un collider
        // On calcule l'offset à partir de la position moyenne de la sélection

        this.scene.averagePosition(this.floorOffset);

        // With magnetism the grid is always built again from scratch.
        if (magnetism && this.gridState != null) {
            // Detruire le FloorGrid en créer un nouveau
            removeChild(this.gridState);
            this.gridState = null;
        }

        // Utilisation de la diagonale en guise de rayon.
        final Vector3 rayons = new Vector3();
        target.getDimensionsInto(rayons);

        // Si la grille existe déjà, on la déforme selon l'offset et
        // l'orientation. Sinon, on crée la grille.
        if (this.gridState == null) {
            // Ajout dans l'arbre des composés
            this.gridState = new FloorGrid(
                    Vector3.len(rayons.x, rayons.y, rayons.z) * .8f,
                    this.scene.container.orientation,
                    this.floorOffset
            );
            addChild(this.gridState);
        } else {
            final FloorGrid grid = this.gridState;
            final float size = Vector3.len(rayons.x, rayons.y, rayons.z) * .8f;
            final Vector3 offset = this.floorOffset;
            final Model3D.Orientation orientation = this.scene.container.orientation;
            if (grid.grid != null) {
                boolean underFloor;
                switch (orientation) {
                    case floor:
                    case floor_and_wall:
                        // floor: the grid is flagged as under the floor when the average y is
                        // below -1, then laid at y = 0. wall: it is pushed 1 unit off the wall.
                        // Both write into floorOffset itself.
                        underFloor = offset.y < -1;
                        offset.y = 0;
                        break;
                    case wall:
                        offset.z += 1;
                        underFloor = false;
                        break;
                    default:
                        Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
                        underFloor = false;
                        break;
                }
                // Without a gridMesh, the existing grid is left as it was.
                grid.grid.updateParameters(size, offset, underFloor, orientation);
            }
        }

        // On masque la grille.
        this.gridState.visible = false;
    }

    /** Whether this tool is the one in use. */
    public boolean active;

    public final void setActive(final boolean active) {
        this.active = active;
    }

    /** Puts the tool, with its grid, in the scene. */
    protected final void prepareState() {
        show();
    }

    /** Takes the tool, with its grid, out of the scene. */
    protected final void clearState() {
        hide();
    }

    public abstract boolean touchDown(final int x, final int y, final int p);

    /**
     * Drag events for multi-finger dragging.
     */
    public abstract boolean touchDragged(
            final int currX, final int currY,
            final int p
    );

    /**
     * Called when the touch is released.
     */
    public abstract boolean touchUp();

    public abstract void onResume();

    public abstract void onPause();

    protected final void alignItem(
            final int i,
            final Vector3 desiredPos,
            final Furniture2 item,
            final Vector3 oneTimeTouch,
            final Vector3 currentPos
    ) {
        // On aligne le groupe sur l'élement dont on modifie la position
        if (!GeometryUtils.isNearZero(desiredPos.sub(item.position))) {
            desiredPos.scl(-1);
            oneTimeTouch.set(item.position).sub(currentPos);
            for (int j = i - 1; j >= 0; j--) {
                final Furniture2 prevItem =
                        this.scene.container.nodes.get(j);
                prevItem.translate(desiredPos, true);
            }
        }
    }
}
