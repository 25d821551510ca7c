package com.lordalin.lineup.interfaces;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.lineup.screens.modals.GenericModal;

/**
 * Notification source driven by a counter that handles messages on a scene2d Stage and exposes the
 * GenericModal it uses.
 */
public interface INotificationService {
    public void run(int counter);
    public void proccessMessage(Stage stage);
    public GenericModal getModal();
}
