/*
 * Models a capture item that lives as a category child. It holds a description, lens values (focal
 * length and sensor height) and a camera pose made of a position and a rotation, all read once
 * from a ServerCaptureTempData in the constructor. Each numeric field falls back to zero when the
 * temp data leaves it null, so those getters never return null; the description is kept exactly as
 * given. The pose accessors build fresh float-based vector and quaternion objects on every call. A
 * photo can be attached after construction, and its url is resolved through Model.files() when a
 * path or display file is requested.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import java.math.BigDecimal;

public class ServerCapture extends CategoryChild implements PhotoableSingle, Capture
{
    /**
     * Starts absent and is filled only through setPhoto, never from the temp data.
     */
    private Optional<Photo> photo = Optional.absent();
    private final String description;
    private final BigDecimal focalLength;
    private final BigDecimal sensorHeight;
    private final BigDecimal positionX;
    private final BigDecimal positionY;
    private final BigDecimal positionZ;
    private final BigDecimal rotationW;
    private final BigDecimal rotationX;
    private final BigDecimal rotationY;
    private final BigDecimal rotationZ;

    public ServerCapture (final ServerCaptureTempData data) {
	super(ChildType.SERVER_CAPTURE, data);

	this.description = data.description;
	// The null checks turn missing values into zero, so a temp data object filled field by field,
	// without initAsEmpty, still yields non-null numbers.
	this.focalLength = (data.focalLength != null) ? data.focalLength : BigDecimal.ZERO;
	this.sensorHeight = (data.sensorHeight != null) ? data.sensorHeight : BigDecimal.ZERO;
	this.positionX = (data.positionX != null) ? data.positionX : BigDecimal.ZERO;
	this.positionY = (data.positionY != null) ? data.positionY : BigDecimal.ZERO;
	this.positionZ = (data.positionZ != null) ? data.positionZ : BigDecimal.ZERO;
	this.rotationW = (data.rotationW != null) ? data.rotationW : BigDecimal.ZERO;
	this.rotationX = (data.rotationX != null) ? data.rotationX : BigDecimal.ZERO;
	this.rotationY = (data.rotationY != null) ? data.rotationY : BigDecimal.ZERO;
	this.rotationZ = (data.rotationZ != null) ? data.rotationZ : BigDecimal.ZERO;
    }

    @Override
    public Optional<Photo> photo () {
	return this.photo;
    }

    @Override
    public void setPhoto(Optional<Photo> photo) {
	this.photo = photo;
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
	// Identifies this item for file lookups by the server-capture fileable type paired with its
	// own id.
	return new Pair<FileableType, Long>(FileableType.FILEABLE_TYPE_SERVER_CAPTURE, this.id());
    }

    @Override
    public Optional<String> mainPhoto () {
	// The photo url is mapped through filePathOrUrl and always wrapped when a photo is set;
	// photoToDisplay instead passes on the Optional from files().file, so that one can be absent
	// even when a photo exists.
	return this.photo.isPresent() ? Optional.of(Model.files().filePathOrUrl(this.photo.get().url())) : Optional.<String>absent();
    }

    @Override
    protected SortingOrder sortingOrder (final ItemSorting sorting) {
	// Takes the serverCaptures entry from the sorting settings to order captures.
	return sorting.serverCaptures;
    }

    public String description () {
	return this.description;
    }

    public BigDecimal focalLength () {
	return this.focalLength;
    }

    public BigDecimal sensorHeight () {
	return this.sensorHeight;
    }
    
    /**
     * floatValue rounds each BigDecimal to the nearest float, so digits beyond float precision are
     * lost.
     */
    public FloatVector3 position () {
    	return new FloatVector3 (
    			this.positionX.floatValue(),
    			this.positionY.floatValue(),
    			this.positionZ.floatValue());
    }
    
    /**
     * The fields are stored W first, but FloatQuaternion receives x, y, z and then w. Keep this
     * argument order.
     */
    public FloatQuaternion rotation () {
    	return new FloatQuaternion (
    			this.rotationX.floatValue(),
    			this.rotationY.floatValue(),
    			this.rotationZ.floatValue(),
    			this.rotationW.floatValue());
    }

    @Override
    public Optional<String> photoToDisplay() {
	return this.photo.isPresent() ? Model.files().file(this.photo.get().url()) : Optional.<String>absent();
    }

    @Override
    public BigDecimal sortingPrice() {
	// Captures carry no price, so a constant zero is supplied for price-based sorting.
	return BigDecimal.ZERO;
    }

    /**
     * Mutable holder whose public fields are filled before being handed to the ServerCapture
     * constructor.
     */
    public static class ServerCaptureTempData extends CategoryChildTempData {
	public String description;
	public BigDecimal focalLength;
	public BigDecimal sensorHeight;
	public BigDecimal positionX;
	public BigDecimal positionY;
	public BigDecimal positionZ;
	public BigDecimal rotationW;
	public BigDecimal rotationX;
	public BigDecimal rotationY;
	public BigDecimal rotationZ;
	
	@Override
	public void initAsEmpty() {
	    // After the parent reset, sets an empty description and zero for every number, giving a
	    // capture at the origin with an all-zero rotation.
	    super.initAsEmpty();
	    this.description = "";
	    this.focalLength = BigDecimal.ZERO;
	    this.sensorHeight = BigDecimal.ZERO;
	    this.positionX = BigDecimal.ZERO;
	    this.positionY = BigDecimal.ZERO;
	    this.positionZ = BigDecimal.ZERO;
	    this.rotationW = BigDecimal.ZERO;
	    this.rotationX = BigDecimal.ZERO;
	    this.rotationY = BigDecimal.ZERO;
	    this.rotationZ = BigDecimal.ZERO;
	}

    }
}
