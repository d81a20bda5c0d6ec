/*
 * Empty interface with no methods; implementing it only adds a shared type.
 */
package com.talrerel.osmose.visualization.gdxengine.collision;

public interface LayerKey {
}
