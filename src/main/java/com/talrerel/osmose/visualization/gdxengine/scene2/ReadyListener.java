/*
 * Publishes true on readyFlag each time it is offered sorted nodes, and always accepts them.
 * dispose closes the publisher.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;

public final class ReadyListener extends SelectableList.Selectable {

  public final Publisher<Boolean> readyFlag = new Publisher<>();

  @Override
  public final boolean accepts(final SceneNodeRegistry.SortedNodes nodes) {
    readyFlag.publish(true);
    return true;
  }

  @Override
  public void dispose() {
    if (this.readyFlag != null) {
      this.readyFlag.close();
    }
  }
}
