/*
 * Builds specific commands, sets their fields and callbacks, and queues them on the shared
 * CommandQueue instead of running them; they run on a later update of that queue. The context
 * field must be set before any create method is called, since every command is built around it.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.annotations.GwtIncompatible;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.AnimateLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ConfigPoiCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ResetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.WhitePageLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

public final class CommandFactory {

    public final CommandQueue queue;
    public VisualizationScreen context;
    public static CommandFactory instance;

    public CommandFactory(CommandQueue queue) {
        this.queue = queue;
    }

    /**
     * Any new command empties the undone stack, dropping the commands undone before it.
     */
    public void push(Command command) {
        queue.pending.add(command);
        queue.undone.clear();
    }

    public Command createDeferred(boolean animate) {
        AnimateLoadCommand command = new AnimateLoadCommand(context);
        command.animate = animate;
        // Without animation the load waits 5 queue updates and runs on the sixth; with animation
        // it runs on the next update.
        if(animate){
            command.delay = 0;
        }else{
            command.delay = 5;
        }
        push(command);
        // This rebuild happens now, before the queued command has run.
        if(context.viewDelegate != null){
            context.sceneModel.rebuildItemGroup();
        }
        return command;
    }

    public Command createReset() {
        ResetCameraCommand command = new ResetCameraCommand(context);
        command.animate = true;
        // With no error listener, a failure of this command propagates out of execute to the
        // queue.
        command.setCallbacks(null, null);
        push(command);
        return command;
    }


    @GwtIncompatible
    public Command createScreenshot(EngineCommands.ErrorListener onError, InfoText text) {
        ScreenshotCommand command = new ScreenshotCommand(context);
        command.callback = text;
        command.setCallbacks(null, onError);
        push(command);
        return command;
    }

    public Command createDelayed(EngineCommands.ErrorListener callback, long id, boolean enabled) {
        ConfigPoiCommand command = new ConfigPoiCommand(context);
        command.poiId = id;
        command.enabled = enabled;
        command.setCallbacks(null, callback);
        push(command);
        return command;
    }

    public Command createTexture(Pixmap map, String name) {
        WhitePageLoadCommand command = new WhitePageLoadCommand(context);
        command.whitePixmap = map;
        command.whitePageName = name;
        command.setCallbacks(null, null);
        push(command);
        return command;
    }
}
