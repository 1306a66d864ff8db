/*
 * Sets up the welcome screen so that it follows the service's connection state. Initialization
 * starts a connection attempt. It binds the start button's enabled state, text and tooltip, the
 * progress spinner and the trouble message to the service's connected flag. A one-shot 20-second
 * timer reveals the trouble message if no connection has been made by then. Pressing start opens
 * the benchmark screen when stored credentials exist, and the email screen otherwise.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.WorldManager;
import com.selmero.common.util.NoObfuscate;
import com.selmero.fx.Question;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.FlowPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class WelcomeScreenController extends AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeScreenController.class);

    public Label welcomeLabel;
    public Button startButton;
    public Question startButtonQuestion;
    public ProgressIndicator connectProgress;
    public FlowPane connectionTroubleMsg;

    @FXML
    private void initialize() {
        logger.info("UI: initialize");

        // The flag is read before the connect attempt starts, and every binding below observes it,
        // so the screen updates itself when the service reports a connection.
        BooleanProperty connectionUp = WorldManager.getInstance().getService().connected;
        WorldManager.getInstance().getService().initConnectAsync(0);

        startButton.disableProperty().bind(new Helper<>(connectionUp.not()));
        // The FXML text is captured before binding, because a bound text property can no longer be
        // set and this value must be restored once the connection is up.
        String origButtonText = startButton.getText();
        startButton.textProperty().bind(new Helper<>(
                Bindings.when(connectionUp).
                        then(origButtonText).
                        otherwise(MainApp.getResource("welcome.button.connecting"))));
        connectProgress.visibleProperty().bind(new Helper<>(connectionUp.not()));
        // Same reason as the button text: the tooltip from FXML is saved before the binding
        // replaces it.
        String origTooltip = startButtonQuestion.getTooltip();
        startButtonQuestion.tooltipProperty().bind(new Helper<>(
                Bindings.when(connectionUp).
                        then(origTooltip).
                        otherwise(MainApp.getResource("welcome.button.connection.question"))));
        // Flips to true after 20 seconds to show the connection trouble message
        BooleanProperty connectionTimeout = new SimpleBooleanProperty();
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(20),
                new KeyValue(connectionTimeout, true)));
        // One cycle, and nothing in this class resets the flag, so after 20 seconds it stays true
        // for the life of the screen.
        timeline.setCycleCount(1);
        timeline.play();

        // The message shows only after the timeout and while disconnected. It hides if a
        // connection arrives later, and reappears at once on any later disconnect.
        connectionTroubleMsg.visibleProperty().bind(new Helper<>(connectionTimeout.and(connectionUp.not())));
        logger.info("UI: initialize done");
    }

    public void startBenchmark(ActionEvent actionEvent) {
        // Both the stored email and the password hash must be present to skip the email screen. If
        // either is null, the user goes to the email screen.
        if (WorldManager.getInstance().getStorage().get().userEmail != null && WorldManager.getInstance().getStorage().get().passHash != null) {
            logger.info("UI: proceed to BenchScreen");
            MainApp.INST.setScreen("BenchScreen");
        } else {
            logger.info("UI: proceed to EmailScreen");
            MainApp.INST.setScreen("EmailScreen");
        }
    }

    @Override
    Logger getLogger() {
        return logger;
    }
}
