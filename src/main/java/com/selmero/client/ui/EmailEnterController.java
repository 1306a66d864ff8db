/*
 * Drives the sign-in screen. A login attempt runs on a background thread that connects to the
 * service, checks the email format, exchanges the password for a hash and stores the email and
 * hash in Storage. Status labels are toggled through FXUtils.runLater; each attempt first hides
 * them all and then shows the step under way. A successful login opens the benchmark screen when
 * no miner results are stored and the main screen otherwise, and the demo button skips login
 * altogether.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;
import com.selmero.common.util.NoObfuscate;

import java.io.IOException;
import java.net.URL;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class EmailEnterController extends AbstractScreenController {

    private static final Logger logger = LoggerFactory.getLogger(EmailEnterController.class);

    public TextField emailTextField;
    public PasswordField passwordField;

    /**
     * Status labels: authenticate hides all of them at the start of each attempt and then shows
     * one outcome.
     */
    public Node connectingMsg;
    public Node checkingEmailMsg;
    public Node cantConnectMessage;
    public Node wrongEmailFormatMsg;
    public Node unregisteredEmailMsg;
    public Node incorrectPasswordMsg;
    public Node serverErrorMsg;
    public Button loginButton;

    /**
     * Holds the current attempt so that a second press is ignored while it runs.
     */
    private Thread loginThread;

    @FXML
    private void initialize() {
        logger.info("UI: initialize");
        // Selecting all text on focus lets a retyped password replace the old one.
        passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                passwordField.selectAll();
            }
        });

        String curMail = WorldManager.getInstance().getStorage().get().userEmail;
        if (curMail != null) {
            this.emailTextField.setText(curMail);
            this.emailTextField.selectAll();
        }

        // Queued instead of called directly, so it runs after initialize returns.
        FXUtils.runLater(emailTextField::requestFocus);
        logger.info("UI: initialize done");
    }

    /**
     * Runs on the login thread and returns true only when the server accepted the credentials and
     * they were saved. A connection error returns before the email is checked, and each finally
     * block hides its progress label whether the step failed or not.
     */
    private boolean authenticate() {
        logger.info("UI: authenticate: start");
        FXUtils.runLater(() -> {
            cantConnectMessage.setVisible(false);
            wrongEmailFormatMsg.setVisible(false);
            unregisteredEmailMsg.setVisible(false);
            incorrectPasswordMsg.setVisible(false);
            serverErrorMsg.setVisible(false);
            connectingMsg.setVisible(true);
        });
        logger.info("UI: authenticate: connecting");
        try {
            WorldManager.getInstance().getService().initConnect();
        } catch (Exception e) {
            logger.error("Can't connect to server", e);
            FXUtils.runLater(() -> cantConnectMessage.setVisible(true));
            return false;
        }
        finally {
            FXUtils.runLater(() -> connectingMsg.setVisible(false));
        }

        FXUtils.runLater(() -> checkingEmailMsg.setVisible(true));
        try {
            String email = emailTextField.getText().trim().toLowerCase();
            logger.info("UI: authenticate: Checking email '" + email + "' and pass");
            if (!EmailValidator.getInstance().isValid(email)) {
                logger.info("UI: authenticate: Invalid email '" + email + "'");
                FXUtils.runLater(() -> wrongEmailFormatMsg.setVisible(true));
                return false;
            }
            // The returned hash, not the typed password, is what gets stored.
            String passHash = WorldManager.getInstance().getService().loginWithPlainPassword(email,
                    passwordField.getText());

            WorldManager.getInstance().getStorage().get().userEmail = email;
            WorldManager.getInstance().getStorage().get().passHash = passHash;
            WorldManager.getInstance().getStorage().save();
            logger.info("UI: authenticate: success!");
            return true;
        } catch (NoSuchUserException e) {
            logger.warn(e.getMessage());
            FXUtils.runLater(() -> unregisteredEmailMsg.setVisible(true));
            return false;
        } catch (IncorrectPasswordException e) {
            logger.warn(e.getMessage());
            FXUtils.runLater(() -> incorrectPasswordMsg.setVisible(true));
            return false;
        } catch (Throwable throwable) {
            logger.error("Unexpected login result", throwable);
            FXUtils.runLater(() -> serverErrorMsg.setVisible(true));
            return false;
        } finally {
            FXUtils.runLater(() -> checkingEmailMsg.setVisible(false));
        }
    }

    /**
     * Goes to the main screen without logging in or storing credentials.
     */
    public void proceedWithDemoPressed(ActionEvent actionEvent) {
        logger.info("proceedWithDemoPressed");
        MainApp.INST.setScreen("MainScreen");
    }

    public void loginPressed(ActionEvent actionEvent) {
        logger.info("UI: loginPressed");
        if (loginThread != null && loginThread.isAlive()) {
            return; // the previous attempt is still running
        }
        loginThread = new Thread(() -> {
            if (authenticate()) {
                // With no stored miner results, the benchmark screen comes first.
                if (WorldManager.getInstance().getStorage().get().minerResults.isEmpty()) {
                    logger.info("UI: proceed to BenchScreen");
                    FXUtils.runLater(() -> MainApp.INST.setScreen("BenchScreen"));
                } else {
                    logger.info("UI: proceed to MainScreen");
                    FXUtils.runLater(() -> MainApp.INST.setScreen("MainScreen"));
                }
            }
        });
        loginThread.start();
    }

    /**
     * Enter in the email field moves focus to the password field instead of logging in.
     */
    public void emailTextAction(ActionEvent actionEvent) {
        logger.info("UI: emailTextAction");
        passwordField.requestFocus();
    }

    @Override
    Logger getLogger() {
        return logger;
    }

    /**
     * Enter in the password field starts the same login as the button, including its one-attempt
     * guard.
     */
    public void onPasswordFieldAction(ActionEvent actionEvent) {
        logger.info("UI: onPasswordFieldAction");
        loginPressed(actionEvent);
    }

    /**
     * Standalone launcher that loads EmailScreen.fxml with the app's resource bundle on a white
     * background, to show this screen on its own.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            try {
                FXMLLoader loader = new FXMLLoader();
                URL resource = MainApp.class.getResource("EmailScreen.fxml");
                loader.setLocation(resource);
                loader.setResources(MainApp.getResourceBundle());
                BorderPane rootLayout = loader.load();
                rootLayout.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

                // Show the scene containing the layout.
                Scene scene = new Scene(rootLayout);
                primaryStage.setScene(scene);

                primaryStage.setScene(scene);
                primaryStage.show();
            } catch (IOException e) {
                // Exception gets thrown if the fxml file could not be loaded
                throw new RuntimeException(e);
            }
        }

        public static void main(String[] args) throws Exception {
            launch(args);
        }
    }


}
